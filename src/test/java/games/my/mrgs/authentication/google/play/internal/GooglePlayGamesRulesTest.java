/*
 * Checks two parts of the Google Play Games module. First, how GoogleGamesAchievement turns an
 * Achievement's type, state and steps into a completion fraction. Second, how
 * ShowSavedGamesResultReceiver maps each reply of the saved-games picker to a result. percent
 * builds an achievement from a type, a state and its current and total steps. data wraps an Intent
 * in a Bundle under the key data, as the receiver is sent it.
 */
package games.my.mrgs.authentication.google.play.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.internal.SnapshotPickerActivity;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import games.my.mrgs.authentication.google.play.internal.snapshot.ShowSavedGamesResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Achievement completion and the picker's answers as the SDK reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GooglePlayGamesRulesTest {

    private static double percent(int type, int state, int current, int total) {
        return new GoogleGamesAchievement(new Achievement("a", "A", type, state, current, total)).getCompletionPercent();
    }

    @Test
    public void completionIsAFractionOfStepsOrAllOrNothing() {
        // For an incremental achievement the fraction is current over total, so 3 of 10 gives 0.3.
        // A total of 0 gives 0 instead of a division by zero.
        assertEquals(0.3, percent(Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 3, 10), 1e-9);
        assertEquals(0.0, percent(Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 3, 0), 1e-9);
        // A standard achievement is all or nothing: unlocked gives 1.0 and revealed gives 0.0,
        // whatever the steps.
        assertEquals(1.0, percent(Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0, 0), 1e-9);
        assertEquals(0.0, percent(Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0), 1e-9);
    }

    @Test
    public void pickerAnswers() {
        List<String> got = new ArrayList<>();
        // With a main-looper Handler the receiver posts each result, so results are collected only
        // when idleMainLooper runs.
        ShowSavedGamesResultReceiver receiver = new ShowSavedGamesResultReceiver(new Handler(Looper.getMainLooper()), r -> got.add(r.toString()));
        // There are six replies, in order: canceled, OK with no bundle, a new-save flag, a chosen
        // snapshot's metadata, an empty intent, and a reconnect code with a null intent.
        receiver.send(Activity.RESULT_CANCELED, null);
        receiver.send(Activity.RESULT_OK, null);
        receiver.send(Activity.RESULT_OK, data(new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true)));
        receiver.send(Activity.RESULT_OK, data(new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", new SnapshotMetadata("slot1", "", 0))));
        receiver.send(Activity.RESULT_OK, data(new Intent()));
        receiver.send(SnapshotPickerActivity.RESULT_RECONNECT_REQUIRED, data(null));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Each failure is an MRGSError with code 4 and a text of its own.
        assertEquals("[ShowSavedGamesResult{canceled}, ShowSavedGamesResult{error=MRGSError{domain=games.my.mrgs, code=4, text=Result bundle is null}}, "
                + "ShowSavedGamesResult{new}, ShowSavedGamesResult{uniqueName='slot1'}, "
                + "ShowSavedGamesResult{error=MRGSError{domain=games.my.mrgs, code=4, text=Unknown result}}, "
                + "ShowSavedGamesResult{error=MRGSError{domain=games.my.mrgs, code=4, text=Result intent is null}}]", got.toString());
    }

    private static Bundle data(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", intent);
        return bundle;
    }
}
