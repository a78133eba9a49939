/*
 * Runs achievement listing, unlocking, incrementing, revealing, step setting and the achievements
 * screen through the Play Games achievements client for an optional signed-in account. Each
 * operation first rejects a null callback or id with an exception. It then reports through the
 * callback if no account is present, then if no current activity exists, and only after that
 * builds a client from that activity and account. The overloads that take an MRGSAchievement
 * reduce to the id form. Results reach the callback either from the client's task listeners or,
 * for unlock and increment, right after the request is issued.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

final class GoogleGamesAchievements implements MRGSAchievements {

    /**
     * Request code passed to startActivityForResult when opening the achievements screen; the
     * screen's result comes back to the current activity's onActivityResult with this code.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * Fixed when the object is built, so working with a different signed-in account needs a new
     * instance.
     */
    private final Optional<GoogleSignInAccount> signInAccount;

    GoogleGamesAchievements(final Optional<GoogleSignInAccount> account) {
        this.signInAccount = account;
    }

    private boolean isNotLoggedIn() {
        return !signInAccount.isPresent();
    }

    @Override
    public void getList(boolean forceReload, final MRGSAchievementListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        // A missing account or activity is reported through the callback rather than thrown; only
        // null arguments throw.
        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        // The forceReload flag goes straight to the client's load call; the listener runs once the
        // task completes, whether it succeeded or failed.
        Games.getAchievementsClient(activity, signInAccount.get())
            .load(forceReload)
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                    return;
                }
                // The result is read only after a success check. The buffer inside it can still be
                // null and is handled as its own error.
                final AnnotatedData<AchievementBuffer> data = task.getResult();
                final AchievementBuffer buffer = data.get();
                if (buffer == null) {
                    callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                    return;
                }
                // Each achievement is copied out of the buffer by index and wrapped, so the buffer
                // can be released before the callback.
                final List<MRGSAchievement> ret = new ArrayList<>(buffer.getCount());
                for (int i = 0; i < buffer.getCount(); i++) {
                    final Achievement achievement = buffer.get(i).freeze();
                    ret.add(new GoogleGamesAchievement(achievement));
                }
                buffer.release();
                // An empty buffer still succeeds, with an empty list. The list keeps the buffer's
                // index order.
                callback.onSuccess(ret);
            });
    }

    @Override
    public void increment(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        // A null achievement throws NullPointerException here, before the id check in the overload
        // runs.
        this.increment(achievement.getAchievementId(), steps, callback);
    }

    @Override
    public void increment(String achievementId, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // This client call returns no task, so onSuccess below only means the request was handed
        // to the client. A later failure never reaches the callback. Steps are passed on without
        // any range check here.
        Games.getAchievementsClient(activity, signInAccount.get()).increment(achievementId, steps);

        callback.onSuccess(achievementId);
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        this.reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(final String achievementId, final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // Unlike unlock and increment, this waits for the client task. A failure reports a fixed
        // message without the task's exception.
        Games.getAchievementsClient(activity, signInAccount.get())
            .revealImmediate(achievementId)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                    return;
                }
                callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
            });
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        this.setSteps(achievement.getAchievementId(), steps, callback);
    }

    @Override
    public void setSteps(String achievementId, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // Waits for the client task like reveal. The step count is passed on as given.
        Games.getAchievementsClient(activity, signInAccount.get())
            .setStepsImmediate(achievementId, steps)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                    return;
                }
                callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
            });
    }

    @Override
    public void showAll(MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        // The intent is launched on the activity captured before the request. onSuccess fires once
        // the screen is started, not when the user closes it. A failure message includes the
        // exception text.
        Games.getAchievementsClient(activity, signInAccount.get())
            .getAchievementsIntent()
            .addOnSuccessListener(intent -> {
                activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                callback.onSuccess();
            })
            .addOnFailureListener(e -> callback.onError(AuthErrors.apiError(
                "GoogleGamesAchievements showAll error: " + e.getMessage()
            )));
    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        this.unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // Like increment, this issues the unlock without a task to wait on, so success is reported
        // as soon as the call returns.
        Games.getAchievementsClient(activity, signInAccount.get()).unlock(achievementId);

        callback.onSuccess(achievementId);
    }
}
