/*
 * Hosts the MyGames login in one of two modes, chosen by whether the controller has a Custom Tab
 * package. In the first mode an in-app WebView routes every navigation through the controller. In
 * the second an external browser tab is opened, and its redirect comes back as a new intent. The
 * controller is rebuilt in onCreate from the launch bundle or the saved state, and tabOpened,
 * which survives recreation, tells onResume whether to open the tab or to treat the return as a
 * close.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * The MyGames login screen: shows the login page in a web view, or opens it in a Custom Tab and
 * takes the redirect back, and passes the redirects to {@link MyGamesLoginController}. Back
 * cancels the login.
 */
public class MyGamesLoginActivity extends Activity implements WebViewInterface {

    private static final String EXTRA_PARAMS = "my.games.auth.login";
    private static final String STATE_TAB_OPENED = "tab_opened";

    private MyGamesLoginController controller;
    private boolean tabOpened;

    static Intent newIntent(Context context, Bundle params) {
        return new Intent(context, MyGamesLoginActivity.class).putExtra(EXTRA_PARAMS, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins, because onSaveInstanceState stored the controller's full params there
        // along with tabOpened, so a recreated screen continues the same login with the same state
        // value.
        Bundle params = savedInstanceState != null ? savedInstanceState : getIntent().getBundleExtra(EXTRA_PARAMS);
        // Without the params bundle there is nothing to run, so the screen closes without
        // reporting to any callback.
        if (params == null) {
            finish();
            return;
        }
        controller = new MyGamesLoginController(this, params);
        // False on the first launch, since the launch bundle never contains this key.
        tabOpened = params.getBoolean(STATE_TAB_OPENED);

        // With no browser package the login runs in the WebView; otherwise nothing is shown here,
        // and the tab is opened in onResume.
        if (controller.getCustomTabPackage() == null) {
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                // Both overloads are kept because newer Android versions call the
                // WebResourceRequest form and older ones call the String form. Each returns true
                // only for the redirect, which stops the WebView from loading it.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return controller.shouldOverrideUrlLoading(request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return controller.shouldOverrideUrlLoading(url);
                }
            });
            setContentView(webView);
            webView.loadUrl(controller.getUrl());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller == null || controller.getCustomTabPackage() == null) {
            return;
        }
        // The first resume opens the tab. The flag is set before startActivity so that the resume
        // after the user returns takes the other branch.
        if (!tabOpened) {
            tabOpened = true;
            Intent tab = new Intent(Intent.ACTION_VIEW, Uri.parse(controller.getUrl()))
                    .setPackage(controller.getCustomTabPackage());
            startActivity(tab);
        } else {
            // Back from the tab without the redirect: the user closed it.
            controller.dismiss();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tab's redirect arrives here as the intent's data, and the controller sends the
        // result and finishes the screen. The onResume that follows finds tabOpened true and calls
        // controller.dismiss, which sends nothing because the result is already out.
        if (intent.getData() != null && controller != null) {
            controller.shouldOverrideUrlLoading(intent.getData().toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when onCreate closed the screen early without a controller.
        if (controller != null) {
            controller.saveStateToBundle(outState);
            outState.putBoolean(STATE_TAB_OPENED, tabOpened);
        }
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // The cancel is reported before super closes the activity.
            controller.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    public void dismiss() {
        // Called by the controller after a redirect; the check avoids a second finish when the
        // screen is already closing.
        if (!isFinishing()) {
            finish();
        }
    }
}
