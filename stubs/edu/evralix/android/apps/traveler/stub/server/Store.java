// Stand-in for the app's backend (api.tripservice.example), used for runs and tests on this
// machine: the store of everything the app sends, keyed by resource type and guid.
package edu.evralix.android.apps.traveler.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Rows by type and guid, kept in the form the app's Gson models read back: the app sends dates as
 * "MM/dd/yyyy HH:mm:ss" strings and some fields under other keys (objects/JsonUtils); on receipt
 * they become epoch-ms numbers and the model's field names (see {@link #toModel}). Each row also
 * holds "_received", the server's receive time, which is not sent out. Also holds the logins
 * (loginGuid to userGuid) and the uploaded files (media and track files).
 */
public class Store {
    /** Resource type to the key of its guid, as the app sends it. */
    public static final Map<String, String> GUID = new LinkedHashMap<>();

    static {
        String[] pairs = {"registration", "deviceToken", "login", "loginGuid", "person", "userGuid",
                "persondevice", "personDeviceGuid", "redirect", "assetGuid", "purchase", "personToIapGuid",
                "notification", "notificationGuid", "media", "mediaGuid", "mediatripperson", "mediaToTripPersonGuid",
                "trackactivity", "trackActivityGuid", "exif", "exifGuid", "localsync", "localSyncGuid",
                "track", "trackGuid", "trackweather", "trackWeatherGuid", "trip", "tripGuid",
                "tripperson", "tripToPersonGuid", "waypoint", "waypointGuid"};
        for (int i = 0; i < pairs.length; i += 2) GUID.put(pairs[i], pairs[i + 1]);
    }

    static final String RECEIVED = "_received";
    private static final Set<String> DATES = new HashSet<>(Arrays.asList("enteredDate", "updatedDate",
            "dateTaken", "readDate", "trackTime", "time", "startDate", "endDate", "passStartDate", "dateTime", "loginDate"));
    /** Date fields the app formats in UTC; the others are in the device's zone. */
    private static final Set<String> UTC_DATES = new HashSet<>(Arrays.asList("dateTaken", "readDate", "trackTime",
            "time", "startDate", "endDate"));
    private static final String[][] STATS = {{"averageMovingSpeed", "averageMovingSpeed"}, {"averageSpeed", "averageSpeed"},
            {"elevationGain", "totalElevationGain"}, {"maxGrade", "maxGrade"}, {"minGrade", "minGrade"},
            {"maxElevation", "maxElevation"}, {"minElevantion", "minElevation"}, {"maxLatitude", "top"},
            {"minLatitude", "bottom"}, {"maxLongitude", "right"}, {"minLongitude", "left"}, {"maxSpeed", "maxSpeed"},
            {"movingTime", "movingTime"}, {"startTime", "startTime"}, {"startTimeTimeZone", "startTimeTimeZone"},
            {"stopTime", "stopTime"}, {"stopTimeTimeZone", "stopTimeTimeZone"}, {"totalDistance", "totalDistance"},
            {"totalTime", "totalTime"}};
    private static final String[] WAYPOINT_TYPES = {"WAYPOINT", "STATISTICS"};

    private final Map<String, Map<String, JsonObject>> rows = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> fileTypes = new LinkedHashMap<>();
    private final Path file;
    /** The zone the app formats enteredDate/updatedDate in: the JVM's own. */
    private final TimeZone deviceZone = TimeZone.getDefault();

    Store(Path file) throws IOException {
        this.file = file;
        if (file != null && Files.exists(file)) load();
    }

    // ---- rows ----

    /** Stores a row the app sent (wire form); returns the stored model-form row. */
    public synchronized JsonObject put(String type, JsonObject wire) {
        JsonObject row = toModel(type, wire);
        String key = GUID.get(type), guid = str(row, key);
        if (guid.isEmpty()) throw new IllegalArgumentException(type + " without " + key);
        JsonObject old = table(type).get(guid);
        if (type.equals("purchase")) { // the server hands out the purchase token once
            String token = old != null ? str(old, "purchaseToken") : "";
            if (str(row, "purchaseToken").isEmpty())
                row.addProperty("purchaseToken", token.isEmpty() ? java.util.UUID.randomUUID().toString() : token);
            row.addProperty("iapToken", str(row, "purchaseToken")); // the key PersonToPurchase reads
        }
        row.addProperty(RECEIVED, System.currentTimeMillis());
        table(type).put(guid, row);
        save();
        return out(row);
    }

    /** Stores a row already in model form (tests seeding the server). */
    public synchronized void putModel(String type, JsonObject row) {
        JsonObject r = row.deepCopy();
        r.addProperty(RECEIVED, System.currentTimeMillis());
        table(type).put(str(r, GUID.getOrDefault(type, "guid")), r);
        save();
    }

    /** Stores a model-form row unless one with its guid is there (the data file's seed rows). */
    synchronized void seed(String type, JsonObject row) {
        if (!table(type).containsKey(str(row, GUID.getOrDefault(type, "guid")))) putModel(type, row);
    }

    public synchronized JsonObject get(String type, String guid) {
        JsonObject r = guid == null ? null : table(type).get(guid);
        return r == null ? null : out(r);
    }

    public synchronized boolean delete(String type, String guid) {
        boolean had = table(type).remove(guid) != null;
        save();
        return had;
    }

    /** All rows of a type in model form (copies). */
    public synchronized List<JsonObject> all(String type) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject r : table(type).values()) l.add(out(r));
        return l;
    }

    /** Copies of a type's rows with their receive time (for change stamps); strip with out(). */
    synchronized List<JsonObject> raws(String type) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject r : table(type).values()) l.add(r.deepCopy());
        return l;
    }

    synchronized JsonObject raw(String type, String guid) {
        JsonObject r = guid == null ? null : table(type).get(guid);
        return r == null ? null : r.deepCopy();
    }

    /** First row of a type whose field equals the value (copy), or null. */
    public synchronized JsonObject find(String type, String field, String value) {
        for (JsonObject r : table(type).values()) if (str(r, field).equals(value)) return out(r);
        return null;
    }

    /** Change stamp of a stored row: the later of its updated/entered date and receive time. */
    static long stamp(JsonObject r) {
        long t = num(r, "updatedDate") > 0 ? num(r, "updatedDate") : num(r, "enteredDate");
        return Math.max(t, num(r, RECEIVED));
    }

    private Map<String, JsonObject> table(String type) {
        return rows.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    /** A copy without the server's own fields. */
    static JsonObject out(JsonObject r) {
        JsonObject c = r.deepCopy();
        c.remove(RECEIVED);
        return c;
    }

    // ---- logins ----

    public synchronized void addLogin(String loginGuid, String userGuid) {
        JsonObject l = new JsonObject();
        l.addProperty("loginGuid", loginGuid);
        l.addProperty("userGuid", userGuid);
        putModel("login", l);
    }

    public synchronized String userOfLogin(String loginGuid) {
        JsonObject l = raw("login", loginGuid);
        return l == null ? null : str(l, "userGuid");
    }

    // ---- files ----

    public synchronized void putFile(String key, String contentType, byte[] bytes) {
        files.put(key, bytes);
        fileTypes.put(key, contentType == null ? "application/octet-stream" : contentType);
        save();
    }

    public synchronized byte[] file(String key) { return files.get(key); }

    public synchronized String fileType(String key) { return fileTypes.get(key); }

    public synchronized boolean deleteFile(String key) {
        fileTypes.remove(key);
        boolean had = files.remove(key) != null;
        save();
        return had;
    }

    // ---- wire form to model form ----

    JsonObject toModel(String type, JsonObject wire) {
        JsonObject r = wire.deepCopy();
        // toJson(Notification) switches its formatter to UTC for readDate, and updatedDate after it
        boolean utcUpdated = type.equals("notification") && !str(r, "readDate").isEmpty();
        for (String k : new ArrayList<>(r.keySet())) {
            JsonElement v = r.get(k);
            if (!DATES.contains(k) || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) continue;
            String s = v.getAsString().trim();
            if (s.isEmpty()) {
                r.remove(k); // the model keeps its default (0 or -1)
                continue;
            }
            boolean utc = UTC_DATES.contains(k) || (utcUpdated && k.equals("updatedDate"));
            Long ms = parseDate(s, utc ? TimeZone.getTimeZone("UTC") : deviceZone);
            if (ms != null) r.addProperty(k, ms);
        }
        switch (type) {
            case "persondevice":
                r.add("guid", r.get("personDeviceGuid"));
                break;
            case "purchase":
                alias(r, "personToIapGuid", "personToPurchaseGuid");
                alias(r, "iapToken", "purchaseToken");
                alias(r, "iapSkuGuid", "skuGuid");
                alias(r, "iapStatusId", "statusId");
                break;
            case "track":
                r.add("tripStatistics", stats(r));
                for (String k : new String[]{"maxLatitude", "maxLongitude", "minLatitude", "minLongitude", "numPoints"})
                    if (r.has(k) && r.get(k).isJsonPrimitive()) r.addProperty(k, Math.round(r.get(k).getAsDouble()));
                break;
            case "waypoint":
                if (r.has("averageSpeed") || r.has("totalTime")) r.add("tripStatistics", stats(r));
                // Waypoint.type is an enum: Gson reads it by name; the app sends the ordinal
                if (r.has("type") && r.get("type").isJsonPrimitive() && r.get("type").getAsJsonPrimitive().isNumber()) {
                    int t = r.get("type").getAsInt();
                    r.addProperty("type", t >= 0 && t < WAYPOINT_TYPES.length ? WAYPOINT_TYPES[t] : WAYPOINT_TYPES[0]);
                }
                // the app's Waypoint reader reads every int field with getAsBoolean
                if (r.has("deleted") && r.get("deleted").isJsonPrimitive() && r.get("deleted").getAsJsonPrimitive().isNumber())
                    r.addProperty("deleted", r.get("deleted").getAsInt() != 0);
                if (r.has("latitude")) r.add("location", location(r));
                break;
            default:
        }
        return r;
    }

    private static void alias(JsonObject r, String from, String to) {
        if (r.has(from) && !r.has(to)) r.add(to, r.get(from));
    }

    /** The flat statistics keys of toJson(Track/Waypoint) as a nested tripStatistics object. */
    private static JsonObject stats(JsonObject r) {
        JsonObject s = new JsonObject();
        for (String[] p : STATS) if (r.has(p[0])) s.add(p[1], r.get(p[0]));
        return s;
    }

    /** android.location.Location as Gson fills it on Android 15 (its private field names). */
    private static JsonObject location(JsonObject r) {
        JsonObject l = new JsonObject();
        l.addProperty("mProvider", "gps");
        String[][] map = {{"latitude", "mLatitudeDegrees"}, {"longitude", "mLongitudeDegrees"}, {"elevation", "mAltitudeMeters"},
                {"accuracy", "mHorizontalAccuracyMeters"}, {"bearing", "mBearingDegrees"}, {"speed", "mSpeedMetersPerSecond"},
                {"time", "mTimeMs"}};
        for (String[] p : map) if (r.has(p[0])) l.add(p[1], r.get(p[0]));
        return l;
    }

    static Long parseDate(String s, TimeZone zone) {
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        for (Locale loc : new Locale[]{Locale.getDefault(), Locale.US}) {
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", loc);
            f.setTimeZone(zone);
            f.setLenient(false);
            try {
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    // ---- small JSON readers, shared ----

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static long num(JsonObject o, String k) {
        try {
            return Math.round(o.get(k).getAsDouble());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean truthy(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsDouble() != 0 : p.getAsString().equalsIgnoreCase("true");
    }

    // ---- persistence ----

    private void save() {
        if (file == null) return;
        JsonObject o = new JsonObject(), rs = new JsonObject(), fs = new JsonObject();
        for (Map.Entry<String, Map<String, JsonObject>> t : rows.entrySet()) {
            JsonArray a = new JsonArray();
            for (JsonObject r : t.getValue().values()) a.add(r);
            rs.add(t.getKey(), a);
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            JsonObject e = new JsonObject();
            e.addProperty("type", fileTypes.get(f.getKey()));
            e.addProperty("base64", Base64.getEncoder().encodeToString(f.getValue()));
            fs.add(f.getKey(), e);
        }
        o.add("rows", rs);
        o.add("files", fs);
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, o.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("cannot save " + file, e);
        }
    }

    private void load() throws IOException {
        JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject rs = o.has("rows") ? o.getAsJsonObject("rows") : new JsonObject();
        for (String type : rs.keySet())
            for (JsonElement e : rs.getAsJsonArray(type)) {
                JsonObject r = e.getAsJsonObject();
                table(type).put(str(r, GUID.getOrDefault(type, "guid")), r);
            }
        JsonObject fs = o.has("files") ? o.getAsJsonObject("files") : new JsonObject();
        for (String k : fs.keySet()) {
            JsonObject e = fs.getAsJsonObject(k);
            files.put(k, Base64.getDecoder().decode(str(e, "base64")));
            fileTypes.put(k, str(e, "type"));
        }
    }
}
