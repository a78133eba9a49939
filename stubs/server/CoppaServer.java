/*
 * Stand-in for the COPPA server (games.my.mrgs.coppa, reached through the system property
 * "mrgs.coppa.host"): an HTTP server on 127.0.0.1. POST /email (form: appId, secret, email) keeps
 * the parent's e-mail as pending (the letter to the parent is printed, not sent); POST /check
 * (form: appId, secret, emails comma-separated) answers each e-mail's status: pending, accepted,
 * declined, or unknown. answer() plays the parent answering the letter. A request without appId
 * or secret gets 401.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoppaServer implements AutoCloseable {
    private final HttpServer http;
    private final Map<String, String> statuses = new LinkedHashMap<>();

    public CoppaServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to put in the property "mrgs.coppa.host". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The parent answers the letter sent to this e-mail. */
    public synchronized void answer(String email, boolean accept) {
        if (statuses.containsKey(email)) {
            statuses.put(email, accept ? "accepted" : "declined");
            System.out.println("[coppa-server] parent " + email + (accept ? " accepted" : " declined"));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, org.json.JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = MrgsServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[coppa-server] " + exchange.getRequestMethod() + " " + path + " " + form);
        int code = 200;
        String answer;
        if (form.getOrDefault("appId", "").isEmpty() || form.getOrDefault("secret", "").isEmpty()) {
            code = 401;
            answer = "{\"error\":\"appId and secret needed\"}";
        } else if (path.equals("/email") && form.containsKey("email")) {
            String email = form.get("email");
            statuses.put(email, "pending");
            System.out.println("[coppa-server] letter to " + email + ": allow your child to play?");
            answer = new JSONObject().put("email", email).put("status", "pending").toString();
        } else if (path.equals("/check") && form.containsKey("emails")) {
            JSONArray out = new JSONArray();
            for (String email : form.get("emails").split(",")) {
                if (!email.isEmpty()) {
                    out.put(new JSONObject().put("email", email).put("status", statuses.getOrDefault(email, "unknown")));
                }
            }
            answer = out.toString();
        } else {
            code = 404;
            answer = "{\"error\":\"unknown request\"}";
        }
        System.out.println("[coppa-server] answer " + code + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
