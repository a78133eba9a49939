/*
 * Answers every MRGSMyGames call when no real MyGames sign-in has been set up. Each override
 * except getSocialId writes the same debug line through printInitializationProblem and returns. No
 * callback, listener or error consumer passed in is ever invoked, so a caller waiting on a login,
 * token, user, avatar or subscription result gets no answer. Methods that must return a boolean
 * give false. getSocialId returns the real SOCIAL_ID without logging.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Stands in for MyGamesImpl until the SDK starts the MyGames sign-in: every call only logs that
 * it was not initialized.
 */
final class MyGamesFake extends MRGSMyGames {

    /**
     * One message serves every method, so the log does not show which call was made.
     */
    private static final String ERROR_MESSAGE = "MRGSMyGames wasn't initialized.";

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

    @Override
    public void setOnSubscriptionListener(OnSubscriptionListener listener) {
        printInitializationProblem();
    }

    @Override
    public void isSubscribed(BiConsumer<Boolean, MRGSError> callback) {
        // The callback is dropped: neither a subscription state nor an error is delivered.
        printInitializationProblem();
    }

    @Override
    public void subscribe(Activity activity) {
        // None of the four subscribe forms opens anything or reports to its error consumer.
        printInitializationProblem();
    }

    @Override
    public void subscribe(Activity activity, Consumer<MRGSError> error) {
        printInitializationProblem();
    }

    @Override
    public void subscribe(Activity activity, String product) {
        printInitializationProblem();
    }

    @Override
    public void subscribe(Activity activity, String product, Consumer<MRGSError> error) {
        printInitializationProblem();
    }

    @Override
    public void openHub() {
        // No page is opened, whichever of the three openHub forms is used.
        printInitializationProblem();
    }

    @Override
    public void openHub(MRGSMyGamesHubPage page) {
        printInitializationProblem();
    }

    @Override
    public void openHub(MRGSMyGamesHubPage page, String path) {
        printInitializationProblem();
    }

    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        printInitializationProblem();
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        // Setter calls are not stored, so this stays false even after
        // setHideBrandOccurrences(true).
        printInitializationProblem();
        return false;
    }

    @Override
    public void setPrimaryNetwork(String network) {
        printInitializationProblem();
    }

    @Override
    public void setExcludedNetworks(List<String> networks) {
        printInitializationProblem();
    }

    @Override
    public void setIgnoreCachedSession(boolean ignoreCachedSession) {
        printInitializationProblem();
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        printInitializationProblem();
        // Also false even after setIgnoreCachedSession(true), since that setter stores nothing.
        return false;
    }

    @Override
    public String getSocialId() {
        // The real social id, so code keyed on it still works when not initialized.
        return SOCIAL_ID;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // The callback never hears success or failure; the same holds for the three other login
        // forms.
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        printInitializationProblem();
    }

    @Override
    public void logout() {
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        printInitializationProblem();
        // Reports signed out, in line with login doing nothing.
        return false;
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // The BiConsumer is never called with either a token or an MRGSError.
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        printInitializationProblem();
    }
}
