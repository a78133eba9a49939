/*
 * Implements MyGames sign-in on top of the MRGS authentication contract, keeping the access token
 * and user both in memory and in storages opened with the secret key. The constructor restores
 * both from storage and refreshes the token if one exists. Login opens a WebView or Chrome Custom
 * Tabs page, and OnLoginCallbackProxy then stores the token and fetches the user if needed before
 * the caller hears of success. refreshToken shares one network request among concurrent callers
 * through authInfoCallbacks. Subscription, hub and session-token checking are handed to MyGamesKt,
 * which reports subscriptions back through onSubscribed.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MyGamesImpl extends MRGSMyGames {
    private static final String DEFAULT_DOMAIN = "my.games";
    private static final String DEFAULT_HOST = "https://account.%s/oauth2/";

    private final MRGSMyGamesAuthParams settings;
    private final AccessTokenStorage authStorage;
    private final UserStorage userStorage;
    private final MyGamesKt kt;
    private final String appId;
    /**
     * Callers waiting for the refresh in flight; guarded by synchronizing on the list itself, and
     * a non-empty list means a refresh request has already been sent.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Starts true and is flipped once by onAppStart, so the session-token restore runs at most
     * once per instance.
     */
    private final AtomicBoolean isFirstCheckTokenAtStart = new AtomicBoolean(true);

    /**
     * In-memory copy of the user; empty when unknown, in which case getCurrentUser falls back to
     * storage and then the network.
     */
    private Optional<MRGSUser> userOptional;
    private MRGSAccessToken accessToken;
    private OnSubscriptionListener subscriptionListener;
    private OnExternalLogoutListener externalLogoutListener;

    /**
     * Set when a refresh failure logs the user out while no external logout listener is
     * registered; setOnExternalLogoutListener delivers it once and clears it.
     */
    private boolean pendingExternalLogout;
    private boolean isLocalizationEnabled = false;

    /**
     * Subscription credentials that arrived before any listener was set; handed to the next
     * non-null listener, and dropped by setToken.
     */
    private MRGSCredentials missedSubscriptionCredentials = null;
    private boolean shouldHideBrandOccurrences = false;
    private boolean ignoreCachedSession = false;

    private String showAuthButton = null;
    /**
     * Never null, because setExcludedNetworks replaces null with an empty list; passed to both
     * login controllers.
     */
    private List<String> signupExclude = Collections.emptyList();

    public MyGamesImpl(String gameKey,
                       String secretKey,
                       MRGSMyGamesAuthParams params) {

        // Token and user are restored from storage before kt is built, and kt is built before
        // refreshToken so that a refresh result reaching setToken finds kt assigned.
        this.appId = gameKey;
        this.settings = params;

        userStorage = UserStorage.createMyGamesStorage(secretKey);
        authStorage = AccessTokenStorage.createMyGamesStorage(secretKey);

        userOptional = userStorage.load();

        accessToken = authStorage.readToken(getSocialId());

        // onSubscribed is passed as the Kotlin callback, so subscriptions completed inside
        // MyGamesKt update this object's token and user.
        kt = new MyGamesKt(appId, settings, this::onSubscribed);
        if (isLoggedIn()) {
            // Results are ignored here; a success is persisted by setToken, and any error except
            // no connection clears the session and signals an external logout.
            refreshToken(Consumers.emptyBiConsumer());
        }

        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    @SuppressWarnings("unused")
    public void setLocalisationEnabled(boolean isLocalisationEnabled) {
        MRGSLog.function();
        this.isLocalizationEnabled = isLocalisationEnabled;
    }

    @Override
    public void setOnSubscriptionListener(OnSubscriptionListener listener) {
        MRGSLog.d("MRGSMyGamesAuth#setOnSubscriptionListener - " + listener);
        this.subscriptionListener = listener;

        // The field is cleared before posting, so stashed credentials reach a listener only once.
        final MRGSCredentials missed = missedSubscriptionCredentials;
        if (listener != null && missed != null) {
            missedSubscriptionCredentials = null;
            ThreadUtils.runOnUiThread(() -> listener.onSubscribed(missed));
        }
    }

    public String getHost() {
        final String prefix = settings.isDevEnvironment() ? "dev-" : "";
        if (MRGSStringUtils.isEmpty(settings.getHost())) {
            return String.format(DEFAULT_HOST, prefix + DEFAULT_DOMAIN);
        }

        final String host = settings.getHost();
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host;
        } else {
            return String.format(DEFAULT_HOST, prefix + host);
        }
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return SOCIAL_ID;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.d("MyGames start login from deprecated method." );
        // Uses the activity currently tracked by MRGService; if there is none, the activity
        // overload reports "No activity attached."
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    /**
     * Logs the message and queues a HandleException request, with the message as description and a
     * fixed reason, in the MRGSTransferManager sending buffer.
     */
    private void sendLogToServer(String msg){
        MRGSLog.d(msg);
        StringBuffer logMsg = new StringBuffer();
        logMsg.insert(0, msg + "\n");
        MRGSMap request = new MRGSMap();
        request.put("GET",new MRGSMap("action","HandleException"));
        MRGSMap rData = new MRGSMap();
        rData.put("Description",logMsg.toString());
        rData.put("Reason", "Authentication MyGames Log");
        request.put("POST",rData);
        logMsg.setLength(0);
        MRGSTransferManager.addToSendingBuffer(request);
    }
    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        //TODO: don't ignore permission
        MRGSLog.function();
        // The permissions list is not used; this behaves exactly like login(callback).
        login(callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        // The callback is checked first because every failure path below reports through it.
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }

        final String clientId = settings.getClientId();
        final boolean isDevEnvironment = settings.isDevEnvironment();
        // The proxy persists the token and resolves the user before the caller's onSuccess runs.
        final MRGSLoginCallback callProxy = new OnLoginCallbackProxy(callback);

        try {
            String packageName = CustomTabsUtils.getPackage(activity);

            // WebView is used when brand hiding is on or no Custom Tabs package was found;
            // otherwise Chrome tabs are opened with that package.
            if (shouldHideBrandOccurrences || MRGSStringUtils.isEmpty(packageName)) {
                MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(), shouldHideBrandOccurrences, isDevEnvironment, showAuthButton, signupExclude, callProxy);
            } else {
                MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), isDevEnvironment, showAuthButton, signupExclude, packageName, callProxy);
            }
        }catch(IllegalStateException ex){
            // An IllegalStateException is treated as a destroyed activity; it is logged, queued
            // for the server, and reported straight to the caller rather than through the proxy.
            String exMessage = "Activity : " + activity.getClass() + " has been destroyed";
            MRGSLog.vp(exMessage);
            sendLogToServer(exMessage + " " + ex.getMessage());
            callback.onError(AuthErrors.apiError(exMessage));
        }
    }

    @Override
    public void login(Activity activity, List<String> list, MRGSLoginCallback callback) {
        //TODO: don't ignore permission
        MRGSLog.function();
        login(activity, callback);
    }

    /**
     * Returns null when localization is off or the device language is empty; "en" maps to "en_US",
     * and another code is paired with its upper case, e.g. "de" gives "de_DE".
     */
    private String getLocale() {
        if (!isLocalizationEnabled) {
            return null;
        }

        final String lang = MRGSDevice.getInstance().getLanguage();
        if (MRGSStringUtils.isEmpty(lang)) {
            return null;
        }

        return lang.equals("en") ? "en_US" : (lang + "_" + lang.toUpperCase());
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Clears memory and storage only; neither the external logout listener nor kt is notified.
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        final MRGSAccessToken token = accessToken;
        // Only checks that a non-empty token string exists; expiry is handled by refreshToken.
        return token != null && !MRGSStringUtils.isEmpty(token.getAccessToken());
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        callback.accept(isLoggedIn(), null);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;

        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "callback cannot be null.");

        // Returns the cached token when it is not almost expired, otherwise waits for a refresh,
        // which may report notLoggedIn or a network error.
        refreshToken(callback);
    }

    public MRGSUser getCurrentUser() {
        return userOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        // Lookup order is login check, in-memory user, stored user on a background thread, then a
        // network fetch whose success is persisted and sent to MRGS.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (userOptional.isPresent()) {
            MRGSUser user = userOptional.get();
            callback.onSuccess(user);
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSUser user = userStorage.load().orElse(null);

            if (user != null) {
                userOptional = Optional.of(user);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
                return;
            }

            fetchUser(getAccessToken().getAccessToken(), new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    MyGamesImpl.this.setUser(user);
                    MyGamesImpl.this.sendUserInfoToMRGS(user);

                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            });
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    /**
     * MyGames avatars are not offered; every call fails with notSupported and the sizes are
     * unused.
     */
    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        MRGSLog.function();
        this.shouldHideBrandOccurrences = shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }

    @Override
    public void setPrimaryNetwork(String network) {
        MRGSLog.function();
        showAuthButton = network;
    }

    @Override
    public void setExcludedNetworks(List<String> networks) {
        MRGSLog.function();
        signupExclude = networks == null ? Collections.emptyList() : networks;
    }

    @Override
    public void setIgnoreCachedSession(boolean ignoreCachedSession) {
        MRGSLog.function();

        this.ignoreCachedSession = ignoreCachedSession;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        return ignoreCachedSession;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void subscribe(Activity activity) {
        // The (String) cast picks the product overload over the Consumer one, because a bare null
        // would be ambiguous.
        subscribe(activity, (String) null, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void subscribe(Activity activity, Consumer<MRGSError> error) {
        subscribe(activity, (String) null, error);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void subscribe(Activity activity, String product) {
        subscribe(activity, product, null);
    }

    @Override
    @Deprecated
    public void subscribe(Activity activity, String product, Consumer<MRGSError> error) {
        // Adapts the optional Java consumer to the Kotlin Function1 that kt expects; a null
        // consumer simply drops the error, and Unit.INSTANCE must be returned.
        final Function1<MRGSError, Unit> exec = (MRGSError e) -> {
            if (error != null) {
                error.accept(e);
            }
            return Unit.INSTANCE;
        };

        kt.subscribe(activity, product, exec);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void isSubscribed(BiConsumer<Boolean, MRGSError> callback) {
        kt.isSubscribed(callback);
    }

    @Override
    public void openHub() {
        openHub(null);
    }

    @Override
    public void openHub(MRGSMyGamesHubPage page) {
        openHub(page, null);
    }

    @Override
    public void openHub(MRGSMyGamesHubPage page, String path) {
        // Both the user and the token may be null when signed out; kt receives them as they are.
        final MRGSUser user = userOptional.orElse(null);
        final MRGSAccessToken token = getAccessToken();
        kt.openHub(page, user, token, path);
    }

    /**
     * Installing a new token also clears kt's session token, stops its checking and drops stashed
     * subscription credentials, so a listener set later no longer receives them.
     */
    private void setToken(MRGSAccessToken authInfo) {
        accessToken = authInfo;
        authStorage.save(authInfo);
        kt.setSessionToken(null);
        kt.stopSessionTokenChecking();
        missedSubscriptionCredentials = null;
    }

    private void resetToken() {
        accessToken = null;
        authStorage.clear();
    }

    private void setUser(MRGSUser user) {
        userOptional = Optional.of(user);
        userStorage.save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle data = AuthUtils.toBundle(SOCIAL_ID, user);
        data.putAll(AuthUtils.toBundle(accessToken));
        MRGSSocial.setUserInfo(data);
    }

    private void fetchUser(String token, final MRGSAuthentication.UserCallback callback) {
        // Only the host name of the base URL is passed, e.g. "account.my.games" from the default.
        String host = Uri.parse(getHost()).getHost();
        boolean isDevEnv = settings.isDevEnvironment();
        new UserRequest(appId, token, host, isDevEnv).getUser(callback);
    }

    /**
     * Answers immediately with notLoggedIn when there is no token, or with the current token when
     * it is not almost expired; otherwise the callback is queued and only the first queued caller
     * sends the request.
     */
    private void refreshToken(final BiConsumer<MRGSAccessToken, MRGSError> callback) {
        if (this.accessToken == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        if (!AuthUtils.isAlmostExpired(this.accessToken)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(this.accessToken, null);
            return;
        }

        boolean isEmpty;

        // Checking emptiness and adding happen under one lock; e.g. two callers arriving during a
        // refresh both queue, only the first sends, and both get the result from
        // notifyRefreshToken.
        synchronized (authInfoCallbacks) {
            isEmpty = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }

        // A refresh is already in flight; the callback will be notified when it completes.
        if (!isEmpty) {
            return;
        }

        String secretToken = this.accessToken.getTokenSecret();
        String host = Uri.parse(getHost()).getHost();
        boolean isDevEnv = settings.isDevEnvironment();

        new RefreshTokenRequest(appId, secretToken, host, isDevEnv).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                MRGSAccessToken accessToken = credentials.getAccessToken();
                setToken(credentials.getAccessToken());

                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }

                // A response without a token is still passed to setToken, and waiting callers
                // receive the Unknown error.
                MRGSError e = accessToken == null ? AuthErrors.apiError("Unknown error") : null;

                notifyRefreshToken(accessToken, e);
            }

            @Override
            public void onError(MRGSError e) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + e);
                // A lost connection keeps the session so a later call can retry; any other error
                // clears token and user and signals an external logout.
                if (e.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }

                notifyRefreshToken(null, e);
            }
        });
    }

    /**
     * With no listener registered the logout is remembered in pendingExternalLogout and replayed
     * when one is set.
     */
    private void notifyAboutLogout() {
        final OnExternalLogoutListener listener = externalLogoutListener;
        if (listener != null) {
            MRGSThreadUtil.runOnUiThread(() -> listener.onUserLogout(getSocialId()));
        } else {
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(MRGSAccessToken accessToken, final MRGSError error) {
        synchronized (authInfoCallbacks) {
            // The list is copied and cleared before callbacks run on the UI thread, so a callback
            // that calls refreshToken again starts a new request instead of joining a finished
            // one.
            List<BiConsumer<MRGSAccessToken, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();

            for (final BiConsumer<MRGSAccessToken, MRGSError> callback : callbacks) {
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(accessToken, error));
            }
        }
    }

    /**
     * Called from MyGamesKt when a subscription succeeds: stores user and token, reports the login
     * and user info to MRGS, then notifies the listener or stashes the credentials until one is
     * set.
     */
    private Unit onSubscribed(MRGSCredentials credentials) {
        setUser(credentials.getUser());
        setToken(credentials.getAccessToken());

        MRGSSocial.onLogin(SOCIAL_ID);

        sendUserInfoToMRGS(credentials.getUser());

        final OnSubscriptionListener listener = subscriptionListener;
        if (listener != null) {
            ThreadUtils.runOnUiThread(() -> listener.onSubscribed(credentials));
        } else {
            missedSubscriptionCredentials = credentials;
        }

        return Unit.INSTANCE;
    }


    /**
     * Only the first call can act, and only when nobody is logged in does kt restore its session
     * token and start checking it.
     */
    void onAppStart() {
        if (isFirstCheckTokenAtStart.compareAndSet(true, false) && !isLoggedIn()) {
            kt.restoreAndRunSessionTokenChecking();
        }
    }

    /**
     * Completes a login once the user is known: builds Credentials from the login token and the
     * user, sends user info to MRGS, and on the UI thread saves the user before calling the caller
     * back.
     */
    private class OnUserCallbackProxy implements MRGSAuthentication.UserCallback {
        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        OnUserCallbackProxy(MRGSAccessToken authInfo, MRGSLoginCallback callback) {
            this.accessToken = authInfo;
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            sendUserInfoToMRGS(user);

            MRGSThreadUtil.runOnUiThread(() -> {
                setUser(credentials.getUser());
                callback.onSuccess(credentials);
            });
        }

        @Override
        public void onError(MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error);
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    private class OnLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin(SOCIAL_ID);
            // The proxy captures the token from this login result, which setToken then persists
            // before the user is resolved.
            OnUserCallbackProxy userCallback = new OnUserCallbackProxy(credentials.getAccessToken(), callback);

            setToken(credentials.getAccessToken());

            // The user is fetched from the network only when the login result did not include one.
            if (credentials.getUser() == null) {
                fetchUser(credentials.getAccessToken().getAccessToken(), userCallback);
            } else {
                userCallback.onSuccess(credentials.getUser());
            }
        }

        @Override
        public void onError(MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error);

            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }
}
