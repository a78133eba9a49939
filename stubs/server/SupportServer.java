/*
 * Stand-in for the support server behind the support widget library (games.my.support; reached
 * through the system property "zbs.support.url", default https://support.example): HTTP on
 * 127.0.0.1 keeping each user's tickets in memory. A support agent's answer is added with
 * answer(). Requests:
 * - GET /widget?project_id&user_id&credentials&...: the widget's main page: the project, the user,
 *   the networks signed in (credentials: a JSON list of {"network", "token"}) and the tickets;
 * - GET /widget/tickets/ID?...: a ticket's page, which marks its answer read;
 *   without a user: 401; another path or another user's ticket: 404;
 * - GET /api/unread?project_id&user_id: {"unread": N}, the user's tickets with an unread answer.
 * Each request is printed.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class SupportServer implements AutoCloseable {

    private static final class Ticket {
        final long id;
        final String user;
        final String subject;
        final List<String> messages = new ArrayList<>();
        boolean unread;

        Ticket(long id, String user, String subject) {
            this.id = id;
            this.user = user;
            this.subject = subject;
        }
    }

    private final HttpServer http;
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Integer> lastUnread = new java.util.HashMap<>();
    private long nextId = 301;

    public SupportServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to put in the property "zbs.support.url". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A support agent answers the user in a new ticket; the answer is unread. Returns its id. */
    public synchronized long answer(String user, String subject, String text) {
        Ticket ticket = new Ticket(nextId++, user, subject);
        ticket.messages.add(text);
        ticket.unread = true;
        tickets.put(ticket.id, ticket);
        return ticket.id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String user = query.get("user_id");
        boolean print = !path.equals("/api/unread");
        if (print) {
            System.out.println("[support-server] " + exchange.getRequestMethod() + " " + path + " project "
                    + query.get("project_id") + ", user " + user + (query.containsKey("auth_code") ? ", auth code " + query.get("auth_code") : ""));
        }
        int code = 200;
        String answer;
        synchronized (this) {
            if (user == null || user.isEmpty()) {
                code = 401;
                answer = "<html><body>Sign-in required</body></html>";
            } else if (path.equals("/api/unread")) {
                int unread = 0;
                for (Ticket t : tickets.values()) {
                    unread += t.user.equals(user) && t.unread ? 1 : 0;
                }
                answer = "{\"unread\":" + unread + "}";
                // the channel asks every second: printed when the count changes
                if (!Integer.valueOf(unread).equals(lastUnread.put(user, unread))) {
                    System.out.println("[support-server] GET /api/unread project " + query.get("project_id") + ", user " + user + ": " + unread);
                }
            } else if (path.equals("/widget")) {
                StringBuilder page = new StringBuilder("<html><body><h1>MyGames Support</h1><p>Project ")
                        .append(query.get("project_id")).append(", player ").append(user)
                        .append(", signed in with: ").append(networks(query.get("credentials"))).append("</p><ul>");
                for (Ticket t : tickets.values()) {
                    if (t.user.equals(user)) {
                        page.append("<li>#").append(t.id).append(' ').append(t.subject)
                                .append(t.unread ? " (new answer)" : "").append("</li>");
                    }
                }
                answer = page.append("</ul></body></html>").toString();
            } else if (path.matches("/widget/tickets/\\d+") && tickets.containsKey(Long.parseLong(path.substring(16)))
                    && tickets.get(Long.parseLong(path.substring(16))).user.equals(user)) {
                Ticket t = tickets.get(Long.parseLong(path.substring(16)));
                t.unread = false;
                answer = "<html><body><h1>#" + t.id + " " + t.subject + "</h1><p>" + String.join("</p><p>", t.messages)
                        + "</p></body></html>";
            } else {
                code = 404;
                answer = "<html><body>No such page</body></html>";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/html");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The networks of the credentials list, or "none". */
    private static String networks(String credentials) {
        List<String> names = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(credentials == null ? "[]" : credentials);
            for (int i = 0; i < list.length(); i++) {
                if (!list.getJSONObject(i).optString("token").isEmpty()) {
                    names.add(list.getJSONObject(i).getString("network"));
                }
            }
        } catch (JSONException e) {
            return "unreadable credentials";
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
