/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.games.internal.GamesDevice;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        GamesDevice.get().initialized = true;
    }
}
