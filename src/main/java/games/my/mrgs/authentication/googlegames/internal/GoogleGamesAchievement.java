/*
 * Adapts a Play Games Achievement to the MRGSAchievement interface, reading through to the wrapped
 * object on every call rather than caching values. Step counts are reported as zero for
 * achievements that are not incremental, and the completion value is worked out from either the
 * unlock state or the step counts.
 */
package games.my.mrgs.authentication.googlegames.internal;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    private final Achievement achievement;

    GoogleGamesAchievement(final Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public String achievementId() {
        return this.achievement.getAchievementId();
    }

    /**
     * The short-named accessors give the same results as the matching get-prefixed methods, so
     * both naming styles agree.
     */
    @Override
    public double completionPercent() {
        return this.getCompletionPercent();
    }

    @Override
    public int currentSteps() {
        return this.getCurrentSteps();
    }

    @Override
    public String description() {
        return this.achievement.getDescription();
    }

    @Override
    public String getAchievementId() {
        return this.achievement.getAchievementId();
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage. A standard achievement gives 1 when
     * unlocked and 0 otherwise. An incremental one with 3 of 10 steps gives 0.3. An incremental
     * one with zero total steps gives -1 instead of dividing by zero.
     */
    @Override
    public double getCompletionPercent() {
        if (!this.isIncremental()) {
            return (this.getState() == Achievement.STATE_UNLOCKED) ? 1 : 0;
        }

        if (this.getTotalSteps() == 0) {
            return -1;
        }

        return (double)this.getCurrentSteps() / this.getTotalSteps();
    }

    @Override
    public int getCurrentSteps() {
        // Non-incremental achievements give 0 here without querying the wrapped achievement's step
        // count.
        if (this.isIncremental()) {
            return this.achievement.getCurrentSteps();
        }
        return 0;
    }

    @Override
    public String getDescription() {
        return this.achievement.getDescription();
    }

    @Override
    public String getName() {
        return this.achievement.getName();
    }

    @Override
    public int getState() {
        return this.achievement.getState();
    }

    @Override
    public int getTotalSteps() {
        if (this.isIncremental()) {
            return this.achievement.getTotalSteps();
        }
        return 0;
    }

    @Override
    public boolean isIncremental() {
        return this.achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public String name() {
        return this.achievement.getName();
    }

    @Override
    public int state() {
        return this.achievement.getState();
    }

    @Override
    public int totalSteps() {
        return this.getTotalSteps();
    }
}
