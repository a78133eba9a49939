/*
 * Stands in for the Amazon login when it has not been initialized: each override logs the call
 * through MRGSLog.function(), logs a fixed not-initialized message at debug level and returns at
 * once. Methods with a result return null, false or the literal social id "amazon", and the
 * methods taking a callback or listener never invoke it, so a caller waiting on a callback gets no
 * answer.
 */
package games.my.mrgs.authentication.amazon.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class AmazonFake extends MRGSAmazon {

    /**
     * Shared by every override through printInitializationProblem.
     */
    private static final String ERROR_MESSAGE = "MRGSAmazon wasn't initialized.";

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Null, the same answer AmazonImpl gives when no token is held.
        return null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Same id as AmazonImpl, so code keyed on the social id behaves alike with either object.
        return "amazon";
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // Always reports logged out, whatever was stored earlier.
        return false;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> additionalScopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(List<String> additionalScopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        // The callback is dropped, so no external logout is ever delivered through this object.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }
}
