/*
 * Opens a send dialog in a browser tab and reports success or failure to a ShareCallback.
 * shareWithChromeTabs packs the app id and a ShareResultReceiver into a Bundle for
 * CustomTabMainActivity. The constructor reads them back and builds the dialog URL from a redirect
 * URL derived from the app id and a fixed link. A redirect is parsed and sent through the
 * receiver, which calls onError or onSuccess on the main thread. A dismiss always sends a
 * cancellation.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {

	/**
	 * display=popup is fixed. The app id, the encoded redirect URL and the encoded link fill the
	 * three placeholders in that order.
	 */
	private final static String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";
	private static final int WEB_VIEW_RESULT = 1233123;

	private static final String RESPONSE_KEY = "RESPONSE_KEY";
	private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
	private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";

	private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

	private final String callbackUrl;
	private final String requestUrl;
	private final String applicationId;
	private final ResultReceiver resultReceiver;

	public static void shareWithChromeTabs(final Activity activity, final String applicationId, final MRGSSocial.ShareCallback callback) {
		final Intent intent = createShareIntent(activity, applicationId, callback);
		activity.startActivity(intent);
	}

	private static Intent createShareIntent(final Activity activity, final String applicationId, final MRGSSocial.ShareCallback callback) {
		final Bundle params = new Bundle();
		params.putString("facebook_app_id", applicationId);
		params.putParcelable(RESULT_RECEIVER_KEY, new ShareResultReceiver(callback));
		params.putString("DIALOG_TYPE", "SHARE");
		return CustomTabMainActivity.newIntent(activity, params);
	}

	ShareController(final WebViewInterface webViewInterface, final Bundle params) {
		webViewFragmentWeakReference = new WeakReference<>(webViewInterface);
		applicationId = params.getString("facebook_app_id");
		// The callback here is the redirect URL built from the app id. The login and game-request
		// controllers build theirs from the package name instead.
		callbackUrl = FacebookUtils.getRedirectUrl(params.getString("facebook_app_id"));
		requestUrl = FacebookUtils.getDialogUrl() + String.format(Locale.US, SHARE_PATH, params.getString("facebook_app_id"),
				Utility.encodeUrl(callbackUrl), Utility.encodeUrl("https://share-link.example"));

		resultReceiver = params.getParcelable(RESULT_RECEIVER_KEY);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final String url) {
		// Any URL starting with the callback URL ends the dialog. The parsed result is sent, the
		// screen closed, and true is returned so the web view does not load it.
		if (url.startsWith(callbackUrl)) {
			final MRGSPair<ArrayList<String>, MRGSError> response = tryParseResponse(url);
			sendResultToReceiver(response.first, response.second);
			close();
			return true;
		}

		return false;

	}

	@Override
	public String getUrl() {
		return requestUrl;
	}

	private void close() {
		final WebViewInterface webViewInterface = webViewFragmentWeakReference.get();
		if (webViewInterface != null) {
			webViewInterface.dismiss();
		}
	}

	@Override
	public void dismiss() {
		// Sends AuthErrors.canceled() on every call. No flag here records a handled redirect.
		sendResultToReceiver(null, AuthErrors.canceled());
	}

	@Override
	public void saveStateToBundle(final Bundle outState) {
		// Only the three keys the constructor reads are saved, because both URLs are rebuilt from
		// the app id.
		outState.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
		outState.putString("DIALOG_TYPE", "SHARE");
		outState.putString("facebook_app_id", applicationId);
	}

	@Override
	public String getCustomTabPackage() {
		// No browser package is passed in for sharing, so none is returned.
		return null;
	}

	private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(final String url) {
		final Bundle parameters = Utility.parseResponseUri(url);
		// A redirect counts as success only when its parameters hold a "to" string list. Any other
		// redirect becomes the "Can not get users list" error.
		final ArrayList<String> users = parameters.getStringArrayList("to");
		if (users != null) {
			return new MRGSPair<>(users, null);
		}
		return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
	}

	private void sendResultToReceiver(final ArrayList<String> users, final MRGSError error) {
		final Bundle result = new Bundle();

		if (error != null) {
			result.putParcelable(RESPONSE_ERROR, error);
		}

		if (users != null) {
			result.putStringArrayList(RESPONSE_KEY, users);
		}

		// Any error is put in the bundle. ShareResultReceiver reports it, and otherwise calls
		// onSuccess and drops any user list.
		resultReceiver.send(WEB_VIEW_RESULT, result);
	}

	private static class ShareResultReceiver extends ResultReceiver {

		private final MRGSSocial.ShareCallback callback;

		ShareResultReceiver(MRGSSocial.ShareCallback callback) {
			// The main-looper handler runs the callback on the main thread.
			super(new Handler(Looper.getMainLooper()));
			this.callback = callback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Results with any other code are ignored.
			if (resultCode == WEB_VIEW_RESULT) {
				final MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
				if (error != null) {
					callback.onError(error);
				} else {
					callback.onSuccess();
				}
			}
		}
	}
}
