/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.internal.GamesDevice;

/** The v2 clients; asking for one before PlayGamesSdk.initialize fails. */
public final class PlayGames {
    private PlayGames() {
    }

    private static Activity check(Activity activity) {
        if (!GamesDevice.get().initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize() was not called.");
        }
        return activity;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(check(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(check(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(check(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(check(activity));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(check(activity));
    }

    public static GameStatsClient getGameStatsClient(Activity activity) {
        return new GameStatsClient(check(activity));
    }
}
