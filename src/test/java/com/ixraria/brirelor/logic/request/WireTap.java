/*
 * Proxies the app's HTTP calls on loopback. It records what was sent, can rewrite it, and forwards
 * it to the local server. The HttpServer listens on a free port and sends every path to pass. pass
 * parses the query and then the form body into a new map and publishes it as last. It then
 * forwards the request, with tamper applied to the query and the body, and copies the status,
 * content type and bytes back to the app. The test sets tamper before a request and reads last
 * after it.
 */
package com.ixraria.brirelor.logic.request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Sits on loopback between the app and the local server: keeps the parameters of the latest
 * request as they went over the wire (query and form body), and can change the raw text on its
 * way to the server.
 */
final class WireTap {

    private final HttpServer http;
    private final String target;
    /**
     * Written on the HttpServer's thread and read by the test thread, hence volatile; replaced
     * whole per request and null until the first one.
     */
    volatile Map<String, String> last;
    /**
     * Applied only to what is forwarded; the identity by default.
     */
    volatile UnaryOperator<String> tamper = UnaryOperator.identity();

    WireTap(String target) throws IOException {
        this.target = target;
        // Port 0 lets the system pick a free port, which url() reads back after binding.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::pass);
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    private void pass(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        parse(query, params);
        // The body is parsed after the query, so a name present in both keeps the body's value.
        parse(body, params);
        last = params;

        // The raw path and query are reused so the server sees the same encoding the app produced.
        HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI().getRawPath()
                + (query != null ? "?" + tamper.apply(query) : "")).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        // A request without a body is forwarded without one; for a body, the original Content-Type
        // is copied so the server can parse the form.
        if (!body.isEmpty()) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            c.getOutputStream().write(tamper.apply(body).getBytes(StandardCharsets.UTF_8));
        }
        byte[] answer = readAll(c.getInputStream());
        ex.getResponseHeaders().set("Content-Type", c.getContentType());
        // The answer is fully read first, so its length is known and sent as a fixed length.
        ex.sendResponseHeaders(c.getResponseCode(), answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without "=" records the name with an empty value; URLDecoder turns "+" into a
            // space and decodes percent escapes as UTF-8.
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
