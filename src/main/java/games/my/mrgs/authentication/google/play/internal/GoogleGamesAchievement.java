/*
 * Adapts a Play Games Achievement to the MRGS achievement interface by delegating each getter to
 * the wrapped object. It normalises values for non-incremental achievements and works out a
 * completion fraction from the step counts. It always reports the Google Play Games social id.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement
{
    @NonNull
    private final Achievement achievement;

    GoogleGamesAchievement(@NonNull Achievement achievement)
    {
        this.achievement = achievement;
    }

    @Override
    @NonNull
    public String getAchievementId()
    {
        return achievement.getAchievementId();
    }

    @Override
    @NonNull
    public String getName()
    {
        return achievement.getName();
    }

    @Override
    public String getDescription()
    {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental()
    {
        // Every step-related getter below branches on this, so non-incremental achievements never
        // expose the wrapped step counts.
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState()
    {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps()
    {
        // Non-incremental achievements report 0 steps instead of passing through whatever the
        // wrapped object holds.
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int getTotalSteps()
    {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public double getCompletionPercent()
    {
        if(!isIncremental())
        {
            // A non-incremental achievement is all or nothing: 1 when unlocked, otherwise 0.
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        }
        int total = getTotalSteps();
        // Guards against dividing by zero when an incremental achievement reports no total steps.
        if(total == 0)
        {
            return 0d;
        }
        int current = getCurrentSteps();
        // The result is a fraction in 0..1, not a percentage. For example, 3 current steps of 10
        // total returns 0.3.
        return current / (double) total;
    }

    @Override
    public String getSocialId()
    {
        return MRGSGooglePlayGames.SOCIAL_ID;
    }

    @Override
    @Nullable
    public String getRevealedImageUri()
    {
        // Converts the image Uri to a string, and returns null when the achievement has no
        // revealed image.
        return achievement.getRevealedImageUri() == null ? null : achievement.getRevealedImageUri().toString();
    }

    @Override
    @Nullable
    public String getUnlockedImageUri()
    {
        return achievement.getUnlockedImageUri() == null ? null : achievement.getUnlockedImageUri().toString();
    }
}
