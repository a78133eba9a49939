/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.internal.GamesDevice;
import com.google.android.gms.tasks.Task;

import server.PlayGamesServer;

public class PlayersClient {
    PlayersClient(Activity activity) {
    }

    public Task<Player> getCurrentPlayer() {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> player(device.player()));
    }

    public Task<AnnotatedData<Player>> getCurrentPlayer(boolean forceReload) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> new AnnotatedData<>(player(device.player())));
    }

    private static Player player(String id) {
        return new Player(id, PlayGamesServer.get().displayName(id));
    }
}
