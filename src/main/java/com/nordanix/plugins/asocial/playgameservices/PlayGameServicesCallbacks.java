package com.nordanix.plugins.asocial.playgameservices;

/**
 * What PlayGameServicesImpl reports to the engine.
 */
public interface PlayGameServicesCallbacks {
    void onSignInSucceeded();

    void onSignInFailed();

    /** Top or player-centred scores loaded: count of them, or -1 with the status code on failure. */
    void onLeaderboardScoresLoaded(String leaderboardId, int count, int statusCode);

    /** The player's score and rank, -1 and -1 when the player has none. */
    void onPlayerLeaderboardScoreLoaded(String leaderboardId, long score, long rank);

    void onAchievementsLoaded(int count);

    void onCloudLoadComplete(boolean success);

    void onCloudSaveComplete(boolean success);

    /** The saved game on the service and the one on the device differ: answer with ResolveConflict. */
    void onCloudConflict();

    /** The gift and wish requests received and not accepted yet. */
    void onNewRequestsUpdated(int gifts, int wishes);

    /** Requests accepted in the inbox screen, waiting for acceptPendingRequest. */
    void onPendingAcceptedRequests(int count);

    void onRequestAccepted(String requestId, boolean success);

    void onGiftingRequestSent(boolean success);
}
