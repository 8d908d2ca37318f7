/*
 * Stand-in for the app's backend server, which can't be had.
 *
 * A small HTTP server on the loopback address (JDK com.sun.net.httpserver only) with in-memory
 * state seeded from seed.json. Each request does real work on that state: an account that signs
 * up can log in, a changed password is the one that works, a token maps to its user. Codes that
 * the app asks for (SMS / e-mail) are made here and written to the log as "code for <identity>:
 * <code>", as a developer gateway would.
 *
 * Answers follow the app's parsers (see shared notes server-api.md): JSON everywhere, HTTP 200 for
 * success, 4xx/5xx with {"code":..,"message":".."} for a failure; enveloped families answer
 * {"code":200,"message":"success","data":..}. Every request is logged as one line
 * "METHOD path?query -> status".
 *
 * Tests: StubServer.start(0) -> url(), log(), stop(). Alone: main([port]) (default 18080).
 */
package cpserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** Path prefixes that name the same resources (server-api.md §5). */
    private static final String[][] ALIASES = {
            {"/ws/v2017/", "/workspace/api/v2017/"},
            {"/coqui/api/v2016/", "/coqui/v2016/"},
            {"/document/api/v2017/", "/document/v2017/"},
    };

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<Route> routes = new ArrayList<>();
    private volatile boolean echo;
    final Store store;
    /** The documents' file tree, for the other endpoint families that read or add files. */
    DocApi docs;

    private StubServer(int port) throws IOException {
        store = Store.fromSeed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        AccountApi.register(this);
        MemberApi.register(this);
        TaskApi.register(this);
        AttachmentApi.register(this);
        BlueprintApi.register(this);
        SignApi.register(this);
        ViewpointApi.register(this);
        FormApi.register(this);
        MarkupApi.register(this);
        MessageApi.register(this);
        ModelApi.register(this);
        SettingsApi.register(this);
        ProblemApi.register(this);
        DocApi.register(this);
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) and returns it running. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A copy of the log lines so far (requests and issued codes). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 18080;
        StubServer s = start(port);
        s.echo = true;
        System.out.println("stub server: " + s.url());
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            done.countDown();
        }));
        done.await();
    }

    void log(String line) {
        log.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segs;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segs = split(pattern);
            this.handler = handler;
        }

        /** Path variables when the segments fit, else null. A {name} segment takes any one segment. */
        Map<String, String> match(String[] path) {
            if (path.length != segs.length) {
                return null;
            }
            Map<String, String> vars = new LinkedHashMap<>();
            for (int i = 0; i < segs.length; i++) {
                String p = segs[i];
                if (p.startsWith("{") && p.endsWith("}")) {
                    vars.put(p.substring(1, p.length() - 1), path[i]);
                } else if (!p.equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    /**
     * Adds a route; method null accepts any method (the app's RequestAPI picks the method itself).
     * A handler that returns null leaves the request to the next route that fits.
     * Routes are tried in the order added, so literal segments (e.g. /workspace/api/..) must be
     * added before a {ws} route of the same shape.
     */
    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty()) {
            return new String[0];
        }
        String[] raw = p.split("/");
        for (int i = 0; i < raw.length; i++) {
            raw[i] = decode(raw[i].replace("+", "%2B"));
        }
        return raw;
    }

    /** Host ignored, "//" made "/", aliases applied. */
    static String normalise(String rawPath) {
        String p = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
        p = p.replaceAll("/{2,}", "/");
        for (String[] a : ALIASES) {
            if (p.startsWith(a[0])) {
                p = a[1] + p.substring(a[0].length());
            }
        }
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String target = "?";
        try {
            URI uri = ex.getRequestURI();
            String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
            // "//account/x" parses as authority "account": put it back into the path.
            if (uri.getScheme() == null && uri.getRawAuthority() != null) {
                rawPath = "//" + uri.getRawAuthority() + rawPath;
            }
            target = rawPath + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            Req req = new Req(ex, normalise(rawPath), uri.getRawQuery(), readAll(ex.getRequestBody()));
            reply = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "服务器内部错误");
        }
        log(ex.getRequestMethod() + " " + target + " -> " + reply.status);
        byte[] body = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.contentRange != null) {
            ex.getResponseHeaders().set("Content-Range", reply.contentRange);
        }
        boolean empty = "HEAD".equals(ex.getRequestMethod()) || body.length == 0;
        ex.sendResponseHeaders(reply.status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private Reply dispatch(Req req) {
        boolean pathKnown = false;
        boolean methodMatched = false;
        for (Route r : routes) {
            Map<String, String> vars = r.match(req.segs);
            if (vars == null) {
                continue;
            }
            pathKnown = true;
            if (r.method != null && !r.method.equals(req.method)) {
                continue;
            }
            methodMatched = true;
            req.vars = vars;
            try {
                Reply reply = r.handler.handle(req);
                if (reply == null) {
                    // not this handler's request (e.g. another query flag): the next route of the path may take it
                    continue;
                }
                return reply;
            } catch (ApiError e) {
                return Reply.error(e.status, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return Reply.error(500, "服务器内部错误");
            }
        }
        return pathKnown && !methodMatched ? Reply.error(405, "不支持的请求方式") : Reply.error(404, "not found");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** "a=1&b&c=x" -> {a:1, b:"", c:x}; a name without "=" is a flag with value "". */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    // ---------------------------------------------------------------- request / reply

    /** A failure answered as {"code":status,"message":message}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Req {
        final String method;
        final String path;
        final String[] segs;
        final Map<String, String> query;
        final byte[] rawBody;
        final String contentType;
        private final String authorization;
        /** The Range header of a download ("bytes=start-end"), or null. */
        final String range;
        Map<String, String> vars = Collections.emptyMap();
        private JsonObject body;

        Req(HttpExchange ex, String path, String rawQuery, byte[] rawBody) {
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = path;
            this.segs = split(path);
            this.query = parseQuery(rawQuery);
            this.rawBody = rawBody;
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            this.contentType = ct == null ? "" : ct.toLowerCase();
            this.authorization = ex.getRequestHeaders().getFirst("Authorization");
            this.range = ex.getRequestHeaders().getFirst("Range");
        }

        String var(String name) {
            return vars.get(name);
        }

        String q(String name) {
            return query.get(name);
        }

        /**
         * The body as a JSON object. A form-urlencoded body gives its "json" field (the app's
         * RequestAPI params) plus its other fields; a JSON body is used as it is. Empty -> {}.
         */
        JsonObject body() {
            if (body != null) {
                return body;
            }
            String text = new String(rawBody, StandardCharsets.UTF_8).trim();
            JsonObject result = new JsonObject();
            try {
                // A JSON text is JSON whatever the Content-Type says; otherwise a form.
                boolean form = !text.startsWith("{") && !text.startsWith("[")
                        && (contentType.contains("application/x-www-form-urlencoded") || text.contains("="));
                if (text.isEmpty()) {
                    // nothing
                } else if (form) {
                    Map<String, String> fields = parseQuery(text);
                    String json = fields.get("json");
                    if (json != null && !json.trim().isEmpty()) {
                        JsonElement e = JsonParser.parseString(json);
                        if (e.isJsonObject()) {
                            result = e.getAsJsonObject();
                        } else {
                            result.add("json", e);
                        }
                    }
                    for (Map.Entry<String, String> f : fields.entrySet()) {
                        if (!"json".equals(f.getKey()) && !result.has(f.getKey())) {
                            result.addProperty(f.getKey(), f.getValue());
                        }
                    }
                } else {
                    JsonElement e = JsonParser.parseString(text);
                    if (e.isJsonObject()) {
                        result = e.getAsJsonObject();
                    } else {
                        result.add("json", e);
                    }
                }
            } catch (JsonParseException e) {
                throw new ApiError(400, "请求数据格式错误");
            }
            body = result;
            return body;
        }

        /** A body field as text (trimmed), else the query parameter of that name, else null. */
        String field(String name) {
            JsonObject b = body();
            if (b.has(name) && !b.get(name).isJsonNull()) {
                JsonElement e = b.get(name);
                return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
            }
            String v = q(name);
            return v == null ? null : v.trim();
        }

        /** The token: "Authorization: Bearer x", else the access_token or token query parameter. */
        String token() {
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                String t = authorization.substring(7).trim();
                if (!t.isEmpty()) {
                    return t;
                }
            }
            String t = q("access_token");
            if (t == null || t.isEmpty()) {
                t = q("token");
            }
            return t == null || t.isEmpty() ? null : t;
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /** "bytes start-end/total" of a partial answer (206), else null. */
        String contentRange;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** Bare JSON (old families: /account/*, /workspace/ list, /workspace/{ws}/..., /v3/...). */
        static Reply json(int status, Object payload) {
            String text = payload instanceof JsonElement ? GSON.toJson((JsonElement) payload) : GSON.toJson(payload);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object payload) {
            return json(200, payload);
        }

        /** {"code":200,"message":"success","data":payload} (v2016, v2017, /workspace/api/..., signup, ...). */
        static Reply envelope(Object payload) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 200);
            o.addProperty("message", "success");
            o.add("data", payload instanceof JsonElement ? (JsonElement) payload : GSON.toJsonTree(payload));
            return json(200, o);
        }

        /** A file's bytes; a request with "Range: bytes=start-[end]" gets that part (206), as downloads resume. */
        static Reply bytes(Req req, byte[] data, String contentType) {
            java.util.regex.Matcher m = req.range == null ? null
                    : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(req.range.trim());
            if (m == null || !m.matches()) {
                return new Reply(200, contentType, data);
            }
            long start = Long.parseLong(m.group(1));
            long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
            if (start >= data.length || start > end) {
                Reply r = error(416, "请求的范围无效");
                r.contentRange = "bytes */" + data.length;
                return r;
            }
            Reply r = new Reply(206, contentType, java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1));
            r.contentRange = "bytes " + start + "-" + end + "/" + data.length;
            return r;
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", status);
            o.addProperty("message", message);
            return json(status, o);
        }

        static Reply html(int status, String page) {
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }
}
