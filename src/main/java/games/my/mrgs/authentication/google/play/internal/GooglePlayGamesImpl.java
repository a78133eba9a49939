/*
 * Connects the game to Google Play Games Services for sign-in, player info, auth codes, avatars,
 * saved games and event stats. Most public calls first pick an Activity (passed in, or the last
 * one seen) and confirm authentication through the sign-in client, then call Play Games. Results
 * are passed back through callbacks, often reposted to the UI thread. The login state and the last
 * reported player id are kept in `GooglePlayGamesStorage`. This lets offline checks fall back to
 * the last known state, and stops a repeat login event for the same player. Construction
 * initializes the SDK and schedules a delayed auto-login check on the main looper.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;
import games.my.mrgs.authentication.google.play.internal.snapshot.GoogleSnapshotsClient;
import games.my.mrgs.authentication.google.play.internal.snapshot.ShowSavedGamesResult;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class GooglePlayGamesImpl extends MRGSGooglePlayGames {

	private static final String TAG = "MRGSGooglePlayGames";

	private final MRGSGooglePlayGamesParams settings;
	private final GooglePlayGamesStorage storage;

	/**
	 * Player id read from storage once, at construction. `logout` and `sendUserInfoToMRGS` change
	 * storage but not this field, so the auto-login check compares against the id as it was at
	 * startup.
	 */
	@Nullable
	private final String currentUserId;
	private final GoogleSnapshotsClient googlePlayCloud;

	/**
	 * Held weakly so a destroyed Activity can be collected. It starts empty and is refilled only
	 * by `getLastUsedActivity`.
	 */
	private WeakReference<Activity> lastActivity = new WeakReference<>(null);
	// ImageManager holds its listeners only weakly: each avatar's listener is kept here until it fires.
	private final Map<Object, ImageManager.OnImageLoadedListener> avatarListeners = new HashMap<>();
	/**
	 * Set to false by the first private `getCurrentUser` call. Only the first public user request
	 * uses it to force a fresh player lookup.
	 */
	private boolean isFirstLogin = true;

	/**
	 * Only the stored user id is read here. Every Play Games client is created later, per call,
	 * from an Activity.
	 */
	public GooglePlayGamesImpl(Context context, MRGSGooglePlayGamesParams settings) {
		this.settings = settings;
		storage = new GooglePlayGamesStorage(context);
		currentUserId = storage.getUserId();

		googlePlayCloud = new GoogleSnapshotsClient();

		// Must run before any `PlayGames` client is requested, which the auto-login check posted
		// below does.
		PlayGamesSdk.initialize(context);

		MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).initialized();

		// For auto login
		new Handler(Looper.getMainLooper()).postDelayed(this::checkIsUserAutoLogged, 350);
	}

	/**
	 * Queries authentication asynchronously and, if the player is signed in and an Activity
	 * exists, loads the player with a forced refresh. The callback is wrapped in
	 * `LoginCallbackProxy` so it can serve as the user callback that `getCurrentUser` expects.
	 * When no Activity is current yet, or the player is signed out, the check simply ends and is
	 * not retried.
	 */
	private void checkIsUserAutoLogged() {
		isLoggedIn(isLoggedIn -> {
			Activity activity = MRGService.getInstance().getCurrentActivity();
			MRGSLog.d("CheckIsUserAutoLogged: " + isLoggedIn + "; " + activity);
			if (!isLoggedIn || activity == null) {
				return;
			}
			getCurrentUser(activity, true, new LoginCallbackProxy(this, new MRGSLoginCallback() {
				@Override
				public void onSuccess(MRGSCredentials credentials) {
					// Fires the social login event only if the player differs from the one stored
					// at startup. For example, startup id null or "A" with signed-in player "B"
					// fires it, while "B" with "B" does not.
					if (currentUserId == null || !currentUserId.equals(credentials.getUserId())) {
						MRGSSocial.onLogin("google_games");
						MRGSLog.d("CheckIsUserAutoLogged send onLogin().");
					}
				}

				@Override
				public void onError(MRGSError error) {
					MRGSLog.d("The user is logged in, but it was not possible to get information about him");
				}
			}));
		});
	}

	/**
	 * Returns the cached Activity while it is still alive. Otherwise it re-reads the current
	 * Activity from `MRGService` and caches that, which may be null when nothing is attached.
	 */
	@Nullable
	private Activity getLastUsedActivity() {
		Activity activity = lastActivity.get();
		if (activity != null) {
			return activity;
		}

		lastActivity = new WeakReference<>(MRGService.getInstance().getCurrentActivity());
		return lastActivity.get();
	}

	private GamesSignInClient getSignInClient(Activity activity) {
		return PlayGames.getGamesSignInClient(activity);
	}

	@NonNull
	@Override
	public String getSocialId() {
		MRGSLog.function();
		return "google_play_games";
	}

	@Override
	public void login(@NonNull MRGSLoginCallback callback) {
		MRGSLog.function();
		login(Collections.emptyList(), callback);
	}

	/**
	 * Fails right away with `activityNotAttached` when no Activity can be found, before any Play
	 * Games call is made.
	 */
	@Override
	public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
		MRGSLog.function();
		Activity activity = getLastUsedActivity();
		if (activity == null) {
			callback.onError(AuthErrors.activityNotAttached());
			return;
		}
		login(activity, scopes, callback);
	}

	@Override
	public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
		MRGSLog.function();
		login(activity, Collections.emptyList(), callback);
	}

	/**
	 * Checks authentication first, so an already signed-in player gets no sign-in UI. The player
	 * is then loaded with a forced refresh. Otherwise `loginInternal` starts the interactive
	 * sign-in. An exception with an empty message is reported as "Couldn't login.".
	 */
	@Override
	public void login(@NonNull Activity activity, @NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
		MRGSLog.function();
		getSignInClient(activity)
			.isAuthenticated()
			.addOnSuccessListener(isAuthenticatedResult -> {
				if (isAuthenticatedResult.isAuthenticated()) {
					getCurrentUser(activity, true, new LoginCallbackProxy(this, callback));
				} else {
					loginInternal(activity, callback);
				}
			})
			.addOnFailureListener(exception -> {
				String message = exception.getMessage();
				callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
			});
	}

	/**
	 * Runs the interactive sign-in. A completed task whose result is still unauthenticated (for
	 * example, the player dismissed the prompt) becomes `notLoggedIn`, not an API error. Only a
	 * successful sign-in goes on to load the player.
	 */
	private void loginInternal(Activity activity, MRGSLoginCallback callback) {
		getSignInClient(activity).signIn()
			.addOnSuccessListener(signInResult -> {
				if (!signInResult.isAuthenticated()) {
					callback.onError(AuthErrors.notLoggedIn());
					return;
				}
				getCurrentUser(activity, true, new LoginCallbackProxy(this, callback));
			})
			.addOnFailureListener(exception -> {
				String message = exception.getMessage();
				callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
			});
	}

	/**
	 * Merges the user fields and the token fields into one bundle. It then reports the login event
	 * and stores the id only when the player changed, and always pushes the user info.
	 */
	void sendUserInfoToMRGS(MRGSCredentials credentials) {
		Bundle userInfo = AuthUtils.toBundle("google_games", credentials.getUser());
		userInfo.putAll(AuthUtils.toBundle(credentials.getAccessToken()));

		// Compared with the id stored now, so this is true only when the player changed or after
		// logout.
		String storedUserId = storage.getUserId();
		if (storedUserId == null || !storedUserId.equals(credentials.getUserId())) {
			MRGSSocial.onLogin("google_games");
			storage.setUserId(credentials.getUserId());
		}

		// Runs even when the player did not change, so repeat logins still refresh the user info.
		MRGSSocial.setUserInfo(userInfo);
	}

	/**
	 * Play Games has no device-side sign-out, so only the stored id is blanked. The next
	 * `sendUserInfoToMRGS` then sees a different id and reports a new login. `isLoggedIn` may
	 * still return true afterwards.
	 */
	@Override
	public void logout() {
		MRGSLog.function();
		// No way to clear state (logout) from device
		storage.setUserId("");
		MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
	}

	/**
	 * Synchronous check. It returns false with no Activity, and otherwise picks a strategy by
	 * thread, because `Tasks.await` is not allowed on the main thread.
	 */
	@Override
	public boolean isLoggedIn() {
		MRGSLog.function();
		Activity activity = getLastUsedActivity();
		if (activity == null) {
			MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
			return false;
		}

		return ThreadUtils.isMainThread()
			? isLoggedInCache(activity)
			: isLoggedInBlock(activity);
	}

	/**
	 * Adapts the consumer form. The error argument is always null, so a failure shows up only as
	 * false.
	 */
	@Override
	public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
		isLoggedIn(isLoggedIn -> callback.accept(isLoggedIn, null));
	}

	/**
	 * Main-thread path. `getResult` on a task that has not finished throws, so this returns live
	 * state only if Play Games already has an answer. If not, it falls back to the last stored
	 * state.
	 */
	private boolean isLoggedInCache(Activity activity) {
		try {
			AuthenticationResult result = getSignInClient(activity).isAuthenticated().getResult();
			boolean authenticated = result.isAuthenticated();
			// Stores every fresh answer, so later fallbacks reflect the latest known state.
			storage.setLoggedIn(authenticated);
			return authenticated;
		} catch (Exception e) {
			MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + e);
			return storage.getLastLoggedIn();
		}
	}

	/**
	 * Background-thread path. It blocks for at most 350 ms. A timeout, interruption or task
	 * failure falls back to the stored state instead of surfacing an error.
	 */
	private boolean isLoggedInBlock(Activity activity) {
		try {
			AuthenticationResult result = Tasks.await(getSignInClient(activity).isAuthenticated(), 350, TimeUnit.MILLISECONDS);
			storage.setLoggedIn(result.isAuthenticated());
			return result.isAuthenticated();
		} catch (Exception e) {
			MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + e);
			return storage.getLastLoggedIn();
		}
	}

	/**
	 * Asynchronous check used by most other methods. A task failure reports false and leaves the
	 * stored state unchanged, while a success updates it.
	 */
	void isLoggedIn(Consumer<Boolean> callback) {
		Preconditions.checkNotNull(callback, "Callback cannot be null.");

		Activity activity = getLastUsedActivity();
		if (activity == null) {
			MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
			callback.accept(false);
			return;
		}

		getSignInClient(activity).isAuthenticated()
			.addOnSuccessListener(authenticationResult -> {
				storage.setLoggedIn(authenticationResult.isAuthenticated());
				callback.accept(authenticationResult.isAuthenticated());
			})
			.addOnFailureListener(error -> {
				MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + error);
				callback.accept(false);
			});
	}

	@Override
	public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener callback) {
		MRGSLog.function();
		MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
	}

	/**
	 * Resolves the login state first, then the Activity. Both the result and any error are
	 * reposted to the UI thread, whichever thread the player lookup finishes on.
	 */
	@Override
	public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
		MRGSLog.function();
		isLoggedIn(isLoggedIn -> {
			if (!isLoggedIn) {
				callback.onError(AuthErrors.notLoggedIn());
				return;
			}

			Activity activity = getLastUsedActivity();
			if (activity == null) {
				callback.onError(AuthErrors.activityNotAttached());
				return;
			}

			// Passes `isFirstLogin`, so only the first request made through this method since
			// construction forces a refresh, unless a login or the auto-login check has already
			// cleared it.
			getCurrentUser(activity, isFirstLogin, new MRGSAuthentication.UserCallback() {
				@Override
				public void onSuccess(MRGSUser user) {
					MRGSLog.d("MRGSGooglePlayGames#getCurrentUser: " + user);
					ThreadUtils.runOnUiThread(() -> callback.onSuccess(user));
				}

				@Override
				public void onError(MRGSError error) {
					MRGSLog.d("MRGSGooglePlayGames#getCurrentUser: " + error);
					ThreadUtils.runOnUiThread(() -> callback.onError(error));
				}
			});
		});
	}

	/**
	 * Clears `isFirstLogin` before the lookup starts, so even a failed lookup counts as the first
	 * one. A player error with an empty message gets a generic text.
	 */
	private void getCurrentUser(@NonNull Activity activity, boolean forceRefresh, MRGSAuthentication.UserCallback callback) {
		isFirstLogin = false;

		GooglePlayUtils.getCurrentPlayer(
			PlayGames.getPlayersClient(activity),
			forceRefresh,
			(player, error) -> {
				if (error != null) {
					String errorMessage = error.getMessage();
					callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(errorMessage)
						? "Couldn't retrieve current player with unknown reason."
						: errorMessage)
					);
					return;
				}
				callback.onSuccess(GooglePlayUtils.toMRGSUser(player));
			}
		);
	}

	/**
	 * The Activity is checked before the login state and is captured for the later server-access
	 * request.
	 */
	@Override
	public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
		MRGSLog.function();
		Preconditions.checkNotNull(callback, "callback cannot be null.");

		Activity activity = getLastUsedActivity();
		if (activity == null) {
			callback.accept(null, AuthErrors.activityNotAttached());
			return;
		}

		isLoggedIn(isLoggedIn -> {
			if (!isLoggedIn) {
				callback.accept(null, AuthErrors.notLoggedIn());
				return;
			}

			// Asks for a server auth code for the configured client id without forcing a new
			// refresh token. That code is what gets stored as the token's access-token value.
			getSignInClient(activity)
				.requestServerSideAccess(settings.getClientId(), false)
				.addOnSuccessListener(authCode -> {
					MRGSAccessToken accessToken = AuthToken.builder(getSocialId())
						.withAccessToken(authCode)
						.build();
					callback.accept(accessToken, null);
				})
				.addOnFailureListener(e -> {
					String message = e.getMessage();
					callback.accept(null, AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
							? "Couldn't retrieve a server auth code."
							: message)
					);
				});
		});
	}

	@Override
	public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
		getUserAvatar(user, 0, 0, callback);
	}

	/**
	 * Checks both arguments on the calling thread, so a null throws at once, while the image work
	 * is moved to the UI thread.
	 */
	@Override
	public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
		MRGSLog.function();
		Preconditions.checkNotNull(user, "MRGSUser cannot be null");
		Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");

		ThreadUtils.runOnUiThread(() -> loadAvatar(user, callback));
	}

	/**
	 * Checks the app context and avatar URL, reporting each failure through the callback. It then
	 * hands a listener to an `ImageManager` created from the app context.
	 */
	private void loadAvatar(MRGSUser user, MRGSAvatarCallback callback) {
		Context appContext = MRGService.getAppContext();
		if (appContext == null) {
			callback.onError(AuthErrors.apiError("AppContext not set"));
			return;
		}

		final String avatarUrl = user.getAvatarUrl();
		if (MRGSStringUtils.isEmpty(avatarUrl)) {
			callback.onError(AuthErrors.apiError("avatar uri is empty"));
			return;
		}

		// A fresh object is the map key, so two loads of the same URL keep separate listeners and
		// neither removes the other.
		Object request = new Object();
		ImageManager.OnImageLoadedListener listener = (uri, drawable, isUriRequested) -> {
			// Removed first, so the map does not grow whether the load succeeds or fails. A null
			// drawable is reported as an error.
			avatarListeners.remove(request);
			if (drawable == null) {
				callback.onError(AuthErrors.apiError("Couldn't retrieve avatar."));
			} else {
				callback.onSuccess(GooglePlayUtils.toBitmap(drawable));
			}
		};
		avatarListeners.put(request, listener);

		ImageManager
			.create(appContext)
			.loadImage(listener, Uri.parse(avatarUrl));
	}

	/**
	 * Returns a new wrapper on each call, bound to this instance.
	 */
	@NonNull
	@Override
	public MRGSAchievements getAchievements() {
		MRGSLog.function();
		return new GooglePlayGamesAchievements(this);
	}

	@Override
	public MRGSLeaderBoards getLeaderBoards() {
		MRGSLog.function();
		return new GooglePlayGamesLeaderBoards(this);
	}

	/**
	 * The argument checks throw on the calling thread. A not-logged-in result and the cloud result
	 * are both delivered on the UI thread.
	 */
	@Override
	public void showSavedGames(@NonNull Activity activity, @NonNull MRGSGpgShowSavedGamesParams params,
							   @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback) {
		MRGSLog.d("MRGSGooglePlayGames#showSavedGames: " + activity + " params: " + params + " callback: " + callback);
		Preconditions.checkNotNull(activity, "Activity cannot be null");
		Preconditions.checkNotNull(params, "Params cannot be null");
		Preconditions.checkNotNull(callback, "Callback cannot be null");

		isLoggedIn((isLoggedIn, __) -> {
			if (!isLoggedIn) {
				ThreadUtils.runOnUiThread(() -> callback.accept(ShowSavedGamesResult.error(AuthErrors.notLoggedIn())));
				return;
			}

			googlePlayCloud.showSavedGames(activity, params, result -> {
				MRGSLog.d("MRGSGooglePlayGames#showSavedGames result: " + result);
				ThreadUtils.runOnUiThread(() -> callback.accept(result));
			});
		});
	}

	@Override
	public void loadAllSavedGames(Activity activity, BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {
		loadAllSavedGames(activity, false, callback);
	}

	/**
	 * Not logged in yields an empty list along with the `notLoggedIn` error, not a null list.
	 */
	@Override
	public void loadAllSavedGames(Activity activity, boolean forceReload,
								  BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {
		MRGSLog.d("MRGSGooglePlayGames#loadAllSavedGames: " + activity + " forceReload: " + forceReload + " callback: " + callback);
		Preconditions.checkNotNull(activity, "Activity cannot be null");
		Preconditions.checkNotNull(callback, "Callback cannot be null");

		isLoggedIn((isLoggedIn, __) -> {
			if (!isLoggedIn) {
				ThreadUtils.runOnUiThread(() -> callback.accept(Collections.emptyList(), AuthErrors.notLoggedIn()));
				return;
			}

			googlePlayCloud.loadAllSavedGames(activity, forceReload, (metadata, error) -> {
				MRGSLog.d("MRGSGooglePlayGames#loadAllSavedGames result size: " + metadata.size() + " resultError: " + error);
				ThreadUtils.runOnUiThread(() -> callback.accept(metadata, error));
			});
		});
	}

	@Override
	public void loadSavedGame(Activity activity, String fileName, MRGSGpgResolutionPolicy conflictPolicy,
							  BiConsumer<MRGSGpgSnapshot, MRGSError> callback) {
		MRGSLog.d("MRGSGooglePlayGames#loadSavedGame: " + activity + " fileName: " + fileName + " conflictPolicy: " + conflictPolicy + " callback: " + callback);
		Preconditions.checkNotNull(activity, "Activity cannot be null");
		Preconditions.checkNotNull(fileName, "fileName cannot be null");
		Preconditions.checkNotNull(conflictPolicy, "conflictPolicy cannot be null");
		Preconditions.checkNotNull(callback, "Callback cannot be null");

		// A not-logged-in load reports a null snapshot. Otherwise the conflict policy goes
		// unchanged to the snapshots client, which resolves conflicts.
		isLoggedIn((isLoggedIn, __) -> {
			if (!isLoggedIn) {
				ThreadUtils.runOnUiThread(() -> callback.accept(null, AuthErrors.notLoggedIn()));
				return;
			}

			googlePlayCloud.loadSavedGame(activity, fileName, conflictPolicy, (snapshot, error) -> {
				MRGSLog.d("MRGSGooglePlayGames#loadSavedGame result: " + snapshot + " resultError: " + error);
				ThreadUtils.runOnUiThread(() -> callback.accept(snapshot, error));
			});
		});
	}

	@Override
	public void saveGame(Activity activity, @NonNull MRGSGpgSnapshotMetadataChange snapshot,
						 BiConsumer<Boolean, MRGSError> callback) {
		MRGSLog.d("MRGSGooglePlayGames#saveGame: " + activity + " change: " + snapshot + " callback: " + callback);
		Preconditions.checkNotNull(activity, "Activity cannot be null");
		Preconditions.checkNotNull(snapshot, "SnapshotMetadataChange cannot be null");
		Preconditions.checkNotNull(callback, "Callback cannot be null");

		// Not logged in reports false along with the error. Otherwise the success flag and the
		// error come from the snapshots client, reposted to the UI thread.
		isLoggedIn((isLoggedIn, __) -> {
			if (!isLoggedIn) {
				ThreadUtils.runOnUiThread(() -> callback.accept(false, AuthErrors.notLoggedIn()));
				return;
			}

			googlePlayCloud.saveGame(activity, snapshot, (isSuccess, error) -> {
				MRGSLog.d("MRGSGooglePlayGames#saveGame result: " + isSuccess + " resultError: " + error);
				ThreadUtils.runOnUiThread(() -> callback.accept(isSuccess, error));
			});
		});
	}

	/**
	 * No login check is made here. The event is recorded locally, then an upload is requested so
	 * it does not wait for a later batch.
	 */
	@Override
	public void recordGameEvent(@NonNull Activity activity, @NonNull PlayerGameEvent event) {
		GameStatsClient client = PlayGames.getGameStatsClient(activity);
		MRGSLog.d("MRGSGooglePlayGamesTry to send event: " + event.getEventName());
		client.recordEvent(event);
		client.requestEventsUpload();
	}

	/**
	 * Same as the single-event form, but records the whole list in one call before requesting one
	 * upload.
	 */
	@Override
	public void recordGameEvents(@NonNull Activity activity, @NonNull List<PlayerGameEvent> events) {
		GameStatsClient client = PlayGames.getGameStatsClient(activity);
		MRGSLog.d("MRGSGooglePlayGamesTry to send " + events.size() + " player game events");
		client.recordEvents(events);
		client.requestEventsUpload();
	}
}
