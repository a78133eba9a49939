/*
 * Part of the device stand-in for the jobs mygames-login, mygames-hub and crm: starts the SDK's
 * server and the MyGames sign-in stand-ins, starts the SDK with the MyGames params as the game
 * would, and plays the browser on the MyGames login page (its form, its redirect back to the app).
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import device.Device;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;
import server.MyGamesSignIn;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public final class MyGamesSession implements AutoCloseable {

    public final MrgsServer mrgs;
    public final MyGamesSignIn signIn;

    /** Starts the stand-ins and the SDK (app 1234, MyGames client "mygames-client"). */
    public MyGamesSession(Activity game, File answers) throws Exception {
        this(game, answers, MRGSMyGamesAuthParams.init("mygames-client"));
    }

    /** Starts the stand-ins and the SDK with these MyGames params. */
    public MyGamesSession(Activity game, File answers, MRGSMyGamesAuthParams params) throws Exception {
        mrgs = new MrgsServer(answers);
        signIn = new MyGamesSignIn();
        System.setProperty(MRGSHost.PROPERTY, mrgs.url());
        System.setProperty("zbs.mygames.auth.url", signIn.url());
        MRGService.service(game, MRGServiceParams.init("1234", "app-secret"), params);
        await(() -> MRGServiceImpl.getInstance().areModulesStarted());
    }

    /**
     * The user on the login screen's page: loads it, fills the form with the login (or presses
     * Cancel when it is null), and the browser goes to where the service sends it.
     */
    public static void onLoginPage(Activity screen, String login) throws Exception {
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("[browser] " + url);
        String page = new String(open(url, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[browser] page: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        android.net.Uri uri = android.net.Uri.parse(url);
        String form = "client_id=" + enc(uri.getQueryParameter("client_id"))
                + "&redirect_uri=" + enc(uri.getQueryParameter("redirect_uri"))
                + "&state=" + enc(uri.getQueryParameter("state"))
                + (login == null ? "&do=cancel" : "&do=login&login=" + enc(login) + "&password=secret");
        HttpURLConnection post = open(url.substring(0, url.indexOf('?')) + "login", form);
        String location = post.getHeaderField("Location");
        System.out.println("[browser] " + post.getResponseCode() + " -> " + location);
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        System.out.println("[browser] the app " + (taken ? "took" : "left") + " the redirect");
    }

    private static HttpURLConnection open(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        c.getResponseCode();
        return c;
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Lets the main looper run until the condition holds, for at most maxMillis. */
    public static void await(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Device.settle(100);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10000);
    }

    @Override
    public void close() {
        mrgs.close();
        signIn.close();
    }
}
