/*
 * Declares the calls that each provider answers: login, logout, login state, token, current user,
 * avatars and an external logout listener. The Activity login forms default to the activity-less
 * ones and drop the activity, so a provider that needs one overrides them. The callback forms of
 * isLoggedIn and getAuthInfo default to the synchronous forms and pass a null error.
 */
package games.my.mrgs.authentication;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The sign-in API that every provider (MyGames, Google Play Games, Facebook, Amazon) implements.
 * The older members are kept as defaults over the newer ones.
 */
public interface MRGSAuthentication {

    String getSocialId();

    @Deprecated
    void login(MRGSLoginCallback callback);

    @Deprecated
    void login(List<String> scopes, MRGSLoginCallback callback);

    default void login(Activity activity, MRGSLoginCallback callback) {
        login(callback);
    }

    default void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        login(scopes, callback);
    }

    void logout();

    boolean isLoggedIn();

    default void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        callback.accept(isLoggedIn(), null);
    }

    void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    void setOnExternalLogoutListener(OnExternalLogoutListener listener);

    @Deprecated
    default MRGSAuthInfo getAuthInfo() {
        // A provider that doesn't override this reports no auth info, so the callback form then
        // passes null with a null error.
        return null;
    }

    @Deprecated
    default void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        callback.accept(getAuthInfo(), null);
    }

    @Deprecated
    default void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        // Same as login(scopes, callback).
        login(scopes, callback);
    }

    @Deprecated
    default void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        // Only reorders the arguments for the newer overload.
        getUserAvatar(user, width, height, callback);
    }

    @Deprecated
    default void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        // A null callback clears the listener; otherwise its onUserLogout is adapted by method
        // reference.
        setOnExternalLogoutListener(callback == null ? null : callback::onUserLogout);
    }

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    interface OnExternalLogoutListener {
        void onUserLogout(String socialId);
    }

    @Deprecated
    interface ExternalLogoutCallback {
        void onUserLogout(String socialId);
    }
}
