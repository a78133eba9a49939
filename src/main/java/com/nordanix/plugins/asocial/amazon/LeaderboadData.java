package com.nordanix.plugins.asocial.amazon;

/**
 * One retrieved leaderboard entry (the class name is spelt as its callers spell it).
 */
public class LeaderboadData {
    public final long mScore;
    public final int mRank;
    public final String mPlayerName;
    public final String mPlayerId;

    public LeaderboadData(long score, int rank, String playerName, String playerId) {
        mScore = score;
        mRank = rank;
        mPlayerName = playerName;
        mPlayerId = playerId;
    }
}
