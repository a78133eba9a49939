/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.request;

import com.google.android.gms.games.internal.DataList;

import java.util.List;

public class GameRequestBuffer extends DataList<GameRequest> {
    public GameRequestBuffer(List<GameRequest> items) {
        super(items);
    }
}
