/*
 * Stand-in for the MyGames sign-in service (its OAuth pages, reached through the system property
 * "zbs.mygames.auth.url"): an HTTP server on 127.0.0.1 that shows a plain login page, sends the
 * browser back to the app's redirect with a code (or access_denied when the user cancels), and
 * swaps codes and refresh tokens for access tokens at "token/". Tokens are random; a refresh
 * token that was revoked, or never given, is refused with invalid_grant.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MyGamesSignIn implements AutoCloseable {

    private final HttpServer http;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private long expiresIn = 3600;

    public MyGamesSignIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/oauth2/", this::handle);
        http.start();
    }

    /** The address to put in the property "zbs.mygames.auth.url". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/oauth2/";
    }

    /** The lifetime of the access tokens given from now on, in seconds. */
    public MyGamesSignIn expiresIn(long seconds) {
        expiresIn = seconds;
        return this;
    }

    /** Ends every session: their refresh tokens are refused from now on. */
    public synchronized void revokeAll() {
        refreshTokens.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = MrgsServer.form(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        Map<String, String> form = MrgsServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[mygames-signin] " + exchange.getRequestMethod() + " " + path + " " + (form.isEmpty() ? query : form));
        if (path.equals("/oauth2/")) {
            page(exchange, query);
        } else if (path.equals("/oauth2/login")) {
            login(exchange, form);
        } else if (path.equals("/oauth2/token/")) {
            token(exchange, form);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void page(HttpExchange exchange, Map<String, String> query) throws IOException {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[]{"client_id", "redirect_uri", "state"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(html(query.getOrDefault(key, ""))).append("\">");
        }
        send(exchange, 200, "text/html", "<html><body><h1>MyGames</h1><form method=\"post\" action=\"login\">"
                + hidden + "<input name=\"login\"><input name=\"password\" type=\"password\">"
                + "<button name=\"do\" value=\"login\">Log in</button><button name=\"do\" value=\"cancel\">Cancel</button>"
                + "</form></body></html>");
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String redirect = form.getOrDefault("redirect_uri", "");
        String state = "&state=" + URLEncoder.encode(form.getOrDefault("state", ""), StandardCharsets.UTF_8);
        // Any non-empty login is let through and the password is never read, whereas a real
        // sign-in service checks the credentials before it issues a code.
        if (!"login".equals(form.get("do")) || form.getOrDefault("login", "").isEmpty()) {
            exchange.getResponseHeaders().set("Location", redirect + "?error=access_denied" + state);
        } else {
            String code = UUID.randomUUID().toString();
            codes.put(code, form.get("login"));
            exchange.getResponseHeaders().set("Location", redirect + "?code=" + code + state);
        }
        send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String login;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // The code is redeemed without comparing client_id or redirect_uri to the ones it was
            // issued for, which a standard OAuth token endpoint verifies before it gives tokens.
            login = codes.remove(form.getOrDefault("code", ""));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            login = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
        } else {
            login = null;
        }
        if (login == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, login);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + UUID.randomUUID() + "\",\"refresh_token\":\""
                + refresh + "\",\"expires_in\":" + expiresIn + "}");
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
