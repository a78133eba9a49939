/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.internal.GamesDevice;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.ArrayList;
import java.util.List;

import server.PlayGamesServer;

/** Events are kept on the device until an upload sends them to the service. */
public class GameStatsClient {
    private static final List<PlayerGameEvent> PENDING = new ArrayList<>();

    GameStatsClient(Activity activity) {
    }

    public void recordEvent(PlayerGameEvent event) {
        synchronized (PENDING) {
            PENDING.add(event);
        }
    }

    public void recordEvents(List<PlayerGameEvent> events) {
        synchronized (PENDING) {
            PENDING.addAll(events);
        }
    }

    public void requestEventsUpload() {
        GamesDevice device = GamesDevice.get();
        GamesDevice.call(() -> {
            String me = device.player();
            List<PlayerGameEvent> sent;
            synchronized (PENDING) {
                sent = new ArrayList<>(PENDING);
                PENDING.clear();
            }
            for (PlayerGameEvent e : sent) {
                PlayGamesServer.get().recordEvent(me, e.getEventName(), e.getIncrement());
            }
            return null;
        });
    }
}
