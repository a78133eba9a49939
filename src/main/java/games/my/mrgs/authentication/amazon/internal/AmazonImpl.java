/*
 * Implements Amazon login on top of Login with Amazon's AuthorizationManager and User APIs and
 * keeps the resulting token in an AuthInfoStorage. Construction loads the saved token and, when it
 * is still valid, starts a silent refresh; login sends an authorize request whose result reaches
 * authorizeListener, which stores a token, fetches the profile and reports credentials through
 * OnUserResultCallbackProxy. getAuthInfo and getAccessToken go through refreshToken, which returns
 * a fresh saved token directly and otherwise batches concurrent callers behind one getToken call.
 * authInfoOptional is the in-memory copy that setToken and resetToken keep in step with storage.
 */
package games.my.mrgs.authentication.amazon.internal;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class AmazonImpl extends MRGSAmazon {

    /**
     * Base scopes for every authorize and getToken call; login adds extra scopes here permanently,
     * so later refreshes request them too.
     */
    private final Set<String> scopes = new HashSet<>(Arrays.asList("profile", "postal_code"));
    private final RequestContext requestContext;
    private final AuthInfoStorage storage;
    /**
     * Callers waiting on the refresh in flight; a non-empty list means a getToken call is
     * outstanding. Guarded by synchronizing on the list itself.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Remembers a logout that happened while no listener was set, so setOnExternalLogoutListener
     * can deliver it later.
     */
    private boolean pendingExternalLogout;
    private MRGSAuthentication.OnExternalLogoutListener logoutListener;
    private MRGSLoginCallback loginCallback;
    private Optional<MRGSAuthInfo> authInfoOptional;
    private final AuthorizeListener authorizeListener = new AuthorizeListener() {
        @Override
        public void onCancel(AuthCancellation authCancellation) {
            if (loginCallback != null) {
                // Results go to the callback from the most recent login call, on the UI thread.
                MRGSThreadUtil.invokeInUiThread(() -> loginCallback.onError(AuthErrors.canceled()));
            }
        }

        @Override
        public void onError(AuthError authError) {
            if (loginCallback != null) {
                // The Amazon error type's numeric value becomes the MRGSError code, with its
                // message kept as is.
                int code = authError.getType().value();
                String message = authError.getMessage();
                MRGSError error = new MRGSError(code, message);
                MRGSThreadUtil.invokeInUiThread(() -> loginCallback.onError(error));
            }
        }

        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            // Stored before the profile fetch, so the token survives even if fetching the user
            // fails; login success is reported only once the profile arrives.
            MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);
            setToken(authInfo);
            MRGSSocial.onLogin("amazon");
            if (loginCallback != null) {
                getCurrentUser(new OnUserResultCallbackProxy(loginCallback, authInfo));
            }
        }
    };

    AmazonImpl(String encryptString) {
        storage = AuthInfoStorage.createAmazonStorage(encryptString);
        requestContext = RequestContext.create(MRGService.getAppContext());
        requestContext.registerListener(authorizeListener);
        // isLoggedIn reads authInfoOptional, so the token must be loaded first; an expired saved
        // token skips the refresh.
        authInfoOptional = loadToken();
        if (isLoggedIn()) {
            // The result is discarded; the refresh only updates storage or, on failure, clears it
            // and signals logout.
            refreshToken(Consumers.emptyBiConsumer());
        }
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).amazonInitialized();
    }

    private MRGSAuthInfo authInfoFromAuthorizeResult(AuthorizeResult result) {
        // The expiry is not taken from the result: 3600 seconds are added to MRGS.timeUnix(), so a
        // time of 1000 gives 4600; the token secret is left empty.
        long expirationDate = (MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1));
        return new MRGSAuthInfo(getSocialId(), result.getAccessToken(), "", expirationDate);
    }

    private Scope[] getScopes(Collection<String> scopeSet) {
        // Fills in the collection's iteration order; an empty collection gives an empty array.
        Scope[] scopes = new Scope[scopeSet.size()];
        int i = 0;
        for (String scope : scopeSet) {
            scopes[i] = new Scope(scope);
            i += 1;
        }
        return scopes;
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return storage.load(getSocialId());
    }

    public static AmazonImpl newInstance(String encryptString) {
        return new AmazonImpl(encryptString);
    }

    private void notifyAboutLogout() {
        if (logoutListener != null) {
            logoutListener.onUserLogout(getSocialId());
        } else {
            // With no listener the logout is kept pending and delivered once, when a listener is
            // set.
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(MRGSAuthInfo result, MRGSError error) {
        List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks;
        synchronized (authInfoCallbacks) {
            // The list is emptied before callbacks run, so a refresh requested from inside a
            // callback finds it empty and starts its own getToken call.
            callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAuthInfo, MRGSError> callback : callbacks) {
                callback.accept(result, error);
            }
        }
    }

    private void refreshToken(BiConsumer<MRGSAuthInfo, MRGSError> authInfoCallback) {
        MRGSAuthInfo savedAuthInfo = authInfoOptional.orElse(null);
        if (savedAuthInfo == null) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: user is logout.");
            authInfoCallback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        // A token not close to expiry is returned without contacting Amazon; the threshold lives
        // in AuthInfoUtils.
        if (!AuthInfoUtils.isAlmostExpired(savedAuthInfo)) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: Auth data is up-to-date.");
            authInfoCallback.accept(savedAuthInfo, null);
            return;
        }

        boolean skipTokenRefreshing;
        synchronized (authInfoCallbacks) {
            skipTokenRefreshing = !authInfoCallbacks.isEmpty(); // Some task is executing now.
            authInfoCallbacks.add(authInfoCallback);
        }

        // Only the first waiting caller reaches getToken; later ones are answered together by that
        // call's notifyRefreshToken.
        if (skipTokenRefreshing) {
            return;
        }

        Scope[] scopes = getScopes(this.scopes);
        AuthorizationManager.getToken(MRGService.getAppContext(), scopes, new Listener<AuthorizeResult, AuthError>() {
            @Override
            public void onError(AuthError error) {
                MRGSLog.d("MRGSAmazon#getToken error: " + error);
                // Any getToken error is treated as a logout: stored token cleared, listener told,
                // and every waiting caller gets notLoggedIn.
                resetToken();
                notifyAboutLogout();
                notifyRefreshToken(null, AuthErrors.notLoggedIn());
            }

            @Override
            public void onSuccess(AuthorizeResult result) {
                // A success without an access token is handled exactly like an error.
                if (result.getAccessToken() != null) {
                    MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(result);
                    setToken(authInfo);
                    notifyRefreshToken(authInfo, null);
                } else {
                    resetToken();
                    notifyAboutLogout();
                    notifyRefreshToken(null, AuthErrors.notLoggedIn());
                }
            }
        });
    }

    private void resetToken() {
        // Memory and storage are cleared together so isLoggedIn and the next start agree.
        authInfoOptional = Optional.empty();
        storage.clear();
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle bundle = UserUtils.toBundle(user, "amazon");
        // Token, secret and expiry from the current auth info are merged into the profile bundle.
        bundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }

    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        storage.save(authInfo);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        // Goes through the refresh path, so the access token is converted from whatever auth info
        // or error the refresh yields.
        getAuthInfo((t, e) -> callback.accept(MRGSAccessTokenImpl.from(t), e));
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns the cached value with no expiry check or refresh.
        return authInfoOptional.isPresent() ? authInfoOptional.get() : null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        refreshToken(callback);
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        User.fetch(MRGService.getAppContext(), new Listener<User, AuthError>() {
            @Override
            public void onError(AuthError authError) {
                int code = authError.getType().value();
                String message = authError.getMessage();
                MRGSError error = new MRGSError(code, message);
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }

            @Override
            public void onSuccess(User user) {
                // Amazon's postal code is stored as the user's location.
                MRGSUser mrgsUser = AuthUser.builder(user.getUserId(), getSocialId())
                        .withFullName(user.getUserName())
                        .withLocation(user.getUserPostalCode())
                        .build();
                // Runs on the listener's thread; only the callback is moved to the UI thread.
                sendUserInfoToMRGS(mrgsUser);
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(mrgsUser));
            }
        });
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "amazon";
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Fails at once on the calling thread, unlike the other callbacks here, which go through
        // the UI thread; the sizes are ignored.
        callback.onError(AuthErrors.notSupported("Avatar not supported for Amazon login."));
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // The 0 sizes have no effect, since the four-argument overload rejects every request.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
        // A stored but expired token counts as logged out, although refreshToken would still try
        // to renew it.
        return authInfo != null && !AuthInfoUtils.isExpired(authInfo);
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void login(List<String> additionalScopes, MRGSLoginCallback loginCallback) {
        MRGSLog.function();
        // Checked before the scopes change, so a null callback leaves the scope set as it was.
        Preconditions.checkNotNull(loginCallback, "MRGSLoginCallback cannot be null.");
        if (additionalScopes != null) {
            // Added to the shared set and never removed, so they also apply to later logins and
            // refreshes.
            scopes.addAll(additionalScopes);
        }
        // Overwrites any earlier callback; only the latest login hears the result.
        this.loginCallback = loginCallback;
        Scope[] scopeList = getScopes(scopes);
        // The result arrives asynchronously at authorizeListener through requestContext.
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).addScopes(scopeList).build());
    }

    @Override
    public void loginWithScopes(List<String> additionalScopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(additionalScopes, callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
            @Override
            public void onError(AuthError authError) {
                // On failure the local token is kept and only an error is logged.
                MRGSLog.error("MRGSAmazon error logout" + authError);
            }

            @Override
            public void onSuccess(Void aVoid) {
                // The stored token goes too, so the next start is logged out.
                resetToken();
            }
        });
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Adapts the older callback type; null clears the listener.
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        logoutListener = listener;
        // A logout recorded while no listener was set is delivered right away, and only once.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    /**
     * Turns the profile from getCurrentUser into Credentials combining social id, the new auth
     * info, the user id and the user, and passes them to the login callback on the UI thread.
     */
    private class OnUserResultCallbackProxy implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserResultCallbackProxy(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onError(MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(MRGSUser user) {
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }
    }
}
