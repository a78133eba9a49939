/*
 * Keeps one instance that callers can hold before the module has set up Play Games sign-in, saved
 * games and game events. init records the params for the integration check and then builds
 * GooglePlayGamesImpl into the volatile field base. Every other method except getSocialId first
 * asks notInitialized, which logs at debug level while base is null, and otherwise passes its
 * arguments unchanged to base. So init must run first: calls made before it are dropped, their
 * callbacks are never called by this class, and boolean or object results come back as false or
 * null.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * The instance behind MRGSGooglePlayGames.getInstance(): forwards every call to the Play Games
 * implementation once the authentication module has started it with its params; before that each
 * call only logs that it was not initialized.
 */
public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames {

    /**
     * Logged at debug level once for each dropped call, so a game that calls too early sees one
     * line per ignored request.
     */
    private static final String ERROR_MESSAGE = "MRGSGooglePlayGames wasn't initialized.";

    /**
     * Volatile so that a base written by init on one thread is seen by calls on other threads.
     * Each init call builds a new implementation and replaces the previous one.
     */
    private volatile MRGSGooglePlayGames base;

    /** Called by the authentication module when MRGSGooglePlayGamesParams are given. */
    public void init(Context context, MRGSGooglePlayGamesParams params) {
        // Params reach the diagnostic report before the implementation is built, so the
        // integration check has them even if building GooglePlayGamesImpl throws.
        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).setParams(params);
        base = new GooglePlayGamesImpl(context, params);
    }

    /**
     * Returns true and logs while base is null. Once set, base is only replaced by another
     * instance and never cleared, so callers can read it again after this check passes.
     */
    private boolean notInitialized() {
        if (base == null) {
            MRGSLog.d(ERROR_MESSAGE);
            return true;
        }
        return false;
    }

    /**
     * Answers without the init check, because the id is the shared SOCIAL_ID constant and needs no
     * implementation.
     */
    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    /**
     * The four login overloads differ only in whether an activity and scopes are passed. Each
     * forwards the same arguments to the matching overload of base.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        if (!notInitialized()) base.login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        if (!notInitialized()) base.login(scopes, callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        if (!notInitialized()) base.login(activity, callback);
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        if (!notInitialized()) base.login(activity, scopes, callback);
    }

    @Override
    public void logout() {
        if (!notInitialized()) base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        // Short-circuits to false before init, so a module that has not started reads as logged
        // out instead of reaching a null base.
        return !notInitialized() && base.isLoggedIn();
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        // Before init this callback is not called at all, so a caller waiting on it gets neither a
        // result nor an error.
        if (!notInitialized()) base.isLoggedIn(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        if (!notInitialized()) base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        if (!notInitialized()) base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        if (!notInitialized()) base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        if (!notInitialized()) base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        if (!notInitialized()) base.setOnExternalLogoutListener(listener);
    }

    /** Null before the module started the implementation. */
    @Override
    public MRGSAchievements getAchievements() {
        return notInitialized() ? null : base.getAchievements();
    }

    /** Null before the module started the implementation. */
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return notInitialized() ? null : base.getLeaderBoards();
    }

    @Override
    public void saveGame(Activity activity, MRGSGpgSnapshotMetadataChange metadataChange, BiConsumer<Boolean, MRGSError> callback) {
        if (!notInitialized()) base.saveGame(activity, metadataChange, callback);
    }

    @Override
    public void loadSavedGame(Activity activity, String fileName, MRGSGpgResolutionPolicy resolutionPolicy, BiConsumer<MRGSGpgSnapshot, MRGSError> callback) {
        if (!notInitialized()) base.loadSavedGame(activity, fileName, resolutionPolicy, callback);
    }

    @Override
    public void loadAllSavedGames(Activity activity, BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {
        if (!notInitialized()) base.loadAllSavedGames(activity, callback);
    }

    @Override
    public void loadAllSavedGames(Activity activity, boolean forceReload, BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {
        if (!notInitialized()) base.loadAllSavedGames(activity, forceReload, callback);
    }

    @Override
    public void showSavedGames(Activity activity, MRGSGpgShowSavedGamesParams params, Consumer<MRGSGpgShowSavedGamesResult> callback) {
        if (!notInitialized()) base.showSavedGames(activity, params, callback);
    }

    @Override
    public void recordGameEvent(Activity activity, PlayerGameEvent gameEvent) {
        if (!notInitialized()) base.recordGameEvent(activity, gameEvent);
    }

    @Override
    public void recordGameEvents(Activity activity, List<PlayerGameEvent> gameEvents) {
        if (!notInitialized()) base.recordGameEvents(activity, gameEvents);
    }
}
