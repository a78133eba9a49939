/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.internal.GamesDevice;
import com.google.android.gms.games.internal.GamesUiActivity;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import server.PlayGamesServer;

public class AchievementsClient {
    private final Activity mActivity;

    AchievementsClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * forceReload is ignored and each call asks the service. The Play Games client uses it to
     * decide whether locally cached data may answer.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            PlayGamesServer server = PlayGamesServer.get();
            List<Achievement> list = new ArrayList<>();
            for (PlayGamesServer.AchievementDef a : server.achievements()) {
                int state = server.unlocked(me, a.id) ? Achievement.STATE_UNLOCKED
                        : server.revealed(me, a.id) ? Achievement.STATE_REVEALED : Achievement.STATE_HIDDEN;
                list.add(new Achievement(a.id, a.name, a.totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                        state, server.steps(me, a.id), a.totalSteps));
            }
            return new AnnotatedData<>(new AchievementBuffer(list));
        });
    }

    public Task<Intent> getAchievementsIntent() {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            device.player();
            return new Intent(GamesUiActivity.ACTION_ACHIEVEMENTS).setClass(mActivity, GamesUiActivity.class);
        });
    }

    /** Sent without an answer; the service drops it when the player is not signed in. */
    public void unlock(String id) {
        GamesDevice device = GamesDevice.get();
        GamesDevice.call(() -> {
            PlayGamesServer.get().unlock(device.player(), id);
            return null;
        });
    }

    public Task<Void> revealImmediate(String id) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            if (PlayGamesServer.get().achievement(id) == null) {
                throw new ApiException(new Status(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement " + id));
            }
            PlayGamesServer.get().reveal(device.player(), id);
            return null;
        });
    }

    public void increment(String id, int numSteps) {
        GamesDevice device = GamesDevice.get();
        GamesDevice.call(() -> {
            String me = device.player();
            PlayGamesServer.get().setSteps(me, id, PlayGamesServer.get().steps(me, id) + numSteps);
            return null;
        });
    }

    /** True when this call unlocked the achievement. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            PlayGamesServer server = PlayGamesServer.get();
            PlayGamesServer.AchievementDef def = server.achievement(id);
            if (def == null || def.totalSteps <= 0) {
                throw new ApiException(new Status(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, "Not an incremental achievement: " + id));
            }
            boolean before = server.unlocked(me, id);
            server.setSteps(me, id, numSteps);
            return !before && server.unlocked(me, id);
        });
    }
}
