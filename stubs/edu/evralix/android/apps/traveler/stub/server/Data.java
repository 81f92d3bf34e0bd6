// Stand-in for the app's backend tour endpoints and the weather and places web APIs, used for
// runs and tests on this machine: every reply is computed from the data file and the request.
package edu.evralix.android.apps.traveler.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import edu.evralix.android.apps.traveler.stub.server.BackendServer.Reply;
import edu.evralix.android.apps.traveler.stub.server.BackendServer.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static edu.evralix.android.apps.traveler.stub.server.Store.num;
import static edu.evralix.android.apps.traveler.stub.server.Store.str;

/**
 * The data file: one JSON object of lists, each row in the shape the app's Gson model reads
 * (unknown keys are ignored by Gson, so rows may carry the link keys below).
 * <pre>
 * organizations  TourOrganization {organizationGuid, organizationName, latitude, longitude, ...}
 * organizationItems TourOrganizationToItem {organizationToItemGuid, organizationGuid, itemGuid,
 *                itemTypeGuid, orderBy}: links a tour, event or tour place to an organization
 * types          TourType {typeGuid, typeName, orderBy, media{url}} + organizationGuid, parentTypeGuid
 * categories     TourCategory {categoryGuid, categoryName, ...} + organizationGuid, itemTypeGuid
 * tours          Tour {tourGuid, tourName, ..., category{}, path{pathGuid,...}, media{url}}
 *                + organizationGuid, itemTypeGuid, placeGuids[] (the tour's places, in order)
 * tourPlaces     TourPlace {placeGuid, placeName, latitude, longitude, ..., category{categoryGuid,
 *                categoryName}, media{url}} + organizationGuid, itemTypeGuid
 * events         TourEvent {eventGuid, eventTitle, categoryGuid, latitude, longitude, startDate,
 *                endDate, ...} + organizationGuid, itemTypeGuid, placeGuid
 * paths          {pathGuid, organizationGuid, geojson: a GeoJSON object}
 * places         web places: {place_id, name, formatted_address, formatted_phone_number, vicinity,
 *                website, types[], geometry{location{lat,lng}}, photos[{photo_reference,width,height}]}
 * weather        readings, SI units: {latitude, longitude, time (epoch s, optional), timezone,
 *                summary, icon, precipType, temperature (C), apparentTemperature (C), humidity,
 *                windSpeed (m/s), windBearing, visibility (km), cloudCover, hourlySummary, hourlyIcon}
 * devices        Device {device (Build.DEVICE), deviceId, isPhone, is7InchTablet, is10InchTablet,
 *                supported, supportOptionId, error}
 * previewTrips, previewMedia, previewTracks, previewTrackPoints: Trip, Media, Track, TrackPoint rows
 * logins         [{loginGuid, userGuid}]; store: {type: [model-form rows]} seeded into the Store
 * files          {name: path relative to the data file}, served at files/{name}
 * </pre>
 * "{base}" in any string stands for the server's base URL (e.g. "{base}files/museum.jpg" as a
 * tour's media url), so the file works whatever port the server gets.
 * A row belongs to organization O when its organizationGuid is O or an organizationItems row
 * links O to its guid; it is of item type T when its itemTypeGuid is T or such a link says T.
 */
public class Data {
    private final JsonObject root;
    private final Path dir;
    private final long loaded = System.currentTimeMillis();
    /** The server's base URL, put for "{base}" in the data's strings (media and photo URLs). */
    volatile String base = "";

    public Data(JsonObject root, Path dir) {
        this.root = root;
        this.dir = dir;
    }

    static Data load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new Data(JsonParser.parseString(text).getAsJsonObject(), file.toAbsolutePath().getParent());
    }

    /** Copies of the rows of one list (empty when absent). */
    public List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement a = root.get(name);
        if (a != null && a.isJsonArray())
            for (JsonElement e : a.getAsJsonArray()) {
                String text = e.toString();
                out.add(text.contains("{base}") ? JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject()
                        : e.getAsJsonObject().deepCopy());
            }
        return out;
    }

    private JsonObject byGuid(String list, String key, String guid) {
        for (JsonObject r : list(list)) if (str(r, key).equals(guid)) return r;
        return null;
    }

    // ---- organization and type membership ----

    private boolean linked(String org, String itemGuid, String type) {
        for (JsonObject i : list("organizationItems"))
            if (str(i, "organizationGuid").equals(org) && str(i, "itemGuid").equals(itemGuid)
                    && (type == null || str(i, "itemTypeGuid").equals(type))) return true;
        return false;
    }

    private boolean inOrg(JsonObject r, String key, String org) {
        return org == null || org.isEmpty() || str(r, "organizationGuid").equals(org) || linked(org, str(r, key), null);
    }

    private boolean ofType(JsonObject r, String key, String org, String type) {
        return type == null || type.isEmpty() || str(r, "itemTypeGuid").equals(type) || linked(org, str(r, key), type);
    }

    private static String category(JsonObject r) {
        JsonElement c = r.get("category");
        return c != null && c.isJsonObject() ? str(c.getAsJsonObject(), "categoryGuid") : str(r, "categoryGuid");
    }

    private List<JsonObject> select(String list, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : list(list)) if (keep.test(r)) out.add(r);
        return out;
    }

    private List<JsonObject> placesOfTour(String tour) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject t = byGuid("tours", "tourGuid", tour);
        if (t != null && t.has("placeGuids"))
            for (JsonElement g : t.getAsJsonArray("placeGuids")) {
                JsonObject p = byGuid("tourPlaces", "placeGuid", g.getAsString());
                if (p != null) out.add(p);
            }
        return out;
    }

    /** Distinct categories of the given rows, the categories list's own row where it has one. */
    private List<JsonObject> categoriesOf(List<JsonObject> rows) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (JsonObject r : rows) {
            String g = category(r);
            if (g.isEmpty() || out.containsKey(g)) continue;
            JsonObject full = byGuid("categories", "categoryGuid", g);
            JsonElement nested = r.get("category");
            if (full == null && nested != null && nested.isJsonObject()) full = nested.getAsJsonObject();
            if (full == null) (full = new JsonObject()).addProperty("categoryGuid", g);
            out.put(g, full);
        }
        return new ArrayList<>(out.values());
    }

    // ---- geometry ----

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double[] pos(JsonObject r) {
        try {
            if (r.has("geometry")) {
                JsonObject l = r.getAsJsonObject("geometry").getAsJsonObject("location");
                return new double[]{l.get("lat").getAsDouble(), l.get("lng").getAsDouble()};
            }
            return new double[]{r.get("latitude").getAsDouble(), r.get("longitude").getAsDouble()};
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps rows inside the bounds (ends in either order) and sorts them by distance from (lat, lng). */
    private static List<JsonObject> inBounds(List<JsonObject> rows, Req r, double lat, double lng) {
        double la1 = r.doubleParam("latitudeBottom", -90), la2 = r.doubleParam("latitudeTop", 90);
        double lo1 = r.doubleParam("longitudeBottom", -180), lo2 = r.doubleParam("longitudeTop", 180);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) {
            double[] p = pos(o);
            if (p != null && p[0] >= Math.min(la1, la2) && p[0] <= Math.max(la1, la2)
                    && p[1] >= Math.min(lo1, lo2) && p[1] <= Math.max(lo1, lo2)) out.add(o);
        }
        out.sort(byDistance(lat, lng));
        return out;
    }

    private static Comparator<JsonObject> byDistance(double lat, double lng) {
        return Comparator.comparingDouble(o -> {
            double[] p = pos(o);
            return p == null ? Double.MAX_VALUE : meters(lat, lng, p[0], p[1]);
        });
    }

    private static double mid(Req r, String a, String b, double dflt) {
        return r.param(a) == null || r.param(b) == null ? dflt : (r.doubleParam(a, 0) + r.doubleParam(b, 0)) / 2;
    }

    private static Reply list(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) a.add(o);
        return Reply.json(a);
    }

    private static Comparator<JsonObject> byOrder(String nameKey) {
        return Comparator.<JsonObject>comparingLong(o -> num(o, "orderBy")).thenComparing(o -> str(o, nameKey).toLowerCase(Locale.ROOT));
    }

    // ---- routes ----

    static void register(BackendServer s, Store store, Data d) {
        for (JsonObject l : d.list("logins")) store.seed("login", l);
        JsonElement seed = d.root.get("store");
        if (seed != null && seed.isJsonObject())
            for (String type : seed.getAsJsonObject().keySet())
                for (JsonElement e : seed.getAsJsonObject().getAsJsonArray(type)) store.seed(type, e.getAsJsonObject());

        // Organizations
        s.route("GET", "v1/tour/organization/list", r -> list(inBounds(d.list("organizations"), r,
                mid(r, "latitudeBottom", "latitudeTop", 0), mid(r, "longitudeBottom", "longitudeTop", 0))));
        s.route("GET", "v1/tour/organization/search", r -> {
            String[] words = r.param("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<JsonObject> hits = d.select("organizations", o -> {
                String text = (str(o, "organizationName") + " " + str(o, "organizationDesc") + " " + str(o, "city")
                        + " " + str(o, "address")).toLowerCase(Locale.ROOT);
                for (String w : words) if (!text.contains(w)) return false;
                return true;
            });
            String q = words.length > 0 ? words[0] : "";
            hits.sort(Comparator.<JsonObject, Boolean>comparing(o -> !str(o, "organizationName").toLowerCase(Locale.ROOT).startsWith(q))
                    .thenComparing(o -> str(o, "organizationName").toLowerCase(Locale.ROOT)));
            return list(hits);
        });
        s.route("GET", "v1/tour/organization/items", r -> {
            String org = r.param("organizationguid", ""), type = r.param("itemtypeguid", "");
            List<JsonObject> items = d.select("organizationItems", i -> str(i, "organizationGuid").equals(org)
                    && (type.isEmpty() || str(i, "itemTypeGuid").equals(type)));
            items.sort(byOrder("itemGuid"));
            for (JsonObject i : items) {
                String g = str(i, "itemGuid");
                JsonObject e = d.byGuid("events", "eventGuid", g), t = d.byGuid("tours", "tourGuid", g), p = d.byGuid("tourPlaces", "placeGuid", g);
                if (e != null) i.add("event", e);
                if (t != null) i.add("tour", t);
                if (p != null) i.add("place", p);
            }
            return list(items);
        });

        // Tours, types, categories, events
        s.route("GET", "v1/tour/list", r -> list(sorted(d.select("tours", t -> d.inOrg(t, "tourGuid", r.param("organizationguid"))), "tourName")));
        s.route("GET", "v1/tour/list/type", r -> {
            String org = r.param("organizationguid"), type = r.param("itemtypeguid");
            return list(sorted(d.select("tours", t -> d.inOrg(t, "tourGuid", org) && d.ofType(t, "tourGuid", org, type)), "tourName"));
        });
        s.route("GET", "v1/tour/type/list", r -> {
            String org = r.param("organizationguid"), parent = r.param("parenttypeguid", "");
            List<JsonObject> types = d.select("types", t -> d.inOrg(t, "typeGuid", org) && str(t, "parentTypeGuid").equals(parent));
            types.sort(byOrder("typeName"));
            return list(types);
        });
        s.route("GET", "v1/tour/category/list/tour", r -> {
            String tour = r.param("tourguid", "");
            List<JsonObject> cats = d.categoriesOf(d.placesOfTour(tour));
            cats.addAll(d.select("categories", c -> str(c, "tourGuid").equals(tour) && !cats.stream()
                    .anyMatch(x -> str(x, "categoryGuid").equals(str(c, "categoryGuid")))));
            return list(sorted(cats, "categoryName"));
        });
        s.route("GET", "v1/tour/category/list/organization/type", r -> {
            String org = r.param("organizationguid"), type = r.param("itemtypeguid");
            List<JsonObject> rows = d.select("tourPlaces", p -> d.inOrg(p, "placeGuid", org) && d.ofType(p, "placeGuid", org, type));
            rows.addAll(d.select("events", e -> d.inOrg(e, "eventGuid", org) && d.ofType(e, "eventGuid", org, type)));
            rows.addAll(d.select("categories", c -> str(c, "organizationGuid").equals(org)
                    && (type == null || type.isEmpty() || str(c, "itemTypeGuid").isEmpty() || str(c, "itemTypeGuid").equals(type))));
            return list(sorted(d.categoriesOf(rows), "categoryName"));
        });
        s.route("GET", "v1/tour/event/list", r -> list(events(d, r.param("organizationguid"), null)));
        s.route("GET", "v1/tour/event/list/category", r -> list(events(d, r.param("organizationguid"), r.param("categoryguid", ""))));
        s.route("GET", "v1/tour/path/geojson/{pathGuid}", r -> {
            JsonObject p = d.byGuid("paths", "pathGuid", r.vars.get("pathGuid"));
            String org = r.param("organizationguid", "");
            if (p == null || !p.has("geojson") || (!org.isEmpty() && !str(p, "organizationGuid").isEmpty() && !str(p, "organizationGuid").equals(org)))
                return Reply.error(404, "no path " + r.vars.get("pathGuid"));
            return Reply.json(p.get("geojson"));
        });

        // Tour places
        s.route("GET", "v1/tour/place/list", r -> list(sorted(d.select("tourPlaces", p -> d.inOrg(p, "placeGuid", r.param("organizationguid"))), "placeName")));
        s.route("GET", "v1/tour/place/list/event", r -> {
            String org = r.param("organizationguid");
            List<String> used = new ArrayList<>();
            for (JsonObject e : d.list("events")) if (d.inOrg(e, "eventGuid", org)) used.add(str(e, "placeGuid"));
            return list(sorted(d.select("tourPlaces", p -> used.contains(str(p, "placeGuid"))), "placeName"));
        });
        s.route("GET", "v1/tour/place/list/type", r -> {
            String org = r.param("organizationguid"), type = r.param("itemtypeguid");
            return list(sorted(d.select("tourPlaces", p -> d.inOrg(p, "placeGuid", org) && d.ofType(p, "placeGuid", org, type)), "placeName"));
        });
        s.route("GET", "v1/tour/place/list/category/type", r -> {
            String org = r.param("organizationguid"), type = r.param("itemtypeguid"), cat = r.param("categoryguid", "");
            return list(sorted(d.select("tourPlaces", p -> d.inOrg(p, "placeGuid", org) && d.ofType(p, "placeGuid", org, type)
                    && (cat.isEmpty() || category(p).equals(cat))), "placeName"));
        });
        s.route("GET", "v1/tour/place/list/tour", r -> list(d.placesOfTour(r.param("tourguid", ""))));
        s.route("GET", "v1/tour/place/list/nearby", r -> nearby(d, r,
                d.select("tourPlaces", p -> d.inOrg(p, "placeGuid", r.param("organizationguid")))));
        s.route("GET", "v1/tour/place/list/nearby/tour", r -> nearby(d, r, d.placesOfTour(r.param("tourguid", ""))));
        s.route("GET", "v1/tour/place/{placeGuid}", r -> {
            JsonObject p = d.byGuid("tourPlaces", "placeGuid", r.vars.get("placeGuid"));
            return p == null ? Reply.error(404, "no place " + r.vars.get("placeGuid")) : Reply.json(p);
        });

        // Device lookup, previews, files
        s.route("GET", "v1/device", r -> {
            String name = r.param("device", "");
            for (JsonObject dv : d.list("devices")) if (str(dv, "device").equalsIgnoreCase(name)) return Reply.json(dv);
            return Reply.error(404, "no device " + name);
        });
        String[][] previews = {{"trip", "previewTrips"}, {"media", "previewMedia"}, {"track", "previewTracks"}, {"trackpoint", "previewTrackPoints"}};
        for (String[] p : previews)
            s.route("GET", "v1/preview/" + p[0] + "/list", r -> {
                long since = r.longParam("syncdate", 0);
                return list(d.select(p[1], o -> (num(o, "updatedDate") > 0 ? num(o, "updatedDate") : d.loaded) > since));
            });
        s.route("GET", "files/{name}", r -> d.file(r.vars.get("name")));

        // Weather (forecast/{key}/{lat},{lng}[,{time}]) and places web APIs
        s.route("GET", "forecast/{key}/{where}", r -> d.weather(r));
        s.route("GET", "maps/api/place/nearbysearch/json", r -> {
            String[] ll = r.param("location", "").split(",");
            // A missing or malformed location gives HTTP 400 here, whereas the Places API answers
            // HTTP 200 with status INVALID_REQUEST in the JSON body.
            if (ll.length != 2) return Reply.error(400, "location=lat,lng required");
            double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
            // The Places nearby search ranks by prominence unless rankby=distance, needs a key,
            // and pages results twenty at a time with a next_page_token. This stub ignores key and
            // rankby, defaults radius to 50000, matches keyword (or name) as one plain substring,
            // sorts by distance and returns every hit in one reply.
            double radius = r.doubleParam("radius", 50000);
            String word = r.param("keyword", r.param("name", "")).toLowerCase(Locale.ROOT), type = r.param("type", "");
            List<JsonObject> hits = d.select("places", p -> {
                double[] q = pos(p);
                return q != null && meters(lat, lng, q[0], q[1]) <= radius && placeMatches(p, word, type);
            });
            hits.sort(byDistance(lat, lng));
            return places(hits);
        });
        // The Places text search ranks by relevance and honours radius. This stub keeps only
        // places whose name, vicinity or address contain the whole query as one substring, ignores
        // radius, and sorts by distance only when location is given, otherwise keeping data-file
        // order.
        s.route("GET", "maps/api/place/textsearch/json", r -> {
            String word = r.param("query", "").toLowerCase(Locale.ROOT);
            List<JsonObject> hits = d.select("places", p -> placeMatches(p, word, r.param("type", "")));
            String[] ll = r.param("location", "").split(",");
            if (ll.length == 2) hits.sort(byDistance(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())));
            return places(hits);
        });
        s.route("GET", "maps/api/place/details/json", r -> {
            String id = r.param("placeid", r.param("place_id", r.param("reference", "")));
            JsonObject o = new JsonObject();
            for (JsonObject p : d.list("places"))
                if (str(p, "place_id").equals(id) || str(p, "reference").equals(id)) {
                    o.add("result", p);
                    o.addProperty("status", "OK");
                    return Reply.json(o);
                }
            o.addProperty("status", "NOT_FOUND");
            return Reply.json(o);
        });
        // The Places photo API requires maxwidth or maxheight and scales the image. Here the photo
        // reference is only a key into the files map, size parameters are ignored, and the file is
        // sent unscaled.
        s.route("GET", "maps/api/place/photo", r -> d.file(r.param("photoreference", r.param("photo_reference", ""))));
    }

    private static List<JsonObject> sorted(List<JsonObject> rows, String nameKey) {
        rows.sort(byOrder(nameKey));
        return rows;
    }

    private static List<JsonObject> events(Data d, String org, String cat) {
        List<JsonObject> ev = d.select("events", e -> d.inOrg(e, "eventGuid", org) && (cat == null || cat.isEmpty() || category(e).equals(cat)));
        ev.sort(Comparator.<JsonObject>comparingLong(e -> num(e, "startDate")).thenComparing(e -> str(e, "eventTitle")));
        return ev;
    }

    /** Places in the bounds, less the place asked from, nearest to it (or to the bounds' centre) first. */
    private static Reply nearby(Data d, Req r, List<JsonObject> candidates) {
        String from = r.param("placeguid", "");
        JsonObject origin = d.byGuid("tourPlaces", "placeGuid", from);
        double[] o = origin == null ? null : pos(origin);
        if (o == null) o = new double[]{mid(r, "latitudeBottom", "latitudeTop", 0), mid(r, "longitudeBottom", "longitudeTop", 0)};
        candidates.removeIf(p -> str(p, "placeGuid").equals(from));
        return list(inBounds(candidates, r, o[0], o[1]));
    }

    private static boolean placeMatches(JsonObject p, String word, String type) {
        if (!word.isEmpty() && !(str(p, "name") + " " + str(p, "vicinity") + " " + str(p, "formatted_address"))
                .toLowerCase(Locale.ROOT).contains(word)) return false;
        if (type.isEmpty()) return true;
        JsonElement ts = p.get("types");
        if (ts != null && ts.isJsonArray()) for (JsonElement t : ts.getAsJsonArray()) if (t.getAsString().equals(type)) return true;
        return false;
    }

    private static Reply places(List<JsonObject> hits) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (JsonObject h : hits) a.add(h);
        o.add("results", a);
        o.addProperty("status", hits.isEmpty() ? "ZERO_RESULTS" : "OK");
        return Reply.json(o);
    }

    private Reply file(String name) throws IOException {
        JsonElement files = root.get("files");
        JsonElement rel = files != null && files.isJsonObject() ? files.getAsJsonObject().get(name) : null;
        if (rel == null || dir == null) return Reply.error(404, "no file " + name);
        Path p = dir.resolve(rel.getAsString());
        if (!Files.isRegularFile(p)) return Reply.error(404, "missing " + p);
        String type = Files.probeContentType(p);
        return Reply.bytes(type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
    }

    /**
     * A forecast-style reply ("currently" and "hourly" blocks, times in epoch seconds) from the
     * reading nearest to the point, and among equally near ones (within 1 km) the one nearest in
     * time to the asked time or now. units=us converts C to F, m/s to mph and km to miles.
     */
    private Reply weather(Req r) {
        String[] w = r.vars.get("where").split(",");
        if (w.length < 2) return Reply.error(400, "latitude,longitude expected");
        double lat = Double.parseDouble(w[0]), lng = Double.parseDouble(w[1]);
        long when = w.length > 2 ? Long.parseLong(w[2].trim()) : System.currentTimeMillis() / 1000;
        List<JsonObject> all = list("weather");
        if (all.isEmpty()) return Reply.error(404, "no weather readings in the data file");
        all.sort(byDistance(lat, lng));
        double[] p0 = pos(all.get(0));
        JsonObject best = null;
        for (JsonObject o : all) {
            double[] p = pos(o);
            if (p == null || p0 == null || meters(p0[0], p0[1], p[0], p[1]) > 1000) break;
            long t = o.has("time") ? num(o, "time") : when;
            if (best == null || Math.abs(t - when) < Math.abs((best.has("time") ? num(best, "time") : when) - when)) best = o;
        }
        if (best == null) best = all.get(0);
        // In the forecast API, ca and uk2 differ from si (wind speed in km/h for ca; wind speed in
        // mph and visibility in miles for uk2), and auto picks units by location. This stub treats
        // ca and uk2 exactly as si and reports them as si in flags, while auto or any other value
        // is converted as us.
        boolean us = !"si".equals(r.param("units", "us")) && !"ca".equals(r.param("units", "")) && !"uk2".equals(r.param("units", ""));
        JsonObject cur = new JsonObject();
        cur.addProperty("time", best.has("time") ? num(best, "time") : when);
        for (String k : new String[]{"summary", "icon", "precipType"}) if (best.has(k)) cur.add(k, best.get(k));
        for (String k : new String[]{"temperature", "apparentTemperature"})
            if (best.has(k)) cur.addProperty(k, us ? best.get(k).getAsDouble() * 9 / 5 + 32 : best.get(k).getAsDouble());
        for (String k : new String[]{"humidity", "windBearing", "cloudCover"}) if (best.has(k)) cur.add(k, best.get(k));
        if (best.has("windSpeed")) cur.addProperty("windSpeed", best.get("windSpeed").getAsDouble() * (us ? 2.236936 : 1));
        if (best.has("visibility")) cur.addProperty("visibility", best.get("visibility").getAsDouble() * (us ? 0.621371 : 1));
        // The forecast API fills hourly.data with an hour-by-hour series and also returns minutely
        // and daily blocks. Here hourly holds a single entry, a copy of currently, and no other
        // blocks are produced.
        JsonObject hourly = new JsonObject();
        hourly.addProperty("summary", str(best, "hourlySummary").isEmpty() ? str(best, "summary") : str(best, "hourlySummary"));
        hourly.addProperty("icon", str(best, "hourlyIcon").isEmpty() ? str(best, "icon") : str(best, "hourlyIcon"));
        JsonArray data = new JsonArray();
        data.add(cur.deepCopy());
        hourly.add("data", data);
        JsonObject out = new JsonObject();
        out.addProperty("latitude", lat);
        out.addProperty("longitude", lng);
        // The forecast API reports the time zone of the asked point. Here it comes from the chosen
        // reading, and is UTC when the reading has none, wherever the point lies.
        out.addProperty("timezone", str(best, "timezone").isEmpty() ? "UTC" : str(best, "timezone"));
        String exclude = "," + r.param("exclude", "") + ",";
        if (!exclude.contains(",currently,")) out.add("currently", cur);
        if (!exclude.contains(",hourly,")) out.add("hourly", hourly);
        if (!exclude.contains(",flags,")) {
            JsonObject flags = new JsonObject();
            flags.addProperty("units", us ? "us" : "si");
            out.add("flags", flags);
        }
        return Reply.json(out);
    }
}
