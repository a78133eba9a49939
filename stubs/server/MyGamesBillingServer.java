/*
 * Stand-in for the MyGames web billing's server (reached through the system property
 * "mygames.billing.url", default https://billing.example): an HTTP server on 127.0.0.1 with the
 * app's products from a catalog file ("/products?appId=..&skus=a,b", each with its payment page's
 * link), the countries where it sells ("/region?country=.."), and the payment page
 * ("/pay/<sku>?<signed query>"). The page takes no money: it tells the app that the payment was
 * not made. Only tests may set it to paid (setPaid), which gives each payment an order id.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesBillingServer implements AutoCloseable {

    public static final String DEFAULT_CATALOG = "stubs/server/mygames-billing/products.json";

    private final HttpServer http;
    private final JSONObject catalog;
    private volatile boolean paid;
    private int orders;

    public MyGamesBillingServer(File catalog) throws IOException, JSONException {
        this.catalog = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static MyGamesBillingServer start() throws IOException, JSONException {
        return new MyGamesBillingServer(new File(DEFAULT_CATALOG));
    }

    /** The address to put in the property "mygames.billing.url". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** For tests only: the payment page takes the money. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = MrgsServer.form(rawQuery);
        System.out.println("[mygames-billing] GET " + path + " " + query);
        if (path.equals("/products")) {
            List<String> skus = Arrays.asList(query.getOrDefault("skus", "").split(","));
            JSONArray found = new JSONArray();
            JSONArray all = catalog.getJSONArray("products");
            for (int i = 0; i < all.length(); i++) {
                JSONObject product = new JSONObject(all.getJSONObject(i).toString());
                if (skus.contains(product.getString("productId"))) {
                    found.put(product.put("linkToMarket", url() + "/pay/" + product.getString("productId")));
                }
            }
            send(exchange, 200, "application/json", new JSONObject().put("products", found).toString());
        } else if (path.equals("/region")) {
            String country = query.getOrDefault("country", "");
            boolean available = catalog.getJSONArray("countries").toString().contains("\"" + country + "\"");
            send(exchange, 200, "application/json", new JSONObject().put("available", available).put("country", country).toString());
        } else if (path.startsWith("/pay/")) {
            String sku = path.substring("/pay/".length());
            if (!query.containsKey("appId") || !query.containsKey("userId") || !query.containsKey("t") || !query.containsKey("hash")) {
                send(exchange, 400, "text/html", "<html><body>400: invalid params</body></html>");
                return;
            }
            String result;
            synchronized (this) {
                result = paid
                        ? new JSONObject().put("status", "successfulPurchase").put("orderId", "MG-" + (++orders)).toString()
                        : new JSONObject().put("status", "failedPurchase").put("detail", "The payment was not made.").toString();
            }
            send(exchange, 200, "text/html", "<html><body><h1>Payment for " + sku + "</h1>"
                    + "<script>MRGSBilling.onPurchaseResult('" + result + "')</script></body></html>");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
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
