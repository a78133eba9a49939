/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.internal.GamesApiClient;
import com.google.android.gms.games.internal.GamesUiActivity;
import com.google.android.gms.games.internal.ResultFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import server.PlayGamesServer;

/**
 * Scores ranked highest first. The daily and weekly spans keep scores made in the last 24 hours
 * and 7 days; the social collection keeps the player and their friends.
 */
public class Leaderboards {
    public interface LoadScoresResult extends Releasable, Result {
        LeaderboardScoreBuffer getScores();
    }

    public interface LoadPlayerScoreResult extends Result {
        /** Null when the player has no score there. */
        LeaderboardScore getScore();
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        PlayGamesServer.get().submitScore(leaderboardId, GamesApiClient.player(client), score, System.currentTimeMillis());
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(GamesApiClient.player(client), leaderboardId, span, leaderboardCollection, maxResults, false);
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(GamesApiClient.player(client), leaderboardId, span, leaderboardCollection, maxResults, true);
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
        final String me = GamesApiClient.player(client);
        return new ResultFuture<>(() -> {
            LeaderboardScore mine = null;
            for (LeaderboardScore s : ranked(me, leaderboardId, span, leaderboardCollection)) {
                if (s.getScoreHolder().getPlayerId().equals(me)) {
                    mine = s;
                }
            }
            final LeaderboardScore score = mine;
            final Status status = new Status(PlayGamesServer.get().leaderboard(leaderboardId) == null ? GamesStatusCodes.STATUS_LEADERBOARD_UNKNOWN : GamesStatusCodes.STATUS_OK);
            return new LoadPlayerScoreResult() {
                @Override
                public LeaderboardScore getScore() {
                    return score;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            };
        });
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        GamesApiClient.player(client);
        return new Intent(GamesUiActivity.ACTION_LEADERBOARDS).setClass(client.getContext(), GamesUiActivity.class);
    }

    /**
     * maxResults is not held to the service's range of 1 to 25: a larger value returns that many
     * rows, zero returns none, and a negative value makes subList throw, so the load ends with
     * that error.
     */
    private PendingResult<LoadScoresResult> load(String me, String leaderboardId, int span, int collection, int maxResults, boolean centered) {
        return new ResultFuture<>(() -> {
            List<LeaderboardScore> all = ranked(me, leaderboardId, span, collection);
            int from = 0;
            if (centered) {
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getScoreHolder().getPlayerId().equals(me)) {
                        from = Math.max(0, Math.min(i - maxResults / 2, all.size() - maxResults));
                    }
                }
            }
            final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(all.subList(from, Math.min(all.size(), from + maxResults)));
            final Status status = new Status(PlayGamesServer.get().leaderboard(leaderboardId) == null ? GamesStatusCodes.STATUS_LEADERBOARD_UNKNOWN : GamesStatusCodes.STATUS_OK);
            return new LoadScoresResult() {
                @Override
                public LeaderboardScoreBuffer getScores() {
                    return buffer;
                }

                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public void release() {
                    buffer.release();
                }
            };
        });
    }

    /** The scores kept for the span and collection, best first, ranked from 1. */
    public static List<LeaderboardScore> ranked(String me, String leaderboardId, int span, int collection) {
        PlayGamesServer server = PlayGamesServer.get();
        long now = System.currentTimeMillis();
        // Daily and weekly are rolling windows ending now, not the fixed daily and weekly resets
        // of the service; any other span value, such as all-time, keeps every score.
        long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? now - 86_400_000L
                : span == LeaderboardVariant.TIME_SPAN_WEEKLY ? now - 7 * 86_400_000L : Long.MIN_VALUE;
        Set<String> friends = server.friends(me);
        List<PlayGamesServer.ScoreEntry> kept = new ArrayList<>();
        for (PlayGamesServer.ScoreEntry e : server.scores(leaderboardId)) {
            if (e.time >= since && (collection != LeaderboardVariant.COLLECTION_SOCIAL || e.playerId.equals(me) || friends.contains(e.playerId))) {
                kept.add(e);
            }
        }
        kept.sort((a, b) -> Long.compare(b.score, a.score));
        List<LeaderboardScore> out = new ArrayList<>();
        for (PlayGamesServer.ScoreEntry e : kept) {
            out.add(new LeaderboardScore(out.size() + 1, e.score, new Player(e.playerId, server.displayName(e.playerId))));
        }
        return out;
    }
}
