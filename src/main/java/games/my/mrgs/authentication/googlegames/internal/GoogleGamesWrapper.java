/*
 * Forwards every MRGSGoogleGames call to a replaceable delegate, so callers keep one object while
 * setBase swaps the implementation behind it. Until setBase is called, calls go to a
 * GoogleGamesFake instance, and arguments, results and callbacks pass through unchanged.
 */
package games.my.mrgs.authentication.googlegames.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class GoogleGamesWrapper extends MRGSGoogleGames {
    /**
     * The field is neither volatile nor guarded by a lock, so a setBase call on one thread is not
     * guaranteed to be visible to calls made on another thread.
     */
    private MRGSGoogleGames base = new GoogleGamesFake();

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    /**
     * This overload and the one that takes width and height last forward to their matching
     * overloads on the delegate.
     */
    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        base.getUserAvatar(user, callback, width, height);
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        base.loginWithScopes(scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    /**
     * Affects only later calls. Logout callbacks or listeners already registered stay on the old
     * delegate, because the wrapper does not re-register them. A null argument is accepted, and
     * every later call then throws NullPointerException.
     */
    public void setBase(MRGSGoogleGames base) {
        this.base = base;
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    /**
     * The listener form is forwarded separately from the callback form above, and the wrapper
     * keeps neither one itself.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener deprecatedCallback) {
        base.setOnExternalLogoutListener(deprecatedCallback);
    }
}
