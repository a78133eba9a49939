/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.internal.GamesApiClient;
import com.google.android.gms.games.internal.GamesUiActivity;
import com.google.android.gms.games.internal.ResultFuture;

import java.util.ArrayList;
import java.util.List;

import server.PlayGamesServer;

public class Achievements {
    public interface LoadAchievementsResult extends Releasable, Result {
        AchievementBuffer getAchievements();
    }

    public void unlock(GoogleApiClient client, String id) {
        PlayGamesServer.get().unlock(GamesApiClient.player(client), id);
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        PlayGamesServer.get().setSteps(GamesApiClient.player(client), id, numSteps);
    }

    /**
     * forceReload is ignored here; every load reads the service afresh.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final String me = GamesApiClient.player(client);
        return new ResultFuture<>(() -> {
            PlayGamesServer server = PlayGamesServer.get();
            List<Achievement> list = new ArrayList<>();
            for (PlayGamesServer.AchievementDef a : server.achievements()) {
                int state = server.unlocked(me, a.id) ? Achievement.STATE_UNLOCKED
                        : server.revealed(me, a.id) ? Achievement.STATE_REVEALED : Achievement.STATE_HIDDEN;
                list.add(new Achievement(a.id, a.name, a.totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                        state, server.steps(me, a.id), a.totalSteps));
            }
            final AchievementBuffer buffer = new AchievementBuffer(list);
            return new LoadAchievementsResult() {
                @Override
                public AchievementBuffer getAchievements() {
                    return buffer;
                }

                @Override
                public Status getStatus() {
                    // The status is always STATUS_OK in this stub, while the library can report
                    // failures here.
                    return new Status(GamesStatusCodes.STATUS_OK);
                }

                @Override
                public void release() {
                    buffer.release();
                }
            };
        });
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        GamesApiClient.player(client);
        return new Intent(GamesUiActivity.ACTION_ACHIEVEMENTS).setClass(client.getContext(), GamesUiActivity.class);
    }
}
