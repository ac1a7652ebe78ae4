// Stand-in for the app's web API: a small working replacement on loopback (HTTP, parameters,
// signature check, envelope and routing). State lives in State; the paths in Accounts, Diary and
// Social. Run by itself with `java -cp <test-classes>:<android-all jar> server.LocalServer 8080`.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class LocalServer {

    static final String API_KEY = "YOUR_API_KEY";
    static final String SECRET = "YOUR_API_SECRET";
    /** Paths that need no user_token. */
    private static final List<String> OPEN = java.util.Arrays.asList("/auth/requiretoken",
            "/auth/loginWithFacebook", "/user/register", "/user/requestNewPassword", "/user/suggestUsername");
    private static final Pattern WORKOUT = Pattern.compile("/v2/workout/([^/]+)(/route|/sensordata)?");
    private static final Pattern COACH = Pattern.compile("/v2/coach/([^/]+)");

    interface Api {
        JSONObject call(Req r) throws Exception;
    }

    /** An application error: answered as HTTP 200 with the error envelope. */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: method, path, flat parameters and the user its token belongs to. */
    static class Req {
        String method;
        String path;
        Map<String, String> p = new LinkedHashMap<>();
        State.User user;
        String pathId;

        String str(String key) {
            String v = p.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        String str(String key, String fallback) {
            String v = str(key);
            return v != null ? v : fallback;
        }

        String req(String key) throws ApiError {
            String v = str(key);
            if (v == null) {
                throw new ApiError(4, "Incorrect " + key + " param");
            }
            return v;
        }

        int integer(String key, int fallback) {
            try {
                return (int) Double.parseDouble(p.get(key));
            } catch (Exception e) {
                return fallback;
            }
        }

        int id(String key) throws ApiError {
            try {
                return Integer.parseInt(req(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(4, "Incorrect " + key + " param");
            }
        }

        boolean bool(String key) {
            return "true".equalsIgnoreCase(p.get(key)) || "1".equals(p.get(key));
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String url;
    final State state;
    private final Map<String, Api> routes = new HashMap<>();

    private LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            state = new State(url, loadCatalogue());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        new Accounts(state).register(routes);
        new Diary(state).register(routes);
        new Social(state).register(routes);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static LocalServer start(int port) throws IOException {
        LocalServer server = new LocalServer(port);
        server.http.start();
        return server;
    }

    /** Base URL the app appends its paths to, e.g. http://127.0.0.1:8080. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Marks an external service (facebook, twitter, runkeeper, ...) of a registered user as
     * connected. Connecting happens on the service's web pages, which are not part of this server.
     */
    public void connect(String username, String service) {
        synchronized (state) {
            state.connect(state.byName(username), service);
        }
    }

    /**
     * Puts an entry where an outside service holds it for a registered user, as the service would: kind
     * weight, steps, nutrition or workout, data as the diary keeps it (with its date). An import
     * (/diary/triggerImports) of a connected service moves what it holds and has not yet imported into the diary.
     */
    public void putServiceEntry(String username, String service, String kind, String data) throws org.json.JSONException {
        State.Entry e = new State.Entry();
        e.kind = kind;
        e.data = new JSONObject(data);
        synchronized (state) {
            state.byName(username).held.computeIfAbsent(service, k -> new ArrayList<>()).add(e);
        }
    }

    /** Registers a user the way /user/register does; tests seed accounts with it. */
    public void register(String username, String password, String email) throws Exception {
        Req r = new Req();
        r.method = "POST";
        r.path = "/user/register";
        r.p.put("username", username);
        r.p.put("password", password);
        r.p.put("email", email);
        synchronized (state) {
            routes.get(r.path).call(r);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        LocalServer server = start(port);
        System.out.println("Local server (stand-in for the app's web API) at " + server.url());
    }

    private static JSONObject loadCatalogue() throws IOException {
        InputStream in = LocalServer.class.getResourceAsStream("/server-catalogue.json");
        if (in == null) {
            in = new java.io.FileInputStream("stubs/server/data/server-catalogue.json");
        }
        try {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") || path.startsWith("/static/") || path.startsWith("/media/")
                    || path.startsWith("/challenge/stats/")) {
                serveFile(ex, path);
                return;
            }
            JSONObject answer;
            try {
                answer = new JSONObject().put("status", "ok").put("result", dispatch(ex, path));
            } catch (ApiError e) {
                answer = error(e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                answer = error(500, "Server error: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("status", "error").put("error_code", code).put("message", message);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject dispatch(HttpExchange ex, String path) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = path;
        parse(ex.getRequestURI().getRawQuery(), r.p);
        parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r.p);

        if (!API_KEY.equals(r.p.get("apikey"))) {
            throw new ApiError(1, "Invalid api key");
        }
        String sig = r.p.remove("sig");
        if (sig == null ? !path.equals("/diary/saveImageNotation") : !signatureMatches(r.p, sig)) {
            throw new ApiError(2, "Invalid signature");
        }

        String key = path;
        Matcher m = WORKOUT.matcher(path);
        if (m.matches()) {
            r.pathId = m.group(1);
            key = "/v2/workout/{id}" + (m.group(2) != null ? m.group(2) : "");
        } else if ((m = COACH.matcher(path)).matches()) {
            r.pathId = m.group(1);
            key = "/v2/coach/{id}";
        }
        Api api = routes.get(r.method + " " + key);
        if (api == null) {
            api = routes.get(key);
        }
        if (api == null) {
            throw new ApiError(404, "Unknown method " + r.method + " " + path);
        }
        synchronized (state) {
            String token = r.str("user_token");
            r.user = token != null ? state.tokens.get(token) : null;
            if (r.user == null && !OPEN.contains(path)) {
                throw new ApiError(3, "Invalid user token");
            }
            return api.call(r);
        }
    }

    private static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    /**
     * Rebuilds the app's signature: keys in String order, key=value without separator, secret
     * appended, lower-cased, MD5 hex. The app writes a null value as "null" but sends it empty, so
     * every empty value is tried both as "null" and as "".
     */
    static boolean signatureMatches(Map<String, String> params, String sig) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            if (params.get(keys.get(i)).isEmpty()) {
                empty.add(i);
            }
        }
        int combos = empty.size() > 10 ? 2 : 1 << empty.size();
        for (int mask = 0; mask < combos; mask++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                String v = params.get(keys.get(i));
                int bit = empty.indexOf(i);
                if (bit >= 0 && (empty.size() > 10 ? mask == 1 : (mask & (1 << bit)) != 0)) {
                    v = "null";
                }
                sb.append(keys.get(i)).append('=').append(v);
            }
            sb.append(SECRET);
            if (md5(sb.toString().toLowerCase(Locale.ROOT)).equals(sig)) {
                return true;
            }
        }
        return false;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uploaded images, placeholder pictures, the task audio and the challenge stats page. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (path.startsWith("/images/")) {
            byte[] data;
            synchronized (state) {
                data = state.images.get(parseId(name.replace(".jpg", "")));
            }
            if (data == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "image/jpeg", data);
            }
        } else if (path.startsWith("/static/")) {
            send(ex, 200, "image/png", png(name));
        } else if (path.startsWith("/media/")) {
            send(ex, 200, "audio/wav", wav());
        } else {
            String[] ids = path.substring("/challenge/stats/".length()).split("/");
            String html;
            synchronized (state) {
                html = new Social(state).statsPage(parseId(ids[0]), ids.length > 1 ? parseId(ids[1]) : 0);
            }
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A 48x48 PNG in one colour picked from the name (avatars, badges, headers). */
    static byte[] png(String name) throws IOException {
        int size = 48;
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z);
        dz.write(raw.toByteArray());
        dz.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length, 4, true);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue(), 4, true);
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes, boolean bigEndian) {
        for (int i = 0; i < bytes; i++) {
            int shift = bigEndian ? 8 * (bytes - 1 - i) : 8 * i;
            out.write(v >> shift & 0xff);
        }
    }

    /** One second of a quiet 440 Hz tone, 8 kHz mono 8 bit (the task audio). */
    static byte[] wav() {
        int n = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeInt(out, 36 + n, 4, false);
        for (char c : "WAVEfmt ".toCharArray()) {
            out.write(c);
        }
        writeInt(out, 16, 4, false);
        writeInt(out, 1, 2, false);
        writeInt(out, 1, 2, false);
        writeInt(out, 8000, 4, false);
        writeInt(out, 8000, 4, false);
        writeInt(out, 1, 2, false);
        writeInt(out, 8, 2, false);
        for (char c : "data".toCharArray()) {
            out.write(c);
        }
        writeInt(out, n, 4, false);
        for (int i = 0; i < n; i++) {
            out.write(128 + (int) (20 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return out.toByteArray();
    }
}
