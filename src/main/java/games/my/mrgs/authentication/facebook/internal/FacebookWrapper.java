/*
 * Implements sign-in, user lookup, avatars, game requests and sharing for Facebook. init must run
 * first: it stores the params that checkReady requires for login, game requests and sharing, and
 * records them in the integration diagnostic. A successful login stores the token, clears the
 * cached user and reports the login to MRGSSocial. It then fetches the user through getCurrentUser
 * before building the credentials. The three fields are volatile, so writes made from callbacks
 * are visible to callers on other threads; logout just clears token and user.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.GraphRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.ShareController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Facebook provider behind {@link MRGSFacebook}: logs in through the OAuth dialog (a Custom
 * Tab when a browser offers one, else a web view), keeps the token and user in memory, and runs
 * the share and game request dialogs and the Graph calls.
 */
public final class FacebookWrapper extends MRGSFacebook {

    /**
     * These are the Graph fields requested for "me"; FacebookUtils.parseUser reads the answer.
     */
    private static final String USER_FIELDS = "id,name,first_name,middle_name,last_name,gender,birthday";

    /**
     * Null until init finds params. While it is null, checkReady fails each login, game request
     * and share with an API error.
     */
    private volatile MRGSFacebookAuthParams params;
    /**
     * Replaced on each login and cleared by logout. getCurrentUser compares against it to tell
     * whether a finished fetch still belongs to the current login.
     */
    private volatile Token token;
    /**
     * Cached user of the current token. It is null after a new login or a logout, so the next
     * getCurrentUser fetches again.
     */
    private volatile MRGSUser user;

    /**
     * The authentication module's step: the params given to the SDK, else the "Facebook" entry of
     * the settings; none leaves Facebook off.
     */
    public void init(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsSet,
                     Map<String, JSONObject> externalSettings) {
        // Null when neither source has Facebook params. The diagnostic then gets null params and
        // initialized isn't called.
        params = FacebookUtils.findFacebookParams(paramsSet, externalSettings);
        FBDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class);
        diagnostic.setParams(params);
        if (params != null) {
            diagnostic.initialized();
        }
    }

    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // The activity-less forms use the SDK's current activity. When that is null, checkReady
        // reports activity not attached.
        login(MRGService.getInstance().getCurrentActivity(), Collections.emptyList(), callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        login(MRGService.getInstance().getCurrentActivity(), scopes, callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        // Params are checked before the activity, so a provider that wasn't initialized reports
        // the API error even when no activity is given.
        if (!checkReady(activity, callback::onError)) {
            return;
        }
        // The scopes are copied into a new list for the controller; CustomTabsUtils supplies the
        // browser package for the dialog.
        LoginController.loginInChromeTabs(activity, params.getAppId(), new ArrayList<>(scopes),
                CustomTabsUtils.getPackage(activity), new FacebookLogin() {
                    @Override
                    public void onSuccess(Token newToken) {
                        token = newToken;
                        // The old user belongs to the previous token, so it's dropped before the
                        // fetch; otherwise getCurrentUser would return it from the cache.
                        user = null;
                        games.my.mrgs.MRGSSocial.onLogin(SOCIAL_ID);
                        // The login callback succeeds only once the user is fetched. If the Graph
                        // call fails, onError is reported while the new token stays stored.
                        getCurrentUser(new UserCallback() {
                            @Override
                            public void onSuccess(MRGSUser mrgsUser) {
                                // The credentials carry the token converted by FacebookUtils, plus
                                // the fetched user and its id.
                                Credentials credentials = new Credentials(SOCIAL_ID);
                                credentials.setAccessToken(FacebookUtils.toMRGSToken(newToken));
                                credentials.setUserId(mrgsUser.getUserId());
                                credentials.setUser(mrgsUser);
                                callback.onSuccess(credentials);
                            }

                            @Override
                            public void onError(MRGSError error) {
                                callback.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onError(MRGSError error) {
                        callback.onError(error);
                    }
                });
    }

    @Override
    public void logout() {
        MRGSLog.function();
        token = null;
        user = null;
    }

    @Override
    public boolean isLoggedIn() {
        Token current = token;
        // The token is read once, so the null check and isValid test the same object; a token that
        // reports not valid counts as logged out.
        return current != null && current.isValid();
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        if (isLoggedIn()) {
            callback.accept(FacebookUtils.toMRGSToken(token), null);
        } else {
            callback.accept(null, AuthErrors.notLoggedIn());
        }
    }

    /** The user is fetched from the Graph API once per login. */
    @Override
    public void getCurrentUser(UserCallback callback) {
        // Reading token once into current lets the checks, the request and the later cache test
        // all refer to the same login, even if token changes meanwhile.
        final Token current = token;
        if (current == null || !current.isValid()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // A cached user is delivered at once on the calling thread, while a fetched one is
        // delivered on the UI thread.
        if (user != null) {
            callback.onSuccess(user);
            return;
        }
        // An anonymous subclass whose instance initializer adds the fields parameter before
        // execute runs.
        new GraphRequest(current, "me") {
            {
                addParam("fields", USER_FIELDS);
            }
        }.execute(new GraphRequest.RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                MRGSUser fetched = FacebookUtils.parseUser(response, current.isGameLogin());
                // The user is cached only if the token is unchanged. After a logout or a newer
                // login the result still reaches this callback but isn't stored.
                if (current == token) {
                    user = fetched;
                }
                // setUserInfo runs whether or not the result was cached.
                games.my.mrgs.MRGSSocial.setUserInfo(AuthUtils.toBundle(SOCIAL_ID, fetched));
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(fetched));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // isGameLogin follows the current token, not the one the user was fetched with, and is
        // false when logged out.
        new AvatarRequest(user.getUserId(), isGameLogin()).execute(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        new AvatarRequest(user.getUserId(), width, height, isGameLogin()).execute(callback);
    }

    private boolean isGameLogin() {
        Token current = token;
        return current != null && current.isGameLogin();
    }

    /** Facebook has no sign-out from outside the app here: the listener is never called. */
    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
    }

    @Override
    public void sendGameRequest(Activity activity, String title, String message, List<String> friends,
                                boolean notInGame, GameRequestResultCallback callback) {
        MRGSLog.function();
        // When checkReady fails it has already called onError, so nothing else happens.
        if (checkReady(activity, callback::onError)) {
            GameRequestController.requestWithChromeTabs(activity, params.getAppId(), title, message, notInGame,
                    friends, CustomTabsUtils.getPackage(activity), callback);
        }
    }

    @Override
    public void getGameRequests(GameRequestCallback callback) {
        MRGSLog.function();
        if (isLoggedIn()) {
            // GameRequests receives the token field as it stands when this line runs.
            new GameRequests(token).execute(callback);
        } else {
            callback.onError(AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void share(Activity activity, ShareCallback callback) {
        MRGSLog.function();
        if (checkReady(activity, callback::onError)) {
            ShareController.shareWithChromeTabs(activity, params.getAppId(), callback);
        }
    }

    private boolean checkReady(Activity activity, games.my.mrgs.utils.optional.Consumer<MRGSError> onError) {
        // Each failure calls onError once and returns false; true means both params and activity
        // are present.
        if (params == null) {
            onError.accept(AuthErrors.apiError("Facebook is not initialized: no MRGSFacebookAuthParams."));
            return false;
        }
        if (activity == null) {
            onError.accept(AuthErrors.activityNotAttached());
            return false;
        }
        return true;
    }
}
