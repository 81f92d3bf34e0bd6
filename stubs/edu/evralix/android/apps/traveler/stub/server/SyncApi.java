// Stand-in for the app's backend (api.tripservice.example) sync endpoints, used for runs and tests
// on this machine: PUTs are stored, lists give back the caller's rows changed since syncdate.
package edu.evralix.android.apps.traveler.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.stub.server.BackendServer.Part;
import edu.evralix.android.apps.traveler.stub.server.BackendServer.Reply;
import edu.evralix.android.apps.traveler.stub.server.BackendServer.Req;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static edu.evralix.android.apps.traveler.stub.server.Store.num;
import static edu.evralix.android.apps.traveler.stub.server.Store.stamp;
import static edu.evralix.android.apps.traveler.stub.server.Store.str;
import static edu.evralix.android.apps.traveler.stub.server.Store.truthy;

/**
 * Who sees what: the caller is the user of the Bearer loginGuid (from POST v1/login, the portal,
 * the data file's "logins" or {@link Store#addLogin}), plus the syncUserGuid the request names.
 * A trip is the caller's when one of its TripToPerson rows is the caller's or the caller owns it;
 * its travelers, tracks, media links (and their media, exif), track activities, weather and
 * waypoints come with it. Person, device, notification, purchase and local-sync rows go by their
 * userGuid. A list gives the rows whose change stamp (the later of updatedDate/enteredDate and
 * the server's receive time) is after syncdate. A list from an unknown login answers 401.
 */
final class SyncApi {
    private final Store store;

    private SyncApi(Store store) {
        this.store = store;
    }

    /** The caller's user guids, empty when the login is unknown and no syncUserGuid is given. */
    Set<String> users(Req r) {
        Set<String> u = new HashSet<>();
        String user = store.userOfLogin(r.bearer());
        if (user != null && !user.isEmpty()) u.add(user);
        String sync = r.param("syncUserGuid", "");
        if (!sync.isEmpty()) u.add(sync);
        return u;
    }

    /** What the caller may see, worked out once per request. */
    private final class View {
        final Set<String> users, trips = new HashSet<>(), ttps = new HashSet<>(), tracks = new HashSet<>(), media = new HashSet<>();

        View(Set<String> users, String device) {
            this.users = users;
            for (JsonObject t : store.raws("tripperson")) if (users.contains(str(t, "userGuid"))) trips.add(str(t, "tripGuid"));
            for (JsonObject t : store.raws("trip")) if (users.contains(str(t, "ownerUserGuid"))) trips.add(str(t, "tripGuid"));
            // a device's LocalSync row with localSyncEnabled false keeps that trip off the device
            if (device != null && !device.isEmpty())
                for (JsonObject l : store.raws("localsync"))
                    if (str(l, "personDeviceGuid").equals(device) && l.has("localSyncEnabled") && !truthy(l, "localSyncEnabled"))
                        trips.remove(str(l, "tripGuid"));
            for (JsonObject t : store.raws("tripperson")) if (trips.contains(str(t, "tripGuid"))) ttps.add(str(t, "tripToPersonGuid"));
            for (JsonObject t : store.raws("track")) if (ttps.contains(str(t, "tripToPersonGuid"))) tracks.add(str(t, "trackGuid"));
            for (JsonObject m : store.raws("mediatripperson")) if (ttps.contains(str(m, "tripToPersonGuid"))) media.add(str(m, "mediaGuid"));
            for (JsonObject m : store.raws("media")) if (users.contains(str(m, "ownerUserGuid"))) media.add(str(m, "mediaGuid"));
        }

        boolean sees(String type, JsonObject r) {
            switch (type) {
                case "trip": case "tripperson": return trips.contains(str(r, "tripGuid"));
                case "mediatripperson": return ttps.contains(str(r, "tripToPersonGuid"));
                case "track": return tracks.contains(str(r, "trackGuid"));
                case "trackactivity": case "trackweather": case "waypoint": return tracks.contains(str(r, "trackGuid"));
                case "media": case "exif": return media.contains(str(r, "mediaGuid"));
                default: return users.contains(str(r, "userGuid"));
            }
        }
    }

    /** The caller's rows of a type changed since syncdate, oldest change first. */
    private List<JsonObject> changed(String type, View v, long since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : store.raws(type)) if (v.sees(type, r) && stamp(r) > since) out.add(r);
        out.sort((a, b) -> Long.compare(stamp(a), stamp(b)));
        return out;
    }

    /** The rows as a JSON array, without the server's own fields. */
    private static Reply array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) a.add(Store.out(o));
        return Reply.json(a);
    }

    private Reply listOf(Req r, String type) {
        Set<String> u = users(r);
        if (u.isEmpty()) return Reply.error(401, "unknown login " + r.bearer());
        View v = new View(u, r.param("persondeviceguid"));
        List<JsonObject> rows = changed(type, v, r.longParam("syncdate", 0));
        if (type.equals("localsync") && r.param("persondeviceguid") != null)
            rows.removeIf(l -> !str(l, "personDeviceGuid").equals(r.param("persondeviceguid")));
        return array(rows);
    }

    /** Changed-since with a joined row: the link row counts as changed when its joined row did. */
    private boolean changedSince(JsonObject row, String joinType, String joinGuid, long since) {
        if (stamp(row) > since) return true;
        JsonObject j = store.raw(joinType, joinGuid);
        return j != null && stamp(j) > since;
    }

    static void register(BackendServer s, Store store) {
        SyncApi a = new SyncApi(store);
        String[][] puts = {{"v1/registration", "registration"}, {"v1/person", "person"}, {"v1/device/person", "persondevice"},
                {"v1/redirect", "redirect"}, {"v1/purchase", "purchase"}, {"v1/notification", "notification"},
                {"v1/media/tripperson", "mediatripperson"}, {"v1/media", "media"}, {"v1/trackactivity", "trackactivity"},
                {"v1/exif", "exif"}, {"v1/localsync", "localsync"}, {"v1/track", "track"}, {"v1/trackweather", "trackweather"},
                {"v1/trip", "trip"}, {"v1/tripperson", "tripperson"}, {"v1/waypoint", "waypoint"}, {"v1/login", "login"}};
        for (String[] p : puts) {
            BackendServer.Handler put = r -> Reply.json(store.put(p[1], r.json()));
            s.route("PUT", p[0], put);
            s.route("POST", p[0], put);
        }
        String[][] lists = {{"v1/notification/list", "notification"}, {"v1/purchase/list", "purchase"},
                {"v1/trackactivity/list", "trackactivity"}, {"v1/exif/list", "exif"}, {"v1/localsync/list", "localsync"},
                {"v1/track/list", "track"}, {"v1/trackweather/list", "trackweather"}, {"v1/waypoint/list", "waypoint"}};
        for (String[] l : lists) s.route("GET", l[0], r -> a.listOf(r, l[1]));

        // Media links, each with its Media; changed when either changed
        s.route("GET", "v1/media/list", r -> {
            Set<String> u = a.users(r);
            if (u.isEmpty()) return Reply.error(401, "unknown login " + r.bearer());
            View v = a.new View(u, r.param("persondeviceguid"));
            long since = r.longParam("syncdate", 0);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : store.raws("mediatripperson")) {
                JsonObject media = store.get("media", str(m, "mediaGuid"));
                if (!v.sees("mediatripperson", m) || !a.changedSince(m, "media", str(m, "mediaGuid"), since)) continue;
                if (media != null) m.add("media", media);
                out.add(m);
            }
            return array(out);
        });
        // The caller's own TripToPerson rows with their Trip: one per trip changed since syncdate
        s.route("GET", "v1/trip/list", r -> {
            Set<String> u = a.users(r);
            if (u.isEmpty()) return Reply.error(401, "unknown login " + r.bearer());
            long since = r.longParam("syncdate", 0);
            List<JsonObject> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonObject t : store.raws("tripperson")) {
                String trip = str(t, "tripGuid");
                if (!u.contains(str(t, "userGuid")) || !seen.add(trip) || !a.changedSince(t, "trip", trip, since)) continue;
                out.add(withTrip(store, t));
            }
            return array(out);
        });
        // Every TripToPerson of the caller's trips (fellow travelers), with Person and Trip
        s.route("GET", "v1/tripperson/list", r -> {
            Set<String> u = a.users(r);
            if (u.isEmpty()) return Reply.error(401, "unknown login " + r.bearer());
            View v = a.new View(u, null);
            long since = r.longParam("syncdate", 0);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : store.raws("tripperson"))
                if (v.sees("tripperson", t) && a.changedSince(t, "person", str(t, "userGuid"), since)) out.add(withTrip(store, t));
            return array(out);
        });
        // A trip's owner link (for joining by invitation): any caller, with Trip and Person
        s.route("GET", "v1/tripperson/trip/{tripGuid}", r -> {
            JsonObject owner = null;
            for (JsonObject t : store.all("tripperson"))
                if (str(t, "tripGuid").equals(r.vars.get("tripGuid")) && (owner == null || num(t, "typeId") == 1)) owner = t;
            return owner == null ? Reply.error(404, "no trip " + r.vars.get("tripGuid")) : Reply.json(withTrip(store, owner));
        });

        // Single rows
        s.route("GET", "v1/person/{googleAccountId}", r -> {
            JsonObject p = store.find("person", "googleAccountId", r.vars.get("googleAccountId"));
            return p == null ? Reply.error(404, "no person") : Reply.json(p);
        });
        s.route("GET", "v1/device/person", r -> {
            Set<String> u = a.users(r);
            for (JsonObject p : store.all("persondevice"))
                if (str(p, "serialNumber").equals(r.param("serialnumber", "")) && (u.isEmpty() || u.contains(str(p, "userGuid"))))
                    return Reply.json(p);
            return Reply.error(404, "no device");
        });
        s.route("GET", "v2/purchase", r -> {
            Set<String> u = a.users(r);
            String payload = r.param("payload", "");
            long from = r.longParam("startdate", Long.MIN_VALUE), to = r.longParam("enddate", Long.MAX_VALUE);
            for (JsonObject p : store.all("purchase")) {
                if (!payload.isEmpty()) { // payload = purchaseToken + "|" + itemGuid
                    String[] k = payload.split("\\|", 2);
                    if (str(p, "purchaseToken").equals(k[0]) && (k.length < 2 || str(p, "itemGuid").equals(k[1]))) return Reply.json(p);
                } else if ("true".equals(r.param("isactive")) && u.contains(str(p, "userGuid")) && !truthy(p, "deleted")
                        && num(p, "statusId") == 2 && num(p, "enteredDate") >= from && num(p, "enteredDate") <= to) {
                    return Reply.json(p);
                }
            }
            return Reply.error(404, "no purchase");
        });
        s.route("DELETE", "v1/login/{loginGuid}", r -> ok(store.delete("login", r.vars.get("loginGuid"))));
        s.route("DELETE", "v1/login", r -> ok(store.delete("login", r.param("loginguid", String.valueOf(r.bearer())))));

        // Files: media (multipart "mediaItem" + "mediaRequest") and track files (multipart "file")
        BackendServer.Handler upload = r -> {
            Map<String, Part> parts = r.parts();
            Part item = parts.containsKey("mediaItem") ? parts.get("mediaItem") : parts.get("file");
            JsonObject req = parts.containsKey("mediaRequest")
                    ? com.google.gson.JsonParser.parseString(parts.get("mediaRequest").text()).getAsJsonObject() : new JsonObject();
            String guid = str(req, "mediaGuid");
            if (guid.isEmpty()) guid = r.param("mediaGuid", r.vars.getOrDefault("x", ""));
            if (item == null || guid.isEmpty() || guid.startsWith("{")) return Reply.error(400, "mediaItem and mediaRequest.mediaGuid needed");
            boolean thumb = truthy(req, "isThumbnail") || "true".equals(r.param("isThumbnail"));
            store.putFile(mediaKey(guid, thumb), item.contentType, item.data);
            JsonObject ok = new JsonObject();
            ok.addProperty("mediaGuid", guid);
            ok.addProperty("isThumbnail", thumb);
            ok.addProperty("size", item.data.length);
            return Reply.json(ok);
        };
        s.route("POST", "v1/media/upload", upload);
        s.route("POST", "v1/media/upload/{x}", upload);
        s.route("GET", "v1/media/download/{mediaGuid}", r -> {
            String key = mediaKey(r.vars.get("mediaGuid"), "true".equals(r.param("isThumbnail")));
            byte[] b = store.file(key);
            return b == null ? Reply.error(404, "no file " + key) : Reply.bytes(store.fileType(key), b);
        });
        s.route("POST", "v1/track/file/{trackGuid}", r -> {
            Part f = r.parts().get("file");
            if (f == null) return Reply.error(400, "part \"file\" needed");
            store.putFile("track/" + r.vars.get("trackGuid"), f.contentType == null ? "application/vnd.geo+json" : f.contentType, f.data);
            return ok(true);
        });
        s.route("PUT", "v1/track/file/{trackGuid}", r -> {
            store.putFile("track/" + r.vars.get("trackGuid"), "application/vnd.geo+json", r.body);
            return ok(true);
        });
        s.route("GET", "v1/track/file/{trackGuid}", r -> {
            byte[] b = store.file("track/" + r.vars.get("trackGuid"));
            return b == null ? Reply.error(404, "no track file") : Reply.bytes(store.fileType("track/" + r.vars.get("trackGuid")), b);
        });
        s.route("DELETE", "v1/track/file/{trackGuid}", r -> ok(store.deleteFile("track/" + r.vars.get("trackGuid"))));

        // Any stored row by type and guid, and a type's rows (for tests and looking in)
        s.route("GET", "v1/store/{type}", r -> array(store.all(r.vars.get("type"))));
        s.route("GET", "v1/store/{type}/{guid}", r -> {
            JsonObject o = store.get(r.vars.get("type"), r.vars.get("guid"));
            return o == null ? Reply.error(404, "none") : Reply.json(o);
        });
    }

    static String mediaKey(String mediaGuid, boolean thumbnail) {
        return (thumbnail ? "thumbnail/" : "media/") + mediaGuid;
    }

    private static JsonObject withTrip(Store store, JsonObject ttp) {
        JsonObject trip = store.get("trip", str(ttp, "tripGuid")), person = store.get("person", str(ttp, "userGuid"));
        if (trip != null) ttp.add("trip", trip);
        if (person != null) ttp.add("person", person);
        for (JsonObject l : store.all("localsync"))
            if (str(l, "tripGuid").equals(str(ttp, "tripGuid")) && str(l, "userGuid").equals(str(ttp, "userGuid"))) {
                ttp.add("localSync", l);
                break;
            }
        return ttp;
    }

    private static Reply ok(boolean done) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", done);
        return Reply.json(o);
    }
}
