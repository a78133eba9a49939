/*
 * Implements every MRGSGoogleGames method as a no-op that logs the called function and one fixed
 * message saying the module was not initialized. Methods that take callbacks never invoke them, so
 * a caller waiting on a result or an error gets neither. Getters return null or false, except
 * getSocialId, which still returns a fixed social id string. No state is kept between calls.
 */
package games.my.mrgs.authentication.googlegames.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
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

final class GoogleGamesFake extends MRGSGoogleGames {

    /**
     * The same text is logged for every method, so this message alone does not show which call was
     * made.
     */
    private static final String ERROR_MESSAGE = "MRGSGoogleGames wasn't initialized.";

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> resultCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        // Callers that chain a call onto this result, such as getAchievements().showAll, throw
        // NullPointerException; the result has to be null-checked first.
        return null;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Null here, and the callback form below never answers, so neither way of asking yields
        // auth info.
        return null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> resultCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Unlike the other getters, this returns a non-null value, so code keyed on the social id
        // still gets the same string it would after setup.
        return "google_games";
    }

    @Override
    public void getUserAvatar(
            MRGSUser user,
            int actualPixelsSize,
            int uiElementPixelsSize,
            MRGSAvatarCallback callback
    ) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(
            MRGSUser user,
            MRGSAvatarCallback callback,
            int actualPixelsSize,
            int uiElementPixelsSize
    ) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // False sends login-dependent paths down their logged-out branch instead of calling into
        // the missing implementation.
        return false;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // The login callback is never called, with neither success nor error, so a caller must not
        // block waiting on it.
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
        // Nothing is cleared because nothing is ever stored.
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // The callback is dropped rather than stored, so it will not fire later, even after a real
        // implementation is set up.
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // The listener is dropped the same way and must be registered again with whichever
        // implementation handles logins.
        printInitializationProblem();
    }
}
