/*
 * Implements Google Play Games sign-in and player lookup on top of the Google Sign-In client.
 * login builds a sign-in client from the settings and scopes, caches it, and tries a silent
 * sign-in. If that fails it falls back to an interactive sign-in intent, whose result arrives
 * through LoginResultReceiver. Both paths report to OnLoginCallbackProxy, which stores the account
 * and fetches the current user through an interceptor that packs auth info and user into
 * Credentials for the caller. The account, auth info and client are shared mutable state:
 * setSignInAccount must run before anything reads authInfo, and isLoggedIn refreshes both from the
 * last signed-in account.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.OnResultCallback;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public final class GoogleGamesImpl extends MRGSGoogleGames {
    public static final String GOOGLE_PLAY_GAMES_PACKAGE = "com.google.android.play.games";
    /**
     * Built lazily by getSignInClient and reused until resetClient or a completed logout empties
     * it, so changed scopes only take effect after a reset.
     */
    private Optional<GoogleSignInClient> client = Optional.empty();
    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    /**
     * Filled only by setSignInAccount; sendUserInfoToMRGS and OnLoginCallbackProxy call get() on
     * it, so they depend on that having run first.
     */
    private Optional<MRGSAuthInfo> authInfo = Optional.empty();
    /**
     * Scope strings requested on the next client build; login with a different list replaces it.
     */
    private List<String> scopes = Collections.emptyList();
    private final MRGSExternalSDKParams.GooglePlayGamesParams settings;
    /**
     * Weak so a finished activity can be garbage-collected; getLastUsedActivity refills it when it
     * is empty.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    public GoogleGamesImpl(final MRGSExternalSDKParams.GooglePlayGamesParams settings) {
        this.settings = settings;
        // Marks Google Games as initialized in the integration diagnostics as soon as an instance
        // exists.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).googleGamesInitialized();
    }

    /**
     * Convert drawable to Bitmap.
     * @param drawable for conversion to Bitmap
     * @return bitmap from drawable.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that already holds a bitmap is returned directly; any other drawable is
        // rendered into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // Drawables without an intrinsic size report zero or less (a plain color drawable gives
        // -1), and createBitmap rejects non-positive sizes, so a 1x1 bitmap is used instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, otherwise draw would use whatever bounds the drawable
        // already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private Activity getLastUsedActivity() {
        // Returns the cached activity while it is still alive; otherwise asks MRGService for the
        // current one and caches that, which may be null.
        final Activity lastStoredActivity = lastActivity.get();
        if (lastStoredActivity != null) {
            return lastStoredActivity;
        }
        lastActivity = new WeakReference<>(MRGService.getInstance().getCurrentActivity());
        return lastActivity.get();
    }

    private Scope[] getScopes() {
        // Converts each scope string to a Scope in list order; an empty list gives an empty array.
        final Scope[] scopes = new Scope[this.scopes.size()];
        for (int i = 0; i < this.scopes.size(); i++) {
            scopes[i] = new Scope(this.scopes.get(i));
        }
        return scopes;
    }

    private Optional<GoogleSignInClient> getSignInClient() {
        if (client.isPresent()) {
            return client;
        }
        final Activity activity = getLastUsedActivity();
        if (activity != null) {
            // SIGN_IN mode uses the plain sign-in defaults; any other mode uses the games sign-in
            // defaults.
            final GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                    isOnlySignIn() ? GoogleSignInOptions.DEFAULT_SIGN_IN :
                    GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
            );
            builder.requestId();
            // The TOKEN login type asks for an ID token and any other type for a server auth code,
            // both for the configured client ID; setSignInAccount later reads the matching field
            // of the account.
            if(settings.getLoginType() == MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN){
                MRGSLog.vp("MRGSGoogleGames getSignInClient for token");
                builder.requestIdToken(settings.getClientId());
            } else {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for serverAuthCode");
                builder.requestServerAuthCode(settings.getClientId());
            }
            // requestScopes takes one Scope plus varargs, so the first scope is passed alone and
            // again inside the full array; the size check keeps index 0 from failing on an empty
            // list.
            if (scopes.size() > 0) {
                builder.requestScopes(getScopes()[0], getScopes());
            }
            // Cached only when an activity exists; without one the empty Optional is returned and
            // the next call tries again.
            client = Optional.of(GoogleSignIn.getClient(activity, builder.build()));
        } else {
            MRGSLog.error("MRGSGoogleGames getSignInClient no activity attached!!!");
        }
        return client;
    }

    /**
     * Interactive fallback: launches the sign-in intent through ResultReceiverActivity, and its
     * outcome reaches the proxy via LoginResultReceiver.
     */
    private void internalLogin(final OnLoginCallbackProxy proxy) {
        final Optional<GoogleSignInClient> signInClientOptional = getSignInClient();
        final Activity activity = getLastUsedActivity();
        if (signInClientOptional.isPresent() && activity != null) {
            final Intent signInIntent = signInClientOptional.get().getSignInIntent();
            ResultReceiverActivity.startIntentForResult(
                    activity,
                    signInIntent,
                    new LoginResultReceiver(proxy)
            );
        } else {
            MRGSThreadUtil.invokeInUiThread(() -> proxy.onFailure(
                    AuthErrors.apiError("MRGSGoogleGames internalLogin no activity attached or client not connected")));
        }
    }

    private boolean isOnlySignIn() {
        return settings.getSignInOptions() == MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN;
    }

    /**
     * Runs on the UI thread via getUserAvatar; it reports an error without loading when there is
     * no app context or the user has no avatar URL.
     */
    private void loadAvatar(final MRGSUser user, final MRGSAvatarCallback callback) {
        final Context context = MRGService.getAppContext();
        if (context == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }
        final String uri = user.getAvatarUrl();
        if (MRGSStringUtils.isEmpty(uri)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }
        // ImageManager reports the loaded drawable, or null when loading failed; either outcome is
        // posted back to the UI thread before the callback runs.
        final ImageManager.OnImageLoadedListener listener =
                (u, d, b) -> MRGSThreadUtil.invokeInUiThread(() -> {
                    if (d == null) {
                        callback.onError(AuthErrors.apiError("avatar image not loaded"));
                    } else {
                        callback.onSuccess(this.drawableToBitmap(d));
                    }
                });
        ImageManager.create(context).loadImage(listener, Uri.parse(uri));
    }

    /**
     * Clears the cached client and account so the next getSignInClient builds a client with the
     * current scopes.
     */
    private void resetClient() {
        client = Optional.empty();
        signInAccount = Optional.empty();
    }

    private void sendUserInfoToMRGS(final MRGSUser user) {
        // Merges the user bundle tagged google_games with the auth info bundle; authInfo.get()
        // requires setSignInAccount to have run.
        final Bundle info = UserUtils.toBundle(user, "google_games");
        info.putAll(authInfo.get().toBundle());
        MRGSSocial.setUserInfo(info);
    }

    /**
     * Every account change also rebuilds authInfo, taking the ID token for TOKEN login and the
     * server auth code otherwise, matching what getSignInClient requested.
     */
    private void setSignInAccount(final GoogleSignInAccount account) {
        this.signInAccount = Optional.of(account);
        authInfo = Optional.of(new MRGSAuthInfo(getSocialId(),
            (settings.getLoginType() == MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN) ? account.getIdToken() : account.getServerAuthCode(),
            "", 0L));
    }

    /* MRGSGoogleGames */
    @Override
    public void getAccessToken(final BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        // Delegates to the callback form of getAuthInfo and converts whatever auth info it yields,
        // passing the error through unchanged.
        getAuthInfo((authInfo, error) -> consumer.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // Receives the Optional held at this moment; later sign-ins assign a new Optional to the
        // field rather than changing this one.
        return new GoogleGamesAchievements(signInAccount);
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Falls back to isLoggedIn, which on success stores the last signed-in account and so
        // fills authInfo, making the following get() valid.
        if (authInfo.isPresent()) {
            return authInfo.get();
        }

        if(this.isLoggedIn()) {
            return authInfo.get();
        }

        MRGSLog.error("Google games user not logged in but getAuthInfoCalled");
        return null;
    }

    @Override
    public void getAuthInfo(final BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        // isLoggedIn runs first and refreshes authInfo from the last signed-in account, so an
        // account signed in earlier still yields auth info.
        if (!isLoggedIn() || !authInfo.isPresent()) {
            consumer.accept(null, AuthErrors.notLoggedIn());
        } else {
            consumer.accept(authInfo.get(), null);
        }
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // signInAccount.get() is valid because isLoggedIn just set it; in plain sign-in mode the
        // games API is not requested, so the user is built from the account ID alone and nothing
        // is sent to MRGS here.
        if (isOnlySignIn()) {
            callback.onSuccess(AuthUser
                .builder(signInAccount.get().getId(), getSocialId())
                .build());
            return;
        }

        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("Activity is not attached."));
            return;
        }

        // Fetches the player through the games API using the stored account; on success the
        // converted user is sent to MRGS before the callback runs.
        Games.getPlayersClient(activity, signInAccount.get()).getCurrentPlayer().addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                final Player player = task.getResult();
                if (player != null) {
                    MRGSLog.vp("Player stats loaded");
                    final MRGSUser user = Utils.toMRGSUser(player);
                    sendUserInfoToMRGS(user);
                    callback.onSuccess(user);
                } else {
                    callback.onError(AuthErrors.apiError("Player is null."));
                }
            } else {
                // The status code is only logged: an ApiException supplies its own code, and other
                // exceptions keep this default. The caller always receives the same generic error.
                int status = 10;
                Exception e = task.getException();
                if (e instanceof ApiException) {
                    status = ((ApiException) e).getStatusCode();
                }
                MRGSLog.error("Failed to fetch Stats Data status: " + status + ": " + task.getException());
                callback.onError(AuthErrors.apiError("Error getting current user"));
            }
        });
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GoogleGamesLeaderBoards(this, signInAccount);
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        // Same string as the literal tag used by sendUserInfoToMRGS and MRGSSocial.onLogin.
        return "google_games";
    }

    @Override
    public void getUserAvatar(final MRGSUser user, int width, int height, final MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(user, "MRGSAvatarCallback cannot be null");
        // Loading is started on the UI thread, where loadAvatar also delivers its result.
        MRGSThreadUtil.invokeInUiThread(() -> loadAvatar(user, callback));
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        // Both short overloads funnel into the four-argument form; this one requests a size of 0
        // by 0.
        this.getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int width, int height) {
        this.getUserAvatar(user, width, height, callback);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        // Reads the last signed-in account from Google Sign-In instead of trusting cached state;
        // without an activity it reports false even if an account was stored.
        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.vp("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return false;
        }
        // A found account replaces signInAccount and authInfo, which getAuthInfo and
        // getCurrentUser rely on.
        setSignInAccount(account);
        return true;
    }

    @Override
    public void login(final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Reuses the cached client or builds one; both the client and an activity are needed
        // before silent sign-in.
        client = getSignInClient();
        final Activity activity = getLastUsedActivity();

        final OnLoginCallbackProxy proxy = new OnLoginCallbackProxy(this, callback);

        if (client.isPresent() && activity != null) {
            // task.getResult throws when silent sign-in failed; both that case and a null account
            // fall back to the interactive sign-in intent.
            client.get().silentSignIn().addOnCompleteListener(activity, task -> {
                try {
                    GoogleSignInAccount account = task.getResult();
                    if( account != null) {
                        setSignInAccount(account);
                        // Reported to MRGSSocial before the proxy goes on to fetch the user.
                        MRGSSocial.onLogin("google_games");
                        proxy.onSuccess(account);
                    } else {
                        internalLogin(proxy);
                    }
                } catch (Exception e) {
                    MRGSLog.error("signInResult:failed " + e.getMessage());
                    internalLogin(proxy);
                }
            });
        } else {
            // Without a client or an activity the error goes straight to the callback, not through
            // the proxy.
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - no client."));
        }
    }

    @Override
    public void login(final List<String> scopes, final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Lists are compared by content; for example, switching from no scopes to one drops the
        // cached client and account so the new scope is requested.
        if (!this.scopes.equals(scopes)) {
            resetClient();
            this.scopes = scopes;
        }
        this.login(callback);
    }

    @Override
    public void loginWithScopes(final List<String> scopes, final MRGSLoginCallback callback) {
        MRGSLog.function();
        this.login(scopes, callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // isLoggedIn also loads the account; sign-out is asynchronous and only its completion
        // clears the client and auth info, so the next login builds a fresh client.
        if (isLoggedIn()) {
            final Activity activity = getLastUsedActivity();
            getSignInClient().ifPresent(client -> client.signOut().addOnCompleteListener(activity, task -> {
                this.client = Optional.empty();
                this.authInfo = Optional.empty();
            }));
        }
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Only logs; no callback is kept, so external sign-outs are not reported.
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutCallback not supported.");
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    /**
     * Receives the interactive sign-in result; its handler on the main looper makes
     * onReceiveResult run on the main thread.
     */
    private final class LoginResultReceiver extends ResultReceiver {
        private final OnLoginCallbackProxy callback;

        LoginResultReceiver(final OnLoginCallbackProxy callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(resultData.getParcelable("ACTIVITY_RESULT"));
                if (task.isComplete()) {
                    try {
                        // getResult(ApiException.class) rethrows a sign-in failure as
                        // ApiException, which is turned here into an error carrying its message.
                        final GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account  != null) {
                            setSignInAccount(account);
                            callback.onSuccess(account);
                        } else {
                            callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth returns unknown error"));
                        }
                    } catch (ApiException e) {
                        callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth api exception; " + e.getMessage()));
                    }
                }
            } else {
                // Any result code other than RESULT_OK, including a cancelled sign-in, is reported
                // as this error.
                callback.onFailure(AuthErrors.apiError("MRGSGoogleGames developer error"));
            }
        }
    }

    /**
     * Joins both login paths: failures go to the caller on the UI thread, and success loads the
     * current user before the caller hears of it.
     */
    private class OnLoginCallbackProxy implements OnResultCallback<GoogleSignInAccount, MRGSError> {
        private final MRGSLoginCallback callback;
        private final MRGSGoogleGames googleGames;

        OnLoginCallbackProxy(final MRGSGoogleGames googleGames,
                             final MRGSLoginCallback callback) {
            this.googleGames = googleGames;
            this.callback = callback;
        }

        @Override
        public void onFailure(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(final GoogleSignInAccount account) {
            // Storing the account again guarantees authInfo is present for the get() below,
            // whichever path called this.
            GoogleGamesImpl.this.setSignInAccount(account);
            final MRGSUserInfoCallbackInterceptor interceptor = new MRGSUserInfoCallbackInterceptor(
                    callback, GoogleGamesImpl.this.authInfo.get());
            googleGames.getCurrentUser(interceptor);
        }
    }

    /**
     * Turns the user lookup into the login result: on success it packs the social ID, the auth
     * info captured at login, the user ID and the user into Credentials.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(final MRGSLoginCallback callback, final MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            final Credentials credentials = new Credentials(GoogleGamesImpl.this.getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            // Sent here as well because getCurrentUser skips this step in plain sign-in mode.
            GoogleGamesImpl.this.sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }
    }
}
