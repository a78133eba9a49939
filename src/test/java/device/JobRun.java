package device;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Runs a job on the engine's activity, as the device does after the start, and returns what it printed. */
public final class JobRun {
    private JobRun() {
    }

    public static String run(Job job, String... args) throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PrintStream out = System.out;
        PrintStream log = ShadowLog.stream;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            job.run(game, args);
        } finally {
            System.setOut(out);
            // a job that shows the device's log shows it for its own run only
            ShadowLog.stream = log;
        }
        out.print(captured);
        return captured.toString();
    }
}
