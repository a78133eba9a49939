/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.internal.GamesApiClient;
import com.google.android.gms.games.internal.ResultFuture;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshots;

import server.PlayGamesServer;

public final class Games {
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();
    public static final Snapshots Snapshots = new Snapshots();
    public static final Requests Requests = new Requests();

    /** Signs the player out of the game: the listeners stop; the client disconnects. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        final String me = GamesApiClient.player(client);
        PlayGamesServer.get().listen(me, null);
        client.disconnect();
        return new ResultFuture<>(() -> new Status(GamesStatusCodes.STATUS_OK));
    }
}
