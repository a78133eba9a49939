/*
 * Stand-in for the store's licence server that the expansion-file downloader asks
 * (licensing.example): an HTTP server on 127.0.0.1 that refuses every request, answering
 * responseCode=NOT_LICENSED. start() sets zbs.licensing.url, which the downloader service reads.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicensingServer {
    private static HttpServer server;

    /** Starts the server once per class loader; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                System.out.println("[licensing] " + ex.getRequestURI() + " -> NOT_LICENSED");
                byte[] body = "responseCode=NOT_LICENSED\n".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            System.setProperty("zbs.licensing.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty("zbs.licensing.url");
    }
}
