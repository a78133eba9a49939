/*
 * Stand-in for the game's properties and upgrade server (services.example: DynamicProperties/...
 * and ForcedUpgrade/...): an HTTP server on 127.0.0.1 that serves the files of a folder (GET and
 * HEAD, with Last-Modified from the file). The folder is the system property services.dir (default
 * stubs/server/files) or the one given to serve(). start() sets zbs.services.url, which the code
 * reads where it builds its URLs.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServicesServer {
    private static HttpServer server;
    private static volatile File dir = new File(System.getProperty("services.dir", "stubs/server/files"));

    /** Starts the server once per class loader; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ServicesServer::handle);
            server.start();
            System.setProperty("zbs.services.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty("zbs.services.url");
    }

    /** Serves the files of another folder from now on. */
    public static void serve(File folder) {
        dir = folder;
    }

    private static void handle(HttpExchange ex) throws IOException {
        File f = new File(dir, ex.getRequestURI().getPath());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        System.out.println("[services] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + (f.isFile() ? "" : " (not found)"));
        if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
