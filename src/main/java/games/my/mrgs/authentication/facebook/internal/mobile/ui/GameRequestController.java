/*
 * Runs the app-request dialog in a browser tab and returns the chosen recipients to a
 * GameRequestResultCallback. The static entry packs the title, message, filter flag, friends, app
 * id and a result receiver into a Bundle and starts CustomTabMainActivity. The constructor reads
 * those keys back, getUrl builds the dialog URL, and loaded URLs are watched for the callback
 * redirect. The redirect is parsed into a user list or an error, which goes through the
 * ResultReceiver to the callback on the main thread. saveStateToBundle writes the keys the
 * constructor reads.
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
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameRequestController implements WebViewController {

	private static final String APP_REQUESTS_PATH = "apprequests?app_id=%s&redirect_uri=%s";
	private static final String EXTRA_BROWSE_PACKAGE = "browser_package";
	private static final String FRIENDS_LIST_KEY = "FRIENDS";
	private static final String MESSAGE_KEY = "MESSAGE";
	private static final String NOT_IN_GAME_KEY = "NOT_IN_GAME";
	private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
	private static final String TITLE_KEY = "TITLE";
	/**
	 * This is the result code for every result the controller sends. GameRequestResultReceiver
	 * ignores any other code.
	 */
	private static final int WEB_VIEW_RESULT = 1233123;

	private static final String RESPONSE_KEY = "RESPONSE_KEY";
	private static final String RESPONSE_ERROR = "RESPONSE_ERROR";

	/**
	 * The screen is held weakly so the controller does not keep it alive. close does nothing once
	 * the screen is gone.
	 */
	private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

	private final String callbackUrl;
	private final String requestUrl;
	private final String applicationId;
	private final ResultReceiver resultReceiver;
	private final String browserPackage;

	private final String filters = "app_non_users";
	/**
	 * Holds the recipient ids. The list object is final, but setFriendsList replaces its contents.
	 */
	private final ArrayList<String> to = new ArrayList<>();
	private String title;
	private String message;
	private final boolean notInGame;

	public static void requestWithChromeTabs(final Activity activity, final String applicationId, final String title, final String message, final boolean notInGame, final List<String> friends, final String browserPackage, final MRGSSocial.GameRequestResultCallback callback) {
		MRGSLog.vp("MRGSFacebook requestWithChromeTabs");

		final Intent intent = createGameRequestIntent(activity, applicationId, title, message, notInGame, friends, browserPackage, callback);
		activity.startActivity(intent);
	}

	private static Intent createGameRequestIntent(final Activity activity, final String applicationId, final String title, final String message, final boolean notInGame, final List<String> friends, final String browserPackage, final MRGSSocial.GameRequestResultCallback callback) {
		final Bundle params = new Bundle();
		// A ResultReceiver is Parcelable, so it can travel in the extras. The controller later
		// sends the outcome through it.
		params.putParcelable(RESULT_RECEIVER_KEY, new GameRequestResultReceiver(callback));
		params.putString("DIALOG_TYPE", "REQUEST");
		params.putString("facebook_app_id", applicationId);
		params.putString(TITLE_KEY, title);
		params.putString(MESSAGE_KEY, message);
		params.putBoolean(NOT_IN_GAME_KEY, notInGame);
		params.putString(EXTRA_BROWSE_PACKAGE, browserPackage);
		// Friends are stored only when the list is non-empty. Otherwise the key is absent,
		// setFriendsList receives null, and the list stays empty.
		if (friends != null && !friends.isEmpty()) {
			params.putStringArrayList(FRIENDS_LIST_KEY, new ArrayList<>(friends));
		}

		return CustomTabMainActivity.newIntent(activity, params);
	}

	GameRequestController(final WebViewInterface webViewInterface, final Bundle params) {
		webViewFragmentWeakReference = new WeakReference<>(webViewInterface);
		browserPackage = params.getString(EXTRA_BROWSE_PACKAGE);

		// The callback URL is derived from the app package name. Any loaded URL that starts with
		// it is treated as the dialog's redirect.
		callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());
		MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);

		applicationId = params.getString("facebook_app_id");
		// The callback URL is encoded because it sits inside the redirect_uri query parameter.
		// Locale.US keeps String.format independent of the device locale.
		requestUrl = FacebookUtils.getDialogUrl() + String.format(Locale.US, APP_REQUESTS_PATH,
				applicationId, Utility.encodeUrl(callbackUrl));
		MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);

		resultReceiver = params.getParcelable(RESULT_RECEIVER_KEY);
		notInGame = params.getBoolean(NOT_IN_GAME_KEY);
		// Absent or null texts become empty strings, which getUrl then skips.
		setMessage(params.getString(MESSAGE_KEY, ""));
		setTitle(params.getString(TITLE_KEY, ""));
		setFriendsList(params.getStringArrayList(FRIENDS_LIST_KEY));
	}

	public void setFriendsList(final List<String> friendsList) {
		// Null keeps the current list unchanged. A non-null list, even an empty one, replaces it.
		if (friendsList != null) {
			to.clear();
			to.addAll(friendsList);
		}
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final String url) {
		// Once a redirect is handled the flag stays true, so this returns true for the callback
		// URL and for any later URL as well.
		if (url.startsWith(callbackUrl)) {
			final MRGSPair<ArrayList<String>, MRGSError> response = tryParseResponse(url);
			sendResultToReceiver(response.first, response.second);
			// The flag is set before close so that a later dismiss sends no cancellation on top of
			// this result.
			handledRedirect = true;
			close();
		}
		return handledRedirect;
	}

	@Override
	public String getUrl() {
		final StringBuilder builder = new StringBuilder();
		builder.append(requestUrl);

		// Optional parts are appended only when present. For example, title "Hi" and friends
		// ["1","2"] add "&title=" plus the encoded "Hi", and "&to=" plus the encoded "1,2".
		if (MRGSStringUtils.isNotEmpty(title)) {
			builder.append("&title=");
			builder.append(Utility.encodeUrl(title));
		}

		if (MRGSStringUtils.isNotEmpty(message)) {
			builder.append("&message=");
			builder.append(Utility.encodeUrl(message));
		}

		if (!to.isEmpty()) {
			final String usersList = MRGSStringUtils.join(to, ",");
			builder.append("&to=");
			builder.append(Utility.encodeUrl(usersList));
		}

		// The filter value is a fixed plain token, so it is appended without encoding.
		if (notInGame) {
			builder.append("&filters=");
			builder.append(filters);
		}

		return builder.toString();
	}

	private void close() {
		final WebViewInterface webViewInterface = webViewFragmentWeakReference.get();
		if (webViewInterface != null) {
			webViewInterface.dismiss();
		}
	}

	private boolean handledRedirect;

	@Override
	public void dismiss() {
		// A dismiss that comes before any handled redirect is reported as AuthErrors.canceled().
		if (!handledRedirect) {
			sendResultToReceiver(null, AuthErrors.canceled());
		}
	}

	@Override
	public void saveStateToBundle(final Bundle outState) {
		// These are the same keys the constructor reads, so a controller rebuilt from outState
		// gets back its receiver, app id, texts, filter flag and friends.
		outState.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
		outState.putString("DIALOG_TYPE", "REQUEST");
		outState.putString("facebook_app_id", applicationId);

		outState.putBoolean(NOT_IN_GAME_KEY, notInGame);
		outState.putString(MESSAGE_KEY, message);
		outState.putString(TITLE_KEY, title);
		outState.putString(EXTRA_BROWSE_PACKAGE, browserPackage);
		outState.putStringArrayList(FRIENDS_LIST_KEY, to);
	}

	@Override
	public String getCustomTabPackage() {
		return browserPackage;
	}

	private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(final String url) {
		final Bundle parameters = Utility.parseResponseUri(url);
		// Outcomes are checked in order. A "to" list comes first, then a non-empty error_message
		// (URL-decoded), then a generic "Can not get users list" error.
		final ArrayList<String> users = parameters.getStringArrayList("to");
		if (users != null) {
			return new MRGSPair<>(users, null);
		}

		final String error = parameters.getString("error_message", "");
		if (!MRGSStringUtils.isEmpty(error)) {
			return new MRGSPair<>(null, AuthErrors.apiError(Utility.decodeUrl(error)));
		}

		return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
	}

	private void sendResultToReceiver(final ArrayList<String> users, final MRGSError error) {
		// The bundle may hold an error, a user list, or both. The receiver checks the error first,
		// and when neither is present it calls onSuccess with null.
		final Bundle result = new Bundle();

		if (error != null) {
			result.putParcelable(RESPONSE_ERROR, error);
		}

		if (users != null) {
			result.putStringArrayList(RESPONSE_KEY, users);
		}

		resultReceiver.send(WEB_VIEW_RESULT, result);
	}

	private static class GameRequestResultReceiver extends ResultReceiver {

		private final MRGSSocial.GameRequestResultCallback callback;

		GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
			// The main-looper handler makes onReceiveResult, and so the callback, run on the main
			// thread.
			super(new Handler(Looper.getMainLooper()));
			this.callback = callback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode == WEB_VIEW_RESULT) {
				final MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
				if (error != null) {
					callback.onError(error);
				} else {
					final ArrayList<String> users = resultData.getStringArrayList(RESPONSE_KEY);
					callback.onSuccess(users);
				}
			}
		}
	}
}
