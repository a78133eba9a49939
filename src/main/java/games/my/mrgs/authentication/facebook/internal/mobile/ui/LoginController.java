/*
 * Drives an OAuth login in a browser tab and delivers the resulting token, or an error, to a
 * FacebookLogin callback. loginInChromeTabs packs the app id, permissions, browser package and a
 * LoginResultReceiver into a Bundle for CustomTabMainActivity. The constructor reads them back and
 * builds the full authorize URL with a random state. When a loaded URL starts with the callback
 * URL, LoginResponse parses it against that state and the result is sent through the receiver.
 * Dismissing sends an empty result, which the receiver reports as a cancellation.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.data.LoginResponse;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

public class LoginController implements WebViewController {

	private static final String LOGIN_PATH = "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s";
	/**
	 * Only results carrying this code reach the callback in LoginResultReceiver.
	 */
	private static final int LOGIN_RESULT = 1233123;
	private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
	private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
	private static final SecureRandom STATE_RANDOM = new SecureRandom();
	private static final String LOGIN_STATE_KEY = "facebook_login_state";


	public static void loginInChromeTabs(final Activity activity, final String applicationId, final ArrayList<String> permissions, final String browserPackage, final FacebookLogin loginCallback) {
		MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");

		final Intent intent = createChromeTabsLoginIntent(activity, applicationId, permissions, browserPackage, loginCallback);
		activity.startActivity(intent);
	}

	private final WeakReference<WebViewInterface> loginFragmentWeakRef;
	private final String callbackUrl;
	private final String authUrl;
	private final ResultReceiver resultReceiver;
	private final String browserPackage;
	private final String appId;
	private final ArrayList<String> permissions;
	/**
	 * Set once in the constructor, either restored or freshly generated. LoginResponse compares
	 * the redirect's state against it.
	 */
	private String state;

	private static Intent createChromeTabsLoginIntent(final Activity activity, final String applicationId, final ArrayList<String> permissions, final String browserPackage, final FacebookLogin loginCallback) {

		final Bundle params = new Bundle();
		params.putString("facebook_app_id", applicationId);
		params.putStringArrayList("facebook_permissions", permissions);
		params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, new LoginResultReceiver(loginCallback));
		params.putString("DIALOG_TYPE", "LOGIN");
		params.putString("browser_package", browserPackage);

		return CustomTabMainActivity.newIntent(activity, params);
	}

	LoginController(final WebViewInterface webViewInterface, final Bundle params) {
		loginFragmentWeakRef = new WeakReference<>(webViewInterface);

		browserPackage = params.getString("browser_package");
		callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());

		appId = params.getString("facebook_app_id");
		permissions = params.getStringArrayList("facebook_permissions");


		// Locale.US keeps the format stable across device locales. The callback URL is encoded
		// because it is a redirect_uri query value.
		String url = String.format(Locale.US, LOGIN_PATH, appId, Utility.encodeUrl(callbackUrl));
		try {
			// Scope is added only for a non-empty list. For example, ["email","public_profile"]
			// becomes "&scope=email%2Cpublic_profile" after UTF-8 encoding.
			if (permissions != null && permissions.size() > 0) {
				url = url + "&scope=" + URLEncoder.encode(MRGSStringUtils.join(permissions, ","), "UTF-8");
			}
			// The timestamp makes URLs built in different milliseconds differ.
			url = url + "&cbt=" + System.currentTimeMillis();
			// State is 130 bits from SecureRandom written in base 32, at most 26 characters.
			// LoginResponse accepts a token only when the redirect returns this exact value.
			// A state saved before the activity was recreated is reused.
			final String savedState = params.getString(LOGIN_STATE_KEY);
			state = savedState != null ? savedState : new BigInteger(130, STATE_RANDOM).toString(32);
			url = url + "&state=" + state;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		authUrl = FacebookUtils.getDialogUrl() + url;
		resultReceiver = params.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
	}

	@Override
	public String getUrl() {
		return authUrl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final String url) {
		if (url.startsWith(callbackUrl)) {
			// The expected state is passed with the URL, so a redirect whose state does not match
			// produces an error response with no token.
			sendLoginResultToReceiver(new LoginResponse(url, state));
			close();
			return true;
		}

		return false;
	}

	private void close() {
		final WebViewInterface webViewInterface = loginFragmentWeakRef.get();
		if (webViewInterface != null) {
			webViewInterface.dismiss();
		}
	}

	@Override
	public void dismiss() {
		// A null response is how a cancellation is signalled. LoginResultReceiver turns it into
		// AuthErrors.canceled().
		sendLoginResultToReceiver(null);
	}

	@Override
	public void saveStateToBundle(final Bundle outState) {
		// The receiver, dialog type, browser package, app id, permissions and state are written here.
		outState.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
		outState.putString("facebook_app_id", appId);
		outState.putStringArrayList("facebook_permissions", permissions);
		// Without this key, a rebuilt controller would draw a new state and LoginResponse would
		// reject the token in the redirect.
		outState.putString(LOGIN_STATE_KEY, state);
		outState.putString("DIALOG_TYPE", "LOGIN");
		outState.putString("browser_package", browserPackage);
	}

	@Override
	public String getCustomTabPackage() {
		return browserPackage;
	}

	private void sendLoginResultToReceiver(final LoginResponse loginResponse) {
		final Bundle result = new Bundle();
		if (loginResponse != null) {
			result.putParcelable(LOGIN_RESPONSE_KEY, loginResponse);
		}

		// When loginResponse is null an empty bundle is sent, and the receiver reads it as a
		// missing response.
		resultReceiver.send(LOGIN_RESULT, result);
	}

	private static class LoginResultReceiver extends ResultReceiver {

		private final FacebookLogin callback;

		LoginResultReceiver(final FacebookLogin callback) {
			// The main-looper handler runs the callback on the main thread.
			super(new Handler(Looper.getMainLooper()));
			this.callback = callback;
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			if (resultCode == LOGIN_RESULT) {
				final LoginResponse loginResponse = resultData.getParcelable(LOGIN_RESPONSE_KEY);
				if (loginResponse != null) {
					// An error response without an MRGSError, such as one from a state mismatch,
					// falls back to "login empty error".
					if (loginResponse.isError()) {
						callback.onError(loginResponse.getError().orElse(AuthErrors.apiError("login empty error")));
					} else {
						callback.onSuccess(loginResponse.getToken());
					}
				} else {
					callback.onError(AuthErrors.canceled());
				}
			}
		}
	}
}
