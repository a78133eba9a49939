/*
 * Part of the device stand-in: the web view's engine, which Robolectric's WebView lacks (it loads
 * nothing). load(view) fetches the URL that the view was last told to load, gives the view's
 * client its page-loaded (or error) callbacks, and runs the page's calls of the view's JavaScript
 * interfaces written as Name.method('text').
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebEngine {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\('([^']*)'\\)");

    public static String load(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            System.out.println("[web] " + url + " -> " + c.getResponseCode());
            shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "HTTP " + c.getResponseCode(), url);
            return null;
        }
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("[web] loaded " + url + " (" + page.length() + " chars)");
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Matcher m = CALL.matcher(page);
        while (m.find()) {
            Object target = shadowOf(view).getJavascriptInterface(m.group(1));
            if (target != null) {
                target.getClass().getMethod(m.group(2), String.class).invoke(target, m.group(3));
            }
        }
        return page;
    }
}
