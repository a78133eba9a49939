/*
 * Robolectric tests of two plugins inside a UnityPlayerActivity. JUnit builds this activity anew
 * for each test, since each test gets a new instance. One test requests pointer capture through
 * MouseInputWrapper, sends mouse events through MouseJob, and records what the listener receives.
 * The other runs FANCurser twice and expects the test hash stored in the "FANCurser" preferences
 * to appear in the last AudienceNetwork log entry.
 */
package ru.qualevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import device.Logcat;
import device.jobs.MouseJob;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.qualevo.fancurser.FANCurser;
import ru.qualevo.mouseinput.MouseInputListener;
import ru.qualevo.mouseinput.MouseInputWrapper;

@RunWith(RobolectricTestRunner.class)
public class QualevoPluginsTest {

    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @Test
    public void capturedMousePressesMovesAndReleasesReachTheEngine() {
        View window = game.getWindow().getDecorView();
        // Makes the decor view's focused child the activity's current focus before capture is
        // requested.
        shadowOf(game).setCurrentFocus(window.findFocus());
        List<String> engine = new ArrayList<>();
        new MouseInputWrapper().requestPointerCapture(new MouseInputListener() {
            public void onActionMove(float x, float y) { engine.add("move " + x + "," + y); }
            public void onActionButtonPress(int buttons) { engine.add("press " + buttons); }
            public void onActionButtonRelease(int buttons) { engine.add("release " + buttons); }
        });
        MouseJob.grant(window, true);
        MouseJob.send(window, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_TERTIARY, 0, 0);
        MouseJob.send(window, MotionEvent.ACTION_MOVE, 0, 3f, -2f);
        // The forward-button press is sent, but the expected list has only three entries, so the
        // listener must not receive it; BUTTON_TERTIARY has the value 4, which is why press and
        // release report 4.
        MouseJob.send(window, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_FORWARD, 0, 0);
        MouseJob.send(window, MotionEvent.ACTION_BUTTON_RELEASE, MotionEvent.BUTTON_TERTIARY, 0, 0);
        assertEquals(List.of("press 4", "move 3.0,-2.0", "release 4"), engine);
    }

    @Test
    public void testDeviceHashIsReadFromTheLogSavedAndRegistered() throws Exception {
        Logcat.start(false);
        new FANCurser().CurseIt();
        SharedPreferences saved = game.getSharedPreferences("FANCurser", Context.MODE_PRIVATE);
        // Polls at most 100 times, 50 ms apart (about 5 seconds), because the hash may be saved
        // after CurseIt returns.
        for (int i = 0; i < 100 && !saved.contains("TEST_HASH"); i++) {
            Thread.sleep(50);
        }
        // The second call runs with the hash already saved; its message must be the newest
        // AudienceNetwork log entry.
        new FANCurser().CurseIt();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("AudienceNetwork");
        assertEquals("Test mode: this device (" + saved.getString("TEST_HASH", null) + ") is a test device",
                log.get(log.size() - 1).msg);
    }
}
