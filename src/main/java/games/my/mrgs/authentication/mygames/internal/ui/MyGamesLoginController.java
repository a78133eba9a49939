/*
 * Builds the OAuth authorize URL from a parameter Bundle made by loginInWebView or
 * loginInChromeTabs, starts MyGamesLoginActivity with that bundle, and then judges each URL the
 * screen reports. The bundle carries a LoginResultReceiver, a Parcelable ResultReceiver, which
 * carries the outcome from the activity back to the game's callback. A redirect is checked first
 * for an error and then against the random state value. onReceiveResult then reports an error or a
 * cancel, or hands the code to RefreshTokenRequest.forCode. The finished flag lets only the first
 * send through.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.utils.MRGSStringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the MyGames OAuth login page in {@link MyGamesLoginActivity}, in its web view or in a
 * Custom Tab, and takes the redirect that carries the login's code. The code is then exchanged for
 * the token, which goes to the callback with no user.
 */
public final class MyGamesLoginController implements WebViewController {

    /**
     * Passed with every send; onReceiveResult never reads it, so the Bundle alone carries the
     * outcome.
     */
    private static final int LOGIN_RESULT = 4301;
    private static final String KEY_RECEIVER = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_HIDE_BRAND = "hide_brand";
    private static final String KEY_SHOW_AUTH_BUTTON = "show_auth_button";
    private static final String KEY_EXCLUDE = "signup_exclude";
    private static final String KEY_BROWSER = "browser_package";
    private static final String KEY_STATE = "state";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERROR = "error";
    /**
     * One generator is shared by every login for its state values.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    public static void loginInWebView(Activity activity, String appId, String clientId, String locale,
                                      boolean hideBrand, boolean isDev, String showAuthButton,
                                      List<String> excludeList, MRGSLoginCallback callback) {
        // params throws IllegalStateException before any screen starts when the calling activity
        // is finishing or destroyed.
        Bundle params = params(activity, appId, clientId, locale, isDev, showAuthButton, excludeList, callback);
        params.putBoolean(KEY_HIDE_BRAND, hideBrand);
        activity.startActivity(MyGamesLoginActivity.newIntent(activity, params));
    }

    public static void loginInChromeTabs(Activity activity, String appId, String clientId, String locale,
                                         boolean isDev, String showAuthButton, List<String> excludeList,
                                         String browserPackage, MRGSLoginCallback callback) {
        Bundle params = params(activity, appId, clientId, locale, isDev, showAuthButton, excludeList, callback);
        // A non-null package here makes the activity use a Custom Tab; null keeps the WebView
        // mode, as in loginInWebView, which never sets this key.
        params.putString(KEY_BROWSER, browserPackage);
        activity.startActivity(MyGamesLoginActivity.newIntent(activity, params));
    }

    private static Bundle params(Activity activity, String appId, String clientId, String locale, boolean isDev,
                                 String showAuthButton, List<String> excludeList, MRGSLoginCallback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            throw new IllegalStateException("activity is finishing");
        }
        Bundle params = new Bundle();
        params.putString(KEY_CLIENT_ID, clientId);
        params.putString(KEY_LOCALE, locale);
        params.putString(KEY_SHOW_AUTH_BUTTON, showAuthButton);
        // The list is copied, so later changes by the caller do not reach the bundle; a null
        // excludeList throws NullPointerException here.
        params.putStringArrayList(KEY_EXCLUDE, new ArrayList<>(excludeList));
        // 130 random bits written in base 32 give at most 26 characters. The value goes out as the
        // state parameter and must come back unchanged in the redirect.
        params.putString(KEY_STATE, new BigInteger(130, STATE_RANDOM).toString(32));
        // The receiver travels inside the bundle through the intent and through saved state, so
        // the activity reaches the callback without any shared field.
        params.putParcelable(KEY_RECEIVER, new LoginResultReceiver(appId, isDev, callback));
        return params;
    }

    /** The address of the sign-in service's OAuth pages, as MyGamesImpl gives it from the settings. */
    static String authUrl() {
        // The string is used unchanged as the base of the login page's URL, and onReceiveResult
        // passes only its host part to the token request.
        return System.getProperty("zbs.mygames.auth.url", ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost());
    }

    /** Where the login page sends the code; a Custom Tab hands it to the login screen. */
    static String redirectUri() {
        return MRGService.getAppContext().getPackageName() + ".mygames://oauth";
    }

    private final WebViewInterface host;
    private final Bundle params;
    private final ResultReceiver receiver;
    private final String url;
    /**
     * Set by the first send and never cleared.
     */
    private boolean finished;

    MyGamesLoginController(WebViewInterface host, Bundle params) {
        this.host = host;
        this.params = params;
        // The receiver is read back from the same bundle that saveStateToBundle stores, so it
        // survives recreation.
        this.receiver = params.getParcelable(KEY_RECEIVER);

        // appendQueryParameter percent-encodes each value; for example, excludes [a, b] are joined
        // into "a,b" and sent as signup_exclude=a%2Cb.
        Uri.Builder builder = Uri.parse(authUrl()).buildUpon()
                .appendQueryParameter("client_id", params.getString(KEY_CLIENT_ID))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", redirectUri())
                .appendQueryParameter("state", params.getString(KEY_STATE));
        if (params.getString(KEY_LOCALE) != null) {
            builder.appendQueryParameter("lang", params.getString(KEY_LOCALE));
        }
        if (params.getBoolean(KEY_HIDE_BRAND)) {
            builder.appendQueryParameter("hide_brand", "1");
        }
        // An empty value counts as absent here, whereas the locale is added whenever it is
        // non-null.
        if (!MRGSStringUtils.isEmpty(params.getString(KEY_SHOW_AUTH_BUTTON))) {
            builder.appendQueryParameter("show_auth_button", params.getString(KEY_SHOW_AUTH_BUTTON));
        }
        ArrayList<String> exclude = params.getStringArrayList(KEY_EXCLUDE);
        if (exclude != null && !exclude.isEmpty()) {
            builder.appendQueryParameter("signup_exclude", MRGSStringUtils.join(exclude, ","));
        }
        url = builder.build().toString();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Returning false lets the WebView load every other page itself.
        if (!url.startsWith(redirectUri())) {
            return false;
        }
        Bundle response = Utility.parseResponseUri(url);
        Bundle result = new Bundle();
        // A provider error is reported first. Otherwise a state that differs from the generated
        // one, including a missing state, becomes "state mismatch" and any code is dropped.
        if (response.getString(KEY_ERROR) != null) {
            result.putString(KEY_ERROR, response.getString(KEY_ERROR));
        } else if (!params.getString(KEY_STATE).equals(response.getString(KEY_STATE))) {
            result.putString(KEY_ERROR, "state mismatch");
        } else {
            // The code may still be null or empty here; onReceiveResult treats that as a cancel.
            result.putString(KEY_CODE, response.getString(KEY_CODE));
        }
        send(result);
        // The host is closed only after the result has been sent.
        host.dismiss();
        return true;
    }

    @Override
    public void dismiss() {
        // No code: the receiver reports a cancel.
        send(new Bundle());
    }

    private void send(Bundle result) {
        // Only the first result goes out. After a redirect, for example, the dismiss from
        // onBackPressed or onResume finds finished true and sends nothing.
        if (!finished) {
            finished = true;
            receiver.send(LOGIN_RESULT, result);
        }
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        // The whole params bundle, receiver and state included, is copied, so onCreate can rebuild
        // an equal controller and keep the same expected state.
        outState.putAll(params);
    }

    @Override
    public String getCustomTabPackage() {
        return params.getString(KEY_BROWSER);
    }

    private static class LoginResultReceiver extends ResultReceiver {
        private final String appId;
        private final boolean isDev;
        private final MRGSLoginCallback callback;

        LoginResultReceiver(String appId, boolean isDev, MRGSLoginCallback callback) {
            // Posting through a main-looper Handler makes onReceiveResult run on the main thread,
            // whichever thread calls send.
            super(new Handler(Looper.getMainLooper()));
            this.appId = appId;
            this.isDev = isDev;
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String code = resultData.getString(KEY_CODE);
            String error = resultData.getString(KEY_ERROR);
            // access_denied from the login page maps to a cancel; any other error text becomes an
            // API error.
            if (error != null) {
                MRGSLog.vp("MRGSMyGames login page error: " + error);
                callback.onError("access_denied".equals(error) ? AuthErrors.canceled() : AuthErrors.apiError(error));
            } else if (MRGSStringUtils.isEmpty(code)) {
                callback.onError(AuthErrors.canceled());
            } else {
                // The exchange reuses the same redirect URI and the host of authUrl(); the
                // callback is then called from RefreshTokenRequest's background work.
                RefreshTokenRequest.forCode(appId, code, redirectUri(), Uri.parse(authUrl()).getHost(), isDev).getToken(callback);
            }
        }
    }
}
