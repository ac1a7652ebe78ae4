// Test helper: calls the local server's API as another
// device of a user would (signed form POST), to give accounts data before a test runs, and reads
// back what the server holds for a user where the app shows nothing of it.
package server;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class AccountSeed {

    private final LocalServer server;
    private final String token;
    /** The logged-in user's id (0 when anonymous). */
    public final String userId;

    private AccountSeed(LocalServer server, JSONObject login) throws Exception {
        this.server = server;
        this.token = login == null ? null : login.getString("token");
        this.userId = login == null ? "0" : login.getString("user_id");
    }

    /** Calls without a user token (the paths a logged-out app uses). */
    public static AccountSeed anonymous(LocalServer server) throws Exception {
        return new AccountSeed(server, null);
    }

    /** Logs the user in through /auth/requiretoken and calls on with its token. */
    public static AccountSeed as(LocalServer server, String username, String password) throws Exception {
        return new AccountSeed(server, anonymous(server).call("/auth/requiretoken",
                "username", username, "password", password));
    }

    /** POSTs the path with the key/value pairs and returns result; an error envelope throws. */
    public JSONObject call(String path, String... kv) throws Exception {
        Map<String, String> p = new TreeMap<>();
        p.put("apikey", LocalServer.API_KEY);
        if (token != null) {
            p.put("user_token", token);
            p.put("culture", "en");
        }
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        StringBuilder signed = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue());
            body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        body.append("sig=").append(LocalServer.md5((signed + LocalServer.SECRET).toLowerCase(Locale.ROOT)));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(LocalServer.readAll(c.getInputStream()), StandardCharsets.UTF_8));
        if (!"ok".equals(answer.getString("status"))) {
            throw new IllegalStateException(answer.toString());
        }
        return answer.getJSONObject("result");
    }

    /** The push key the server holds for the user (null when none reached it). */
    public static String gcmKey(LocalServer server, String username) {
        synchronized (server.state) {
            return server.state.byName(username).gcmKey;
        }
    }

    /** A preference of the user as the server holds it, connection switches included. */
    public static String pref(LocalServer server, String username, String key) throws Exception {
        synchronized (server.state) {
            State.User u = server.state.byName(username);
            for (String service : State.SERVICES) {
                JSONObject prefs = u.connections.getJSONObject(service).getJSONObject("preferences");
                if (prefs.has(key)) {
                    return String.valueOf(prefs.get(key));
                }
            }
            return u.prefs.has(key) ? String.valueOf(u.prefs.get(key)) : null;
        }
    }
}
