/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesApiClient;

import server.PlayGamesServer;

public class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return GamesApiClient.player(client);
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        String id = GamesApiClient.player(client);
        return new Player(id, PlayGamesServer.get().displayName(id));
    }
}
