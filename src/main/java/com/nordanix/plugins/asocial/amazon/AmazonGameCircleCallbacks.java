/*
 * Callbacks through which the GameCircle bridge reports each asynchronous result to the engine:
 * service readiness, player info, achievement progress, percentile, hidden and unlocked state,
 * score submission, and leaderboard retrieval, score and rank.
 */
package com.nordanix.plugins.asocial.amazon;

import com.nordanix.plugins.asocial.SocialUser;

/**
 * What AmazonGameCircleGlu reports to the engine.
 */
public interface AmazonGameCircleCallbacks {
    void onAmazonGamesClientServiceReady(boolean ready);

    void onPlayerInfoRetrievalComplete(SocialUser user);

    /** "achievementId|true" or "achievementId|false". */
    void onUpdateProgressComplete(String result);

    void onGetAchivementPercentileComplete(float progress);

    void onAchievementHiddenComplete(boolean hidden);

    void onAchievementUnlockedComplete(boolean unlocked);

    /** "leaderboardId|true" or "leaderboardId|false". */
    void onSubmitScoreComplete(String result);

    /**
     * A failure carries the leaderboard id and a reason text, so the engine can tell which request
     * failed.
     */
    void onLeaderboardRetrievalFailed(String leaderboardId, String reason);

    void onLeaderboardRetrievedSuccessfully(String leaderboardId, String filter, int count);

    void onGetLBScoreComplete(String leaderboardId, long score);

    void onGetLBRankComplete(String leaderboardId, int rank);
}
