/*
 * Part of the device stand-in for the jobs fb-login, fb-share and fb-requests: starts the SDK's
 * server and the Facebook stand-in (Graph API and web dialogs), where Ann is signed in on the
 * device and her friends are Ben (uses the app, and sent Ann a request earlier) and Cid (does
 * not); starts the SDK with the Facebook params as the game would; and plays the person on the
 * Facebook dialog's page in its web view (reads the page, presses a button, and hands the address
 * that the service sends the browser to to the web view's client), or presses back.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.webkit.WebView;

import device.Device;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import server.FacebookGraphServer;
import server.MrgsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FacebookSession implements AutoCloseable {

    public static final String APP_ID = "zbs-fb-app";

    public final MrgsServer mrgs;
    public final FacebookGraphServer facebook;

    public FacebookSession(Activity game) throws Exception {
        mrgs = new MrgsServer(MrgsServer.dir());
        System.setProperty(MRGSHost.PROPERTY, mrgs.url());
        facebook = FacebookGraphServer.start().addUser("100001", "Ann Example").addUser("100002", "Ben Example")
                .addUser("100003", "Cid Example").befriend("100001", "100002").befriend("100001", "100003")
                .addAppUser(APP_ID, "100002").setDeviceUser("100001")
                .addAppRequest(APP_ID, "100002", "100001", "Join my clan");
        MRGService.service(game, MRGServiceParams.init("1234", "app-secret"), MRGSFacebookAuthParams.init(APP_ID));
        MyGamesSession.await(() -> MRGServiceImpl.getInstance().areModulesStarted());
    }

    /** Logs in, with the person pressing the button on the dialog (true) or back; the result. */
    public static Object login(Activity game, List<String> scopes, boolean ok) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        MRGSFacebook.getInstance().login(game, scopes, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        Activity screen = Device.follow(game);
        if (ok) {
            onDialog(screen, "ok");
        } else {
            back(screen);
        }
        MyGamesSession.await(() -> result.get() != null);
        return result.get();
    }

    /** The dialog's web view in the dialog screen. */
    private static WebView webView(Activity screen) {
        return (WebView) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("WEB_VIEW")).getView();
    }

    /** The person presses back on the dialog. */
    public static void back(Activity screen) throws Exception {
        System.out.println("[browser] back");
        ((DialogFragment) screen.getFragmentManager().findFragmentByTag("WEB_VIEW")).getDialog().onBackPressed();
        Device.settle(500);
        System.out.println("[device] dialog screen finishing: " + screen.isFinishing());
    }

    /** The person reads the dialog's page and presses its button "ok" or "cancel". */
    public static void onDialog(Activity screen, String button) throws Exception {
        WebView webView = webView(screen);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("[browser] " + url);
        String page = new String(open(url, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[browser] page: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        action.find();
        StringBuilder form = new StringBuilder("do=" + button);
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            form.append('&').append(enc(unhtml(hidden.group(1)))).append('=').append(enc(unhtml(hidden.group(2))));
        }
        System.out.println("[browser] presses " + button);
        HttpURLConnection post = open(URI.create(url).resolve(action.group(1)).toString(), form.toString());
        String location = post.getHeaderField("Location");
        System.out.println("[browser] " + post.getResponseCode() + " -> " + location);
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        System.out.println("[browser] the app " + (taken ? "took" : "left") + " the redirect");
        Device.settle(500);
        System.out.println("[device] dialog screen finishing: " + screen.isFinishing());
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

    private static String unhtml(String s) {
        return s.replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        MRGSFacebook.getInstance().logout();
        mrgs.close();
        facebook.stop();
    }
}
