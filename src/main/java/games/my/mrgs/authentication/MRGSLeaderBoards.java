/*
 * Declares the leaderboard calls and their callbacks. Most calls come in pairs, taking an
 * MRGSLeaderboard or its id, while getMoreScores takes only an id. Score queries take timeSpan and
 * collection as plain ints, and the list queries also take a result count and a reload flag. Each
 * callback's onError carries the leaderboard id with the error, except the list callback's, which
 * carries the error alone.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Leaderboards on a games network: the list, their screens, scores and the player's submissions.
 */
public interface MRGSLeaderBoards {

    /**
     * Answers with a single score through MRGSGetScoreCallback, unlike the list queries.
     */
    void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(String leaderboardId, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getList(boolean refresh, MRGSLeaderboardListCallback callback);

    void getMoreScores(String leaderboardId, int maxResults, int pageDirection, MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void getTopScores(String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback);

    void show(String leaderboardId, MRGSShowLeaderboardCallback callback);

    void showAll(MRGSShowLeaderboardCallback callback);

    void submitScore(MRGSLeaderboard leaderboard, long score, MRGSSubmitScoreCallback callback);

    void submitScore(String leaderboardId, long score, MRGSSubmitScoreCallback callback);

    /**
     * Each accessor has a plain-named twin: getLeaderboardId and leaderboardId, getName and name.
     */
    interface MRGSLeaderboard {
        String getLeaderboardId();

        String getName();

        boolean isAscending();

        String leaderboardId();

        String name();
    }

    interface MRGSGetScoreCallback {
        void onSuccess(MRGSScore score);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(List<MRGSLeaderboard> leaderboards);

        void onError(MRGSError error);
    }

    interface MRGSGetScoreListCallback {
        void onSuccess(List<MRGSScore> scores);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        void onError(String leaderboardId, MRGSError error);
    }

    /**
     * Success carries a leaderboard id and a score.
     */
    interface MRGSSubmitScoreCallback {
        void onSuccess(String leaderboardId, long score);

        void onError(String leaderboardId, MRGSError error);
    }
}
