/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.Response;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboards kept as "lb.ID" = JSON array of entries {id, alias, score, time}, one per player
 * with the best score. Ranks go by score, highest first. The day and week filters keep entries
 * submitted in the last 24 hours and 7 days; this machine knows no friends, so FRIENDS_ALL_TIME
 * holds the local player only.
 */
public class LeaderboardsClient {
    private final AmazonGamesClient mClient;

    public LeaderboardsClient(AmazonGamesClient client) {
        mClient = client;
    }

    /**
     * As in every method here, userData is ignored, unlike GameCircle, which passes it back in the
     * response.
     */
    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Leaderboards)) {
            return new AGResponseHandle<>(new SubmitScoreResponse(ErrorCode.SERVICE_NOT_READY));
        }
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            return new AGResponseHandle<>(new SubmitScoreResponse(ErrorCode.DATA_VALIDATION_ERROR));
        }
        Player me = mClient.localPlayer();
        JSONArray entries = entries(leaderboardId);
        JSONArray kept = new JSONArray();
        long best = score;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (me.getPlayerId().equals(e.optString("id"))) {
                best = Math.max(best, e.optLong("score"));
            } else {
                kept.put(e);
            }
        }
        try {
            kept.put(new JSONObject().put("id", me.getPlayerId()).put("alias", me.getAlias())
                    .put("score", best).put("time", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mClient.store().edit().putString("lb." + leaderboardId, kept.toString()).apply();
        return new AGResponseHandle<>(new SubmitScoreResponse(ErrorCode.NONE));
    }

    public AGResponseHandle<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter, Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Leaderboards)) {
            return new AGResponseHandle<>(new GetScoresResponse(ErrorCode.SERVICE_NOT_READY, null));
        }
        if (filter == null || !mClient.store().contains("lb." + leaderboardId)) {
            return new AGResponseHandle<>(new GetScoresResponse(filter == null ? ErrorCode.DATA_VALIDATION_ERROR : ErrorCode.UNRECOGNIZED_ID, null));
        }
        return new AGResponseHandle<>(new GetScoresResponse(ErrorCode.NONE, ranked(leaderboardId, filter)));
    }

    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId, LeaderboardFilter filter, Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Leaderboards)) {
            return new AGResponseHandle<>(new GetPlayerScoreResponse(ErrorCode.SERVICE_NOT_READY, 0, 0));
        }
        if (filter != null) {
            String me = mClient.localPlayer().getPlayerId();
            for (Score s : ranked(leaderboardId, filter)) {
                if (s.getPlayer().getPlayerId().equals(me)) {
                    return new AGResponseHandle<>(new GetPlayerScoreResponse(ErrorCode.NONE, s.getScoreValue(), s.getRank()));
                }
            }
        }
        return new AGResponseHandle<>(new GetPlayerScoreResponse(filter == null ? ErrorCode.DATA_VALIDATION_ERROR : ErrorCode.UNRECOGNIZED_ID, 0, 0));
    }

    public AGResponseHandle<RequestResponse> showLeaderboardsOverlay(Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Leaderboards)) {
            return new AGResponseHandle<>(new Response(ErrorCode.SERVICE_NOT_READY));
        }
        List<String> lines = new ArrayList<>();
        for (String key : new TreeMap<>(mClient.store().getAll()).keySet()) {
            if (key.startsWith("lb.")) {
                for (Score s : ranked(key.substring(3), LeaderboardFilter.GLOBAL_ALL_TIME)) {
                    lines.add(key.substring(3) + " #" + s.getRank() + " " + s.getPlayer().getAlias() + " " + s.getScoreValue());
                }
            }
        }
        mClient.showOverlay("Leaderboards", lines);
        return new AGResponseHandle<>(new Response(ErrorCode.NONE));
    }

    private JSONArray entries(String leaderboardId) {
        try {
            return new JSONArray(mClient.store().getString("lb." + leaderboardId, "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Score> ranked(String leaderboardId, LeaderboardFilter filter) {
        long now = System.currentTimeMillis();
        long since = filter == LeaderboardFilter.GLOBAL_DAY ? now - 86_400_000L
                : filter == LeaderboardFilter.GLOBAL_WEEK ? now - 7 * 86_400_000L : Long.MIN_VALUE;
        String me = mClient.localPlayer().getPlayerId();
        List<JSONObject> kept = new ArrayList<>();
        JSONArray entries = entries(leaderboardId);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e.optLong("time") >= since && (filter != LeaderboardFilter.FRIENDS_ALL_TIME || me.equals(e.optString("id")))) {
                kept.add(e);
            }
        }
        kept.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        List<Score> scores = new ArrayList<>();
        for (JSONObject e : kept) {
            scores.add(new Score(e.optLong("score"), scores.size() + 1, new Player(e.optString("id"), e.optString("alias"), "")));
        }
        return scores;
    }
}
