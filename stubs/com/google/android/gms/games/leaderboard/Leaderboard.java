/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String mId;
    private final String mName;

    public Leaderboard(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getLeaderboardId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }

    /** The service ranks every leaderboard highest first. */
    public int getScoreOrder() {
        return SCORE_ORDER_LARGER_IS_BETTER;
    }
}
