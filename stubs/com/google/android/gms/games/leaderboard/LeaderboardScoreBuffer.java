/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.internal.DataList;

import java.util.List;

public class LeaderboardScoreBuffer extends DataList<LeaderboardScore> {
    public LeaderboardScoreBuffer(List<LeaderboardScore> items) {
        super(items);
    }
}
