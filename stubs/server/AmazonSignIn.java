/*
 * Stand-in for the Amazon sign-in service (Login with Amazon's authorization, token and profile
 * endpoints), reached by the Login with Amazon SDK stand-in through the system property
 * "zbs.amazon.auth.url": an HTTP server on 127.0.0.1. The person signed in to Amazon on the device
 * grants the scopes asked for (or declines); tokens are random, access tokens live an hour, and a
 * refresh token gives fresh access tokens for the scopes granted until it is revoked (sign-out, or
 * the person removing the app's access on Amazon's site). Prints each call as "[amazon-signin] ...".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class AmazonSignIn implements AutoCloseable {

    private static final class Grant {
        final String user;
        final Set<String> scopes;

        Grant(String user, Set<String> scopes) {
            this.user = user;
            this.scopes = scopes;
        }
    }

    private final HttpServer http;
    private final Map<String, String[]> people = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private String deviceUser;
    private boolean declines;

    public AmazonSignIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server and points the SDK stand-in at it. */
    public static AmazonSignIn start() throws IOException {
        AmazonSignIn server = new AmazonSignIn();
        System.setProperty("zbs.amazon.auth.url", "http://127.0.0.1:" + server.http.getAddress().getPort());
        return server;
    }

    /** A person with an Amazon account, signed in on the device. */
    public synchronized AmazonSignIn signIn(String id, String name, String postalCode) {
        people.put(id, new String[]{name, postalCode});
        deviceUser = id;
        return this;
    }

    /** What the person answers on the consent page: decline (true) or allow. */
    public synchronized AmazonSignIn declines(boolean declines) {
        this.declines = declines;
        return this;
    }

    /** The person removes the app's access on Amazon's site: every token is refused from now on. */
    public synchronized void revokeAll() {
        refreshTokens.clear();
        accessTokens.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = MrgsServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[amazon-signin] " + exchange.getRequestMethod() + " " + path + " " + shown(form));
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            switch (path) {
                case "/auth/o2/authorize":
                    if (deviceUser == null || declines) {
                        answer.put("error", "access_denied").put("error_description", "The person declined.");
                        status = 400;
                    } else {
                        Set<String> scopes = new LinkedHashSet<>(Arrays.asList(form.getOrDefault("scope", "").split(" ")));
                        String refresh = UUID.randomUUID().toString();
                        refreshTokens.put(refresh, new Grant(deviceUser, scopes));
                        answer.put("refresh_token", refresh).put("access_token", access(refreshTokens.get(refresh)))
                                .put("expires_in", 3600);
                    }
                    break;
                case "/auth/o2/token": {
                    Grant grant = refreshTokens.get(form.getOrDefault("refresh_token", ""));
                    Set<String> asked = new LinkedHashSet<>(Arrays.asList(form.getOrDefault("scope", "").split(" ")));
                    if (grant == null || !grant.scopes.containsAll(asked)) {
                        answer.put("error", "invalid_grant").put("error_description", "The grant is not valid.");
                        status = 400;
                    } else {
                        answer.put("access_token", access(grant)).put("expires_in", 3600);
                    }
                    break;
                }
                case "/auth/o2/revoke":
                    refreshTokens.remove(form.getOrDefault("token", ""));
                    break;
                case "/user/profile": {
                    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                    Grant grant = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
                    if (grant == null || !grant.scopes.contains("profile")) {
                        answer.put("error", "invalid_token").put("error_description", "The token is not valid for the profile.");
                        status = 401;
                    } else {
                        answer.put("user_id", grant.user).put("name", people.get(grant.user)[0]);
                        if (grant.scopes.contains("postal_code")) {
                            answer.put("postal_code", people.get(grant.user)[1]);
                        }
                    }
                    break;
                }
                default:
                    answer.put("error", "not_found");
                    status = 404;
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String access(Grant grant) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, grant);
        return token;
    }

    private static Map<String, String> shown(Map<String, String> form) {
        Map<String, String> shown = new java.util.TreeMap<>(form);
        shown.replaceAll((k, v) -> k.endsWith("token") ? v.substring(0, Math.min(8, v.length())) + "…" : v);
        return shown;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
