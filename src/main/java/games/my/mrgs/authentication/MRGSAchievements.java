/*
 * Declares the achievement calls of a games network and their callbacks. Each action on one
 * achievement comes in two overloads, taking either the achievement object or its id, and reports
 * through MRGSAchievementCallback, whose onSuccess and onError both carry the achievement id.
 * getList answers with a list through its own callback, and showAll with a plain success or error.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * The player's achievements on a games network.
 */
public interface MRGSAchievements {

    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    void increment(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void increment(String achievementId, int numSteps, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int numSteps, MRGSAchievementCallback callback);

    /**
     * Read-only view of one achievement, with its step counts, completion percent and image URIs.
     */
    interface MRGSAchievement {
        String getAchievementId();

        String getName();

        String getDescription();

        boolean isIncremental();

        int getState();

        int getCurrentSteps();

        int getTotalSteps();

        double getCompletionPercent();

        String getSocialId();

        String getRevealedImageUri();

        String getUnlockedImageUri();
    }

    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);

        void onError(MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);

        void onError(String achievementId, MRGSError error);
    }
}
