/*
 * Implements MRGS achievements on top of the Play Games AchievementsClient. Each operation follows
 * the same path: it checks its arguments, asks the shared authentication object whether a player
 * is logged in, takes the current activity from MRGService, and only then calls the client. Not
 * being logged in or having no attached activity is reported through the callback's error path.
 * Listing copies entries out of the buffer the client returns. Reveal and setSteps report the
 * outcome of the client task, while unlock and increment report success as soon as the request has
 * been issued.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

final class GooglePlayGamesAchievements implements MRGSAchievements
{
    /**
     * Request code passed with the achievements screen intent, so activity results from that
     * screen can be told apart.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    @NonNull
    private final GooglePlayGamesImpl authentication;

    /**
     * The authentication object is shared and is only used here to check the login state before
     * every call.
     */
    GooglePlayGamesAchievements(@NonNull GooglePlayGamesImpl authentication)
    {
        this.authentication = authentication;
    }

    @NonNull
    private AchievementsClient getAchievementsClient(@NonNull Activity activity)
    {
        // A fresh client is obtained for the given activity on each call rather than cached, so it
        // always matches the activity that is current at that moment.
        return PlayGames.getAchievementsClient(activity);
    }

    @Override
    public void getList(boolean forceReload, @NonNull final MRGSAchievementListCallback callback)
    {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        // The login check is asynchronous, so every branch below runs inside this callback and the
        // method itself returns immediately.
        authentication.isLoggedIn(isLoggedIn ->
        {
            if(!isLoggedIn)
            {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }
            // The activity is read only after the login check completes, because it may have
            // changed while the check was pending.
            Activity activity = MRGService.getInstance()
                .getCurrentActivity();
            if(activity == null)
            {
                callback.onError(AuthErrors.activityNotAttached());
            }
            else
            {
                // forceReload is passed straight to the client.
                getAchievementsClient(activity).load(forceReload)
                    .addOnCompleteListener(task ->
                    {
                        if(!task.isSuccessful())
                        {
                            callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                            return;
                        }
                        // The task result wraps the buffer, which is extracted here and checked
                        // for null before use.
                        AchievementBuffer buffer = task.getResult()
                            .get();
                        if(buffer == null)
                        {
                            callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                            return;
                        }
                        List<MRGSAchievement> list = new ArrayList<>(buffer.getCount());
                        for(int i = 0; i < buffer.getCount(); ++i)
                        {
                            Achievement achievement = buffer.get(i);
                            // freeze makes a copy that does not depend on the buffer, which must
                            // hold because the buffer is released right after this loop.
                            list.add(new GoogleGamesAchievement(achievement.freeze()));
                        }
                        // Released only after every entry has been frozen. An empty buffer still
                        // gets released and gives an empty list.
                        buffer.release();
                        callback.onSuccess(list);
                    });
            }
        });
    }

    @Override
    public void showAll(@NonNull final MRGSShowAchievementsCallback callback)
    {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        authentication.isLoggedIn(isLoggedIn ->
        {
            if(!isLoggedIn)
            {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance()
                .getCurrentActivity();
            if(activity == null)
            {
                callback.onError(AuthErrors.activityNotAttached());
            }
            else
            {
                getAchievementsClient(activity).getAchievementsIntent()
                    .addOnSuccessListener(intent ->
                    {
                        // The intent is launched from the same activity that produced the client.
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        // Success means the screen was started, not that the user has seen or
                        // closed it.
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> callback.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage())));
            }
        });
    }

    @Override
    public void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        // Delegates by id, so both overloads share the same login and activity checks.
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(@NonNull String achievementId, @NonNull final MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn ->
        {
            if(!isLoggedIn)
            {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance()
                .getCurrentActivity();
            if(activity == null)
            {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
            }
            else
            {
                // Success is reported right after the unlock request is issued, without waiting
                // for its task.
                getAchievementsClient(activity).unlock(achievementId);
                callback.onSuccess(achievementId);
            }
        });
    }

    @Override
    public void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(@NonNull String achievementId, @NonNull final MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn ->
        {
            if(!isLoggedIn)
            {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance()
                .getCurrentActivity();
            if(activity == null)
            {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
            }
            else
            {
                // Unlike unlock, this waits on the task and reports success or failure from its
                // outcome.
                getAchievementsClient(activity).revealImmediate(achievementId)
                    .addOnCompleteListener(task ->
                    {
                        if(task.isSuccessful())
                        {
                            callback.onSuccess(achievementId);
                        }
                        else
                        {
                            callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                        }
                    });
            }
        });
    }

    @Override
    public void increment(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        increment(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void increment(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn ->
        {
            if(!isLoggedIn)
            {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance()
                .getCurrentActivity();
            if(activity == null)
            {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
            }
            else
            {
                // Like unlock, the increment is issued and success is reported immediately.
                // numSteps is forwarded without checking its range here.
                getAchievementsClient(activity).increment(achievementId, numSteps);
                callback.onSuccess(achievementId);
            }
        });
    }

    @Override
    public void setSteps(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void setSteps(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback)
    {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn ->
        {
            if(!isLoggedIn)
            {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance()
                .getCurrentActivity();
            if(activity == null)
            {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
            }
            else
            {
                // The immediate variant returns a task, so the callback reflects whether the new
                // step count was applied.
                getAchievementsClient(activity).setStepsImmediate(achievementId, numSteps)
                    .addOnCompleteListener(task ->
                    {
                        if(task.isSuccessful())
                        {
                            callback.onSuccess(achievementId);
                        }
                        else
                        {
                            callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                        }
                    });
            }
        });
    }
}
