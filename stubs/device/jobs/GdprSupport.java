/*
 * Part of the device stand-in: what the jobs gdpr, coppa and ccpa share. The SDK's server
 * stand-in on a copy of its answers with the GEO answer (and the agreement version of the
 * config) that the job names; the person's part on the pages of the agreement and COPPA dialogs
 * (a WebView here draws nothing: the page's text is read from the HTML that the dialog loaded,
 * and a tap on a link or a form's button is the URL that the WebView would hand its client).
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.internal.MRGSHost;
import server.MrgsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;

public final class GdprSupport {
    private GdprSupport() {
    }

    static String arg(String[] args, int i, String def) {
        return args.length > i ? args[i] : def;
    }

    /** The SDK's server stand-in; its GEO answer is the country (null: an empty answer), its config's gdprVersion the version (0: none). */
    public static MrgsServer startServer(String country, int gdprVersion) throws Exception {
        File dir = Files.createTempDirectory("mrgs-gdpr").toFile();
        for (File f : MrgsServer.dir().listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        Files.write(new File(dir, "geo.json").toPath(), (country == null ? "" : new JSONObject().put("country", country).toString()).getBytes(StandardCharsets.UTF_8));
        if (gdprVersion != 0) {
            File config = new File(dir, "config.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            json.getJSONObject("response").put("gdprVersion", gdprVersion);
            Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        }
        MrgsServer server = new MrgsServer(dir);
        System.setProperty(MRGSHost.PROPERTY, server.url());
        return server;
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most 15 s. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The dialog fragment showing over the activity with this tag, or null. */
    public static Fragment dialog(Activity activity, String tag) {
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && !f.isRemoving() && f.getView() != null ? f : null;
    }

    static WebView webView(Fragment fragment) {
        return find(fragment.getView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView w = find(((ViewGroup) view).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The HTML that the view shows last. */
    static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The page's text as a person reads it, links in [brackets]. */
    static String text(WebView webView) {
        return html(webView).replaceAll("(?s)<script.*?</script>", "")
                .replaceAll("(?s)<a [^>]*>(.*?)</a>", "[$1]")
                .replaceAll("(?s)<input[^>]*type=\"checkbox\"[^>]*>", "[ ]")
                .replaceAll("(?s)<button[^>]*>(.*?)</button>", "[$1]")
                .replaceAll("(?s)<[^>]+>", " ")
                .replace("&amp;", "&").replace("&#64;", "@")
                .replaceAll("\\s+", " ").trim();
    }

    /** A tap that sends the page to this URL. */
    static void tap(WebView webView, String url) throws Exception {
        System.out.println("[person] taps -> " + url);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
