/*
 * Runs leaderboard requests through the Play Games leaderboards client for the current Activity
 * and reports each outcome to the caller's callback. Each public request checks sign-in and then
 * an attached Activity; if either is missing it reports an error and returns without calling Play
 * Games. Score queries then fetch the current user from the authentication object, so each
 * returned score carries that user. Top and player-centered loads store the returned page in
 * prevResult under its leaderboard id, and getMoreScores pages from that stored page, so it has to
 * follow one of them for the same id. The overloads that take a leaderboard object only read its
 * id and forward.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Leaderboard operations backed by the Play Games client; every public call reports "not logged
 * in" when the authentication object says the player is not signed in.
 */
final class GooglePlayGamesLeaderBoards implements MRGSLeaderBoards {

    /**
     * Request code that show and showAll pass to startActivityForResult, so the results of both
     * screens arrive with this code.
     */
    static final int LEADERBOARD_REQUEST_CODE = 2;
    private final MRGSAuthentication authentication;
    // Last loaded score page per leaderboard, used by getMoreScores for paging.
    private final HashMap<String, LeaderboardScoreBuffer> prevResult;

    /**
     * The same authentication object answers the isLoggedIn checks and the getCurrentUser lookups
     * that supply the user attached to each score.
     */
    GooglePlayGamesLeaderBoards(MRGSAuthentication authentication) {
        this.authentication = authentication;
        this.prevResult = new HashMap<>();
    }

    @Override
    public void getCurrentPlayerScore(MRGSLeaderboard leaderboard, final int timeSpan, final int collection, final MRGSGetScoreCallback callback) {
        MRGSLog.function();

        // The leaderboard object is dereferenced before any check, so it must be non-null.
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
    }

    @Override
    public void getCurrentPlayerScore(final String leaderboardId, final int timeSpan, final int collection, final MRGSGetScoreCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");

        // Sign-in is checked before the Activity, so when both are missing the caller gets
        // notLoggedIn.
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        // The Activity is read once and captured by the listeners below, so a later change of the
        // current Activity does not affect this request.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // Scores are loaded only after the current user resolves. If the user lookup fails, its
        // error goes to the caller unchanged, together with the leaderboard id.
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                PlayGames.getLeaderboardsClient(activity)
                        .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                // Fallback text, replaced by the task's exception message when
                                // that message is non-null.
                                String errorDescription = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                // Reading the exception sits inside a catch-all, so any throwable
                                // raised here is only logged and control still reaches the onError
                                // call below.
                                try {
                                    final Exception exception = task.getException();
                                    if (exception != null && exception.getMessage() != null) {
                                        errorDescription = exception.getMessage();
                                        MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + exception);
                                    }
                                } catch (Throwable throwable) {
                                    MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + throwable);
                                }
                                callback.onError(leaderboardId, AuthErrors.apiError(errorDescription));
                                return;
                            }

                            AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData = task.getResult();

                            // A successful task can still wrap a null score, and that case is
                            // reported as an API error, not as a success.
                            LeaderboardScore score = leaderboardScoreAnnotatedData.get();
                            if (score != null) {
                                // The wrapper keeps the requested leaderboard id, not an id read
                                // from the score.
                                callback.onSuccess(new GoogleGamesScore(leaderboardId, score, user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("MRGSGoogleGames" +
                                        " getCurrentPlayerScore, failed: LeaderboardScore is null"));
                            }
                        });
            }

            @Override
            public void onError(final MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void getList(final boolean refresh, final MRGSLeaderboardListCallback callback) {
        MRGSLog.function();

        // Unlike the score queries, this method needs no user, so it skips getCurrentUser.
        Preconditions.checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        // refresh is passed as the forceReload flag, so false lets Play Games answer from its
        // cached data.
        PlayGames.getLeaderboardsClient(currentActivity)
                .loadLeaderboardMetadata(refresh)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        callback.onError(AuthErrors.apiError("Couldn't get leaderboards list."));
                        return;
                    }

                    // getResult is called only after the success check, because on a failed Task
                    // it throws instead of returning.
                    final LeaderboardBuffer leaderboardBuffer = task.getResult().get();
                    if (leaderboardBuffer == null) {
                        callback.onError(AuthErrors.apiError("LeaderboardBuffer is null."));
                        return;
                    }

                    // Each entry is wrapped in GoogleGamesLeaderBoard in buffer order, and an
                    // empty buffer gives an empty list to onSuccess.
                    final List<MRGSLeaderboard> leaderboardList = new ArrayList<>(leaderboardBuffer.getCount());
                    for (int i = 0; i < leaderboardBuffer.getCount(); i++) {
                        final Leaderboard leaderboard = leaderboardBuffer.get(i);
                        leaderboardList.add(new GoogleGamesLeaderBoard(leaderboard));
                    }
                    callback.onSuccess(leaderboardList);
                });
    }

    @Override
    public void getMoreScores(final String leaderboardId, final int maxResults, final int pageDirection, final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                // Paging needs the page stored by an earlier top or player-centered load for this
                // id. Without one, the call succeeds with an empty list and sends no request.
                final LeaderboardScoreBuffer scoreBuffer = prevResult.get(leaderboardId);

                if (scoreBuffer == null) {
                    callback.onSuccess(Collections.<MRGSScore>emptyList());
                    return;
                }

                // maxResults and pageDirection are passed to Play Games unchecked, and the client
                // pages relative to the stored buffer.
                PlayGames.getLeaderboardsClient(activity)
                        .loadMoreScores(scoreBuffer, maxResults, pageDirection)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData = task.getResult();
                            LeaderboardsClient.LeaderboardScores leaderboardScores = leaderboardScoresAnnotatedData.get();
                            if (leaderboardScores != null) {
                                final LeaderboardScoreBuffer nextScoreBuffer = leaderboardScores.getScores();
                                // getMRGSScores replaces the stored page with this one, so the
                                // next call pages from here. For example, after getTopScores
                                // returns 10 entries, one getMoreScores may return 10 more, and
                                // the stored page becomes that second page. If the next call
                                // returns 0 entries, the stored page is dropped and any further
                                // getMoreScores returns an empty list.
                                callback.onSuccess(getMRGSScores(leaderboardId, nextScoreBuffer, user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
            }

            @Override
            public void onError(final MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void getPlayerCenteredScores(MRGSLeaderboard leaderboard, final int timeSpan, final int collection, final int maxResult, final boolean forceReload, final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceReload, callback);
    }

    @Override
    public void getPlayerCenteredScores(final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceReload, final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                // With forceReload true, Play Games reloads instead of answering from its cache.
                PlayGames.getLeaderboardsClient(activity)
                        .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResult, forceReload)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData = task.getResult();
                            LeaderboardsClient.LeaderboardScores leaderboardScores = leaderboardScoresAnnotatedData.get();

                            if (leaderboardScores != null) {
                                // This page becomes the starting point for getMoreScores on this
                                // id.
                                final LeaderboardScoreBuffer scoreBuffer = leaderboardScores.getScores();
                                callback.onSuccess(getMRGSScores(leaderboardId, scoreBuffer, user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
            }

            @Override
            public void onError(final MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void getTopScores(MRGSLeaderboard leaderboard, final int timeSpan, final int collection, final int maxResult, final boolean forceReload, final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceReload, callback);
    }

    @Override
    public void getTopScores(final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceReload, final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                // The time span, collection and maxResult arguments go to Play Games as received.
                PlayGames.getLeaderboardsClient(activity)
                        .loadTopScores(leaderboardId, timeSpan, collection, maxResult, forceReload)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData = task.getResult();
                            LeaderboardsClient.LeaderboardScores leaderboardScores = leaderboardScoresAnnotatedData.get();

                            if (leaderboardScores != null) {
                                final LeaderboardScoreBuffer scoreBuffer = leaderboardScores.getScores();
                                // As with player-centered scores, this page replaces any earlier
                                // stored page for the id, so paging continues from whichever load
                                // finished last.
                                callback.onSuccess(getMRGSScores(leaderboardId, scoreBuffer, user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        show(leaderboard.getLeaderboardId(), callback);
    }

    @Override
    public void show(final String leaderboardId, final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // onSuccess fires as soon as the screen is launched, not when the user closes it. A
        // failure is reported with an empty id, not with the requested one.
        PlayGames.getLeaderboardsClient(activity)
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(intent -> {
                    activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                    callback.onSuccess();
                }).addOnFailureListener(e -> callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage())));
    }

    @Override
    public void showAll(final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        if (isNotLoggedIn()) {
            // No single leaderboard is involved here, so every error is reported with an empty id.
            callback.onError("", AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError("", AuthErrors.activityNotAttached());
            return;
        }

        // Opens the list of all leaderboards, using the same request code as show.
        PlayGames.getLeaderboardsClient(activity)
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(intent -> {
                    activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                    callback.onSuccess();
                }).addOnFailureListener(e -> callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage())));
    }

    @Override
    public void submitScore(final MRGSLeaderboard leaderboard, final long score, final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();

        submitScore(leaderboard.getLeaderboardId(), score, callback);
    }

    @Override
    public void submitScore(final String leaderboardId, final long score, final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // No Task is observed here, so onSuccess only means the score was handed to the client.
        // The score it reports back is the value passed in, not a confirmed result.
        PlayGames.getLeaderboardsClient(activity)
                .submitScore(leaderboardId, score);
        callback.onSuccess(leaderboardId, score);
    }

    /**
     * Wraps every entry of the page with the same player, and records or clears the page for later
     * paging as a side effect.
     */
    private List<MRGSScore> getMRGSScores(final String leaderboardId, final LeaderboardScoreBuffer leaderboardScoreBuffer, MRGSUser player) {
        // The list is sized to the page, so an empty page gives an empty list, never null.
        final List<MRGSScore> scoreList = new ArrayList<>(leaderboardScoreBuffer.getCount());

        if (leaderboardScoreBuffer.getCount() == 0) {
            // An empty page ends paging for this id, because getMoreScores then finds no stored
            // buffer.
            prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < leaderboardScoreBuffer.getCount(); i++) {
                scoreList.add(new GoogleGamesScore(leaderboardId, leaderboardScoreBuffer.get(i), player));
            }

            // put overwrites any earlier page stored for the same id.
            prevResult.put(leaderboardId, leaderboardScoreBuffer);
        }

        return scoreList;
    }

    /**
     * The state is read from the authentication object on each call, so a sign-out takes effect on
     * the next request.
     */
    private boolean isNotLoggedIn() {
        return !authentication.isLoggedIn();
    }
}
