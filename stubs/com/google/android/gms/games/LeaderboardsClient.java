/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.GamesDevice;
import com.google.android.gms.games.internal.GamesUiActivity;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import server.PlayGamesServer;

/** Scores ranked highest first (see Leaderboards.ranked); pages are windows of that ranking. */
public class LeaderboardsClient {
    /** What each loaded page was cut from, for loadMoreScores. */
    private static final Map<LeaderboardScoreBuffer, int[]> PAGES = new WeakHashMap<>();
    private static final Map<LeaderboardScoreBuffer, String> PAGE_BOARDS = new WeakHashMap<>();

    private final Activity mActivity;

    LeaderboardsClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * This holds only the scores. The Play Games client's LeaderboardScores also gives the
     * leaderboard and a release method.
     */
    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer mScores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            mScores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }
    }

    public void submitScore(String leaderboardId, long score) {
        GamesDevice device = GamesDevice.get();
        GamesDevice.call(() -> {
            PlayGamesServer.get().submitScore(leaderboardId, device.player(), score, System.currentTimeMillis());
            return null;
        });
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            device.player();
            List<Leaderboard> list = new ArrayList<>();
            for (Map.Entry<String, String> e : PlayGamesServer.get().leaderboards().entrySet()) {
                list.add(new Leaderboard(e.getKey(), e.getValue()));
            }
            return new AnnotatedData<>(new LeaderboardBuffer(list));
        });
    }

    /** The player's entry, or null data when the player has no score there. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            LeaderboardScore mine = null;
            for (LeaderboardScore s : ranked(me, leaderboardId, span, collection)) {
                if (s.getScoreHolder().getPlayerId().equals(me)) {
                    mine = s;
                }
            }
            return new AnnotatedData<>(mine);
        });
    }

    /**
     * forceReload is ignored and maxResults is not checked, so any count is cut from the ranking.
     * The Play Games client takes 1 to 25 scores a page and may answer from its cache unless
     * forceReload is true.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        return page(leaderboardId, span, collection, maxResults, false, -1);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        return page(leaderboardId, span, collection, maxResults, true, -1);
    }

    /** The page after (direction 0) or before (1) the given one, of maxResults scores. */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        int[] query = PAGES.get(buffer);
        if (query == null) {
            return GamesDevice.call(() -> {
                throw new IllegalArgumentException("Not a page of scores of this client");
            });
        }
        int from = pageDirection == 0 ? query[2] + query[3] : Math.max(0, query[2] - maxResults);
        return page(PAGE_BOARDS.get(buffer), query[0], query[1], maxResults, false, from);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            device.player();
            return new Intent(GamesUiActivity.ACTION_LEADERBOARDS).setClass(mActivity, GamesUiActivity.class)
                    .putExtra("leaderboard", leaderboardId);
        });
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            device.player();
            return new Intent(GamesUiActivity.ACTION_LEADERBOARDS).setClass(mActivity, GamesUiActivity.class);
        });
    }

    private Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int span, int collection, int maxResults, boolean centered, int start) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            List<LeaderboardScore> all = ranked(me, leaderboardId, span, collection);
            int from = Math.max(0, Math.min(start, all.size()));
            if (centered) {
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getScoreHolder().getPlayerId().equals(me)) {
                        from = Math.max(0, Math.min(i - maxResults / 2, all.size() - maxResults));
                    }
                }
            }
            List<LeaderboardScore> window = all.subList(from, Math.min(all.size(), from + maxResults));
            LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(window);
            synchronized (PAGES) {
                PAGES.put(buffer, new int[]{span, collection, from, window.size()});
                PAGE_BOARDS.put(buffer, leaderboardId);
            }
            return new AnnotatedData<>(new LeaderboardScores(buffer));
        });
    }

    private static List<LeaderboardScore> ranked(String me, String leaderboardId, int span, int collection) throws ApiException {
        if (PlayGamesServer.get().leaderboard(leaderboardId) == null) {
            throw new ApiException(new Status(GamesStatusCodes.STATUS_LEADERBOARD_UNKNOWN, "Unknown leaderboard " + leaderboardId));
        }
        return Leaderboards.ranked(me, leaderboardId, span, collection);
    }
}
