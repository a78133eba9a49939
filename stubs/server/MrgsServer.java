/*
 * Stand-in for the SDK's server (games.my.mrgs, reached through the system property "mrgs.host"):
 * an HTTP server on 127.0.0.1 that answers each request from a folder of files, one per action,
 * "<action>.json". The action is the query's "action", else the path's last segment (the tracker's
 * endpoints). A request whose action has no file gets 404. A path that names a file of the folder
 * (not an action's answer) is served as it is, as a file server would: its bytes, with its MD5 as
 * the ETag (HEAD gives the headers only); a file's MD5 stored beside it ("<file>.md5", as a storage
 * keeps it from the upload) is the ETag when there is one. Each request is kept and printed.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MrgsServer implements AutoCloseable {

    /** One request as the server got it. */
    public static final class Request {
        public final String action;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String action, String method, String path, Map<String, String> query, String body) {
            this.action = action;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return action + " " + method + " " + path + " " + query + (body.isEmpty() ? "" : " body=" + body);
        }
    }

    /** The folder of answers in the tree, used when a run names none. */
    public static final String DEFAULT_DIR = "stubs/server/mrgs";

    private final HttpServer http;
    private final File dir;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, File> answers = new LinkedHashMap<>();
    private boolean print = true;

    /** Starts on a free port, answering from the folder. */
    public MrgsServer(File dir) throws IOException {
        this(dir, 0);
    }

    /** Starts on the port (0: a free one), answering from the folder. */
    public MrgsServer(File dir, int port) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The folder that the property "mrgs.server.dir" names, else the default one. */
    public static File dir() {
        return new File(System.getProperty("mrgs.server.dir", DEFAULT_DIR));
    }

    /** Starts on that folder. */
    public static MrgsServer start() throws IOException {
        return new MrgsServer(dir());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to put in the property "mrgs.host". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public MrgsServer quiet() {
        print = false;
        return this;
    }

    /** Answers the action from this file instead of the folder's. */
    public synchronized MrgsServer answer(String action, File file) {
        answers.put(action, file);
        return this;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public List<Request> requests(String action) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) {
            if (r.action.equals(action)) {
                out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parse(uri.getRawQuery());
        String path = uri.getPath();
        String[] segments = path.replaceAll("/+$", "").split("/");
        String action = query.containsKey("action") ? query.get("action") : segments[segments.length - 1];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(action, exchange.getRequestMethod(), path, query, body);
        synchronized (this) {
            requests.add(request);
        }
        if (print) {
            System.out.println("[mrgs-server] " + request);
        }
        File asset = new File(dir, path);
        if (!query.containsKey("action") && !path.endsWith(".json") && asset.isFile()
                && asset.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            serveFile(exchange, asset);
            return;
        }
        File file;
        synchronized (this) {
            file = answers.containsKey(action) ? answers.get(action) : new File(dir, action + ".json");
        }
        byte[] answer;
        int code;
        if (action.matches("[A-Za-z0-9_.-]+") && file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
            code = 200;
        } else {
            answer = ("{\"error\":\"unknown action " + action + "\"}").getBytes(StandardCharsets.UTF_8);
            code = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String md5;
        try {
            md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        File stored = new File(file.getPath() + ".md5");
        if (stored.isFile()) {
            md5 = Files.readString(stored.toPath()).trim();
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The form fields of a request body ("a=1&b=2"). */
    public static Map<String, String> form(String body) {
        return parse(body);
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
