/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final long mRank;
    private final long mRawScore;
    private final Player mHolder;

    public LeaderboardScore(long rank, long rawScore, Player holder) {
        mRank = rank;
        mRawScore = rawScore;
        mHolder = holder;
    }

    public long getRank() {
        return mRank;
    }

    public String getDisplayRank() {
        return String.valueOf(mRank);
    }

    public long getRawScore() {
        return mRawScore;
    }

    public String getDisplayScore() {
        return String.valueOf(mRawScore);
    }

    public Player getScoreHolder() {
        return mHolder;
    }

    public String getScoreHolderDisplayName() {
        return mHolder.getDisplayName();
    }

    /** The items here hold their own values, so a frozen copy is the item itself. */
    public LeaderboardScore freeze() {
        return this;
    }
}
