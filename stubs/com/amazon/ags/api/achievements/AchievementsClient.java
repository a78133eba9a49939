/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Achievements of the local player, kept as "ach.ID" = progress (0..100). An achievement that no
 * progress has been reported for is hidden and locked; 100 unlocks it.
 */
public class AchievementsClient {
    private final AmazonGamesClient mClient;

    public AchievementsClient(AmazonGamesClient client) {
        mClient = client;
    }

    /**
     * userData is never read, so no response hands it back, unlike GameCircle, whose responses
     * return the userData passed with the request.
     */
    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete, Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Achievements)) {
            return new AGResponseHandle<>(new UpdateProgressResponse(ErrorCode.SERVICE_NOT_READY));
        }
        if (achievementId == null || achievementId.isEmpty() || percentComplete < 0f || Float.isNaN(percentComplete)) {
            return new AGResponseHandle<>(new UpdateProgressResponse(ErrorCode.DATA_VALIDATION_ERROR));
        }
        float before = mClient.store().getFloat("ach." + achievementId, 0f);
        float now = Math.max(before, Math.min(100f, percentComplete));
        mClient.store().edit().putFloat("ach." + achievementId, now).apply();
        if (before < 100f && now >= 100f) {
            mClient.popUp("Achievement unlocked: " + achievementId);
        }
        return new AGResponseHandle<>(new UpdateProgressResponse(ErrorCode.NONE));
    }

    public AGResponseHandle<GetAchievementResponse> getAchievement(String achievementId, Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Achievements)) {
            return new AGResponseHandle<>(new GetAchievementResponse(ErrorCode.SERVICE_NOT_READY, null));
        }
        String key = "ach." + achievementId;
        boolean reported = mClient.store().contains(key);
        return new AGResponseHandle<>(new GetAchievementResponse(ErrorCode.NONE,
                new Achievement(achievementId, mClient.store().getFloat(key, 0f), !reported)));
    }

    public AGResponseHandle<RequestResponse> showAchievementsOverlay(Object... userData) {
        if (!mClient.serves(AmazonGamesFeature.Achievements)) {
            return new AGResponseHandle<>(new Response(ErrorCode.SERVICE_NOT_READY));
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(mClient.store().getAll()).entrySet()) {
            if (e.getKey().startsWith("ach.")) {
                lines.add(e.getKey().substring(4) + ": " + e.getValue() + "%");
            }
        }
        mClient.showOverlay("Achievements", lines);
        return new AGResponseHandle<>(new Response(ErrorCode.NONE));
    }
}
