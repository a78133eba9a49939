package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * The screen of the Facebook dialogs (login, share, game request): opens the dialog's page in a
 * Custom Tab when its controller names a browser, and takes the redirect back to the app
 * ("fbconnect://cct.PACKAGE"); otherwise shows it in a {@link WebViewFragment}. Back from the tab
 * without the redirect cancels.
 */
public class CustomTabMainActivity extends Activity implements WebViewInterface {

    private static final String EXTRA_PARAMS = "facebook.dialog.params";
    private static final String STATE_TAB_OPENED = "tab_opened";

    private WebViewController controller;
    private boolean tabOpened;

    public static Intent newIntent(Activity activity, Bundle params) {
        return new Intent(activity, CustomTabMainActivity.class).putExtra(EXTRA_PARAMS, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = savedInstanceState != null ? savedInstanceState : getIntent().getBundleExtra(EXTRA_PARAMS);
        if (params == null) {
            finish();
            return;
        }
        controller = WebViewFragment.createController(this, params);
        tabOpened = params.getBoolean(STATE_TAB_OPENED);
        if (controller.getCustomTabPackage() == null && savedInstanceState == null) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(params);
            fragment.show(getFragmentManager(), "WEB_VIEW");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller == null || controller.getCustomTabPackage() == null || isFinishing()) {
            return;
        }
        if (!tabOpened) {
            tabOpened = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(controller.getUrl()))
                    .setPackage(controller.getCustomTabPackage()));
        } else {
            // Back from the tab without the redirect: the user closed it.
            controller.dismiss();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null && controller != null) {
            controller.shouldOverrideUrlLoading(intent.getData().toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (controller != null) {
            controller.saveStateToBundle(outState);
            outState.putBoolean(STATE_TAB_OPENED, tabOpened);
        }
    }

    @Override
    public void dismiss() {
        if (!isFinishing()) {
            finish();
        }
    }
}
