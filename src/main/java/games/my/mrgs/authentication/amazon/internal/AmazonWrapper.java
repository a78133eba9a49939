/*
 * Forwards every MRGSAmazon call unchanged to one replaceable delegate held in a field. The
 * delegate starts as an AmazonFake instance and is swapped through setBase, so callers can keep a
 * single AmazonWrapper reference while the implementation behind it changes. Each method returns
 * whatever the current delegate returns, and callbacks and listeners are handed to it as they are,
 * without wrapping.
 */
package games.my.mrgs.authentication.amazon.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class AmazonWrapper extends MRGSAmazon {

    /**
     * Read again on every call, so a setBase call takes effect for all later calls.
     */
    private MRGSAmazon base = new AmazonFake();

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        this.base.getAccessToken(callback);
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return this.base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        this.base.getAuthInfo(callback);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        this.base.getCurrentUser(callback);
    }

    @Override
    public String getSocialId() {
        return this.base.getSocialId();
    }

    /**
     * Both avatar overloads that take pixel sizes are kept, with their arguments in different
     * orders, and each is forwarded to the delegate's matching overload.
     */
    @Override
    public void getUserAvatar(
        MRGSUser user,
        int actualPixelsSize,
        int uiElementPixelsSize,
        final MRGSAvatarCallback callback
    ) {
        this.base.getUserAvatar(user, actualPixelsSize, uiElementPixelsSize, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        this.base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int actualPixelsSize, int uiElementPixelsSize) {
        this.base.getUserAvatar(user, callback, actualPixelsSize, uiElementPixelsSize);
    }

    @Override
    public boolean isLoggedIn() {
        return this.base.isLoggedIn();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        this.base.login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        this.base.login(scopes, callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        this.base.loginWithScopes(scopes, callback);
    }

    @Override
    public void logout() {
        this.base.logout();
    }

    /**
     * Nothing registered through the earlier delegate, such as an external logout callback or
     * listener, is moved to the new one. Passing null makes every later forwarding call throw
     * NullPointerException.
     */
    public void setBase(MRGSAmazon base) {
        this.base = base;
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        // Goes only to the delegate current at this moment, so a later setBase leaves this
        // callback with the old delegate.
        this.base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        this.base.setOnExternalLogoutListener(listener);
    }
}
