// Stand-in for the app's backend (api.tripservice.example) and the weather, places, login-portal
// and help web pages it calls, used for runs and tests on this machine: HTTP on loopback only.
package edu.evralix.android.apps.traveler.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server: a router from (method, path template) to a handler, over one {@link Store} of what
 * the app sends and one {@link Data} file of tours, places and weather. Paths are served from the
 * root, so one base URL (scheme http, 127.0.0.1, {@link #getPort()}) stands for every host.
 * Command line: {@code java ... BackendServer [port|0] [data.json] [store.json]}.
 */
public class BackendServer {

    /** One request, as the handlers see it. Query and header names are matched ignoring case. */
    public static final class Req {
        public final String method, path;
        public final Map<String, String> vars = new HashMap<>();
        final Map<String, String> query, headers = new HashMap<>();
        public final byte[] body;
        final String contentType;

        Req(String method, String path, String rawQuery, byte[] body, String contentType, boolean formBody) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
            this.query = parseQuery(rawQuery, false);
            if (formBody) query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8), true));
        }

        /** A query parameter, else a header of that name (the app puts some of each in the other). */
        public String param(String name) {
            String v = query.get(name.toLowerCase(Locale.ROOT));
            return v != null ? v : headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String param(String name, String dflt) {
            String v = param(name);
            return v == null || v.isEmpty() ? dflt : v;
        }

        public long longParam(String name, long dflt) {
            try { return Long.parseLong(param(name).trim()); } catch (Exception e) { return dflt; }
        }

        public double doubleParam(String name, double dflt) {
            try { return Double.parseDouble(param(name).trim()); } catch (Exception e) { return dflt; }
        }

        /** The loginGuid of "Authorization: Bearer <loginGuid>"; null for none or "Bearer null". */
        public String bearer() {
            String a = headers.get("authorization");
            if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
            String g = a.substring(7).trim();
            return g.isEmpty() || g.equals("null") ? null : g;
        }

        public JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new IllegalArgumentException("JSON object expected");
            return e.getAsJsonObject();
        }

        /** Parts of a multipart/form-data body by name; a raw body comes back as part "file". */
        public Map<String, Part> parts() {
            Map<String, Part> out = new LinkedHashMap<>();
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!contentType.startsWith("multipart/") || !m.find()) {
                out.put("file", new Part("file", null, contentType, body));
                return out;
            }
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int start = at + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd < 0 ? start : headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2; // the CRLF before the delimiter belongs to it
                byte[] data = new byte[Math.max(0, end - headEnd - 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = headerAttr(head, "name"), file = headerAttr(head, "filename");
                Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(head);
                if (name != null) out.put(name, new Part(name, file, ct.find() ? ct.group(1) : null, data));
                at = next;
            }
            return out;
        }
    }

    public static final class Part {
        public final String name, filename, contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** A reply: status, content type and bytes. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Reply json(JsonElement e) { return json(200, e); }

        public static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String page) {
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }

        public static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return json(status, o);
        }
    }

    public interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            StringBuilder re = new StringBuilder("/?");
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]*)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(template.substring(last))).append("/?");
            pattern = Pattern.compile(re.toString());
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final int requestedPort;
    private final Store store;
    private final Data data;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param port      loopback port, 0 to pick a free one
     * @param dataFile  JSON file of tours, places, weather... (see {@link Data}); null for none
     * @param storeFile JSON file the store is loaded from and saved to after each write; null keeps
     *                  it in memory only
     */
    public BackendServer(int port, Path dataFile, Path storeFile) throws IOException {
        this(port, dataFile == null ? new Data(new JsonObject(), null) : Data.load(dataFile), new Store(storeFile));
    }

    /** In memory, with the data given as a JSON object (tests build it in place); null for none. */
    public BackendServer(int port, JsonObject data) throws IOException {
        this(port, new Data(data == null ? new JsonObject() : data, null), new Store(null));
    }

    private BackendServer(int port, Data data, Store store) {
        this.requestedPort = port;
        this.data = data;
        this.store = store;
        SyncApi.register(this, store);
        Data.register(this, store, data);
        Pages.register(this, store);
    }

    public void route(String method, String template, Handler h) {
        routes.add(new Route(method, template, h));
    }

    public synchronized BackendServer start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        data.base = baseUrl();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/": the base every endpoint path is appended to. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public Store store() { return store; }

    public Data data() { return data; }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            boolean form = ct != null && ct.startsWith("application/x-www-form-urlencoded");
            String path = ex.getRequestURI().getPath();
            Req req = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), path, ex.getRequestURI().getRawQuery(), body, ct, form);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
                if (h.getKey() != null && !h.getValue().isEmpty())
                    req.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            reply = dispatch(req);
        } catch (IllegalArgumentException | com.google.gson.JsonParseException e) {
            reply = Reply.error(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.bytes);
        }
    }

    Reply dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(req.method)) continue;
            for (int i = 0; i < r.names.size(); i++) req.vars.put(r.names.get(i), m.group(i + 1));
            return r.handler.handle(req);
        }
        return pathKnown ? Reply.error(405, req.method + " not served on " + req.path)
                : Reply.error(404, "no endpoint " + req.method + " " + req.path);
    }

    // ---- helpers ----

    static Map<String, String> parseQuery(String raw, boolean plusIsSpace) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k, plusIsSpace).toLowerCase(Locale.ROOT), decode(v, plusIsSpace));
        }
        return out;
    }

    /** Percent-decoding; '+' stays '+' for the app's hand-encoded values, is a space in forms. */
    static String decode(String s, boolean plusIsSpace) {
        if (!plusIsSpace) s = s.replace("+", "%2B");
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String headerAttr(String head, String attr) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataFile = args.length > 1 && !args[1].isEmpty() ? Paths.get(args[1]) : null;
        Path storeFile = args.length > 2 && !args[2].isEmpty() ? Paths.get(args[2]) : null;
        BackendServer s = new BackendServer(port, dataFile, storeFile).start();
        System.out.println("stub backend listening on " + s.baseUrl() + " (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
