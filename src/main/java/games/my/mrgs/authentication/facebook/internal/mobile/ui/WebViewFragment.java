/*
 * Shows a web page in a dialog fragment and lets a controller, chosen from the fragment's
 * arguments, decide how navigation is handled. In onAttach, createController reads the dialog type
 * and builds a login, share or game-request controller. onCreateView then inflates the layout,
 * configures the WebView and loads the controller's URL. Each URL the page tries to open is passed
 * to the controller's shouldOverrideUrlLoading. The back button dismisses the controller and then
 * the dialog, and any dismissal finishes the host activity.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.R;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

public class WebViewFragment extends DialogFragment implements WebViewInterface {
    public static final String DIALOGPATH = "dialog/";
    public static final String GRAPH_VERSION = "v6.0";
    public static final String WEB_DIALOG_BASE_URL = "https://m.facebook.com/dialog/";
    public static final String SHARE_REQUEST_DIALOG = "SHARE";
    public static final String GAME_REQUEST_DIALOG = "REQUEST";
    public static final String LOGIN_DIALOG = "LOGIN";


    public static final String URL_SCHEME = "https";
    public static final String AUTHORITY = "m.facebook.com";
    /**
     * Argument key that createController reads; its value is compared against LOGIN_DIALOG and
     * SHARE_REQUEST_DIALOG.
     */
    public static final String DIALOG_TYPE_KEY = "DIALOG_TYPE";

    /**
     * Set in onAttach and used later by view creation, the back button and the web client, so it
     * is null before attach.
     */
    private WebViewController webViewController;
    private WebView webView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Builds the controller while attached, so it exists before onCreateView and
        // onCreateDialog use it.
        webViewController = createController(this, getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);
        webView = view.findViewById(R.id.webview);
        // Runs before loadUrl so the first load already uses the custom clients, JavaScript and
        // DOM storage.
        setupWebView();
        webView.loadUrl(webViewController.getUrl());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // The controller is told first, then the dialog is dismissed, which in turn
                // finishes the activity through onDismiss.
                webViewController.dismiss();
                dismiss();
            }
        };
    }

    /**
     * The arguments must be present, since getString is called on them directly. Any type other
     * than LOGIN or SHARE, including a missing key that yields null, falls through to the
     * game-request controller, so "REQUEST" and an absent key give the same result.
     */
    static WebViewController createController(@NonNull WebViewInterface host, @NonNull Bundle args) {
        String type = args.getString(DIALOG_TYPE_KEY);
        if (LOGIN_DIALOG.equals(type)) {
            return new LoginController(host, args);
        } else if (SHARE_REQUEST_DIALOG.equals(type)) {
             return new ShareController(host, args);
        } else {
            return new GameRequestController(host, args);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host activity shows nothing but this dialog.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void setupWebView() {
        // This setter is static and acts on the app-wide cookie manager, not only on this WebView.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // The per-WebView third-party cookie setting exists only from API 21, so older devices
        // skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        // setSafeBrowsingEnabled exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; returning false lets it load,
            // so the controller decides which redirects are caught.
            return webViewController.shouldOverrideUrlLoading(url);
        }
    }

    /**
     * Static because it needs no fragment state; it only logs page console output.
     */
    private static class LoginWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("MRGSFacebookLogin Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            // Returns the default result, so logging leaves console handling unchanged.
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
