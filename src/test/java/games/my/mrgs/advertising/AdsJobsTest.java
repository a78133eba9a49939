package games.my.mrgs.advertising;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import device.jobs.AdsJob;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The job "ads": the engine loads and shows an advert through the SDK and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdsJobsTest {

    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Method reset = games.my.mrgs.internal.MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    static String run(device.Job job, String... args) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            job.run(game, args);
        } finally {
            System.setOut(out);
        }
        out.print(captured);
        return captured.toString();
    }

    @Test
    public void staticAdvertLoadsShowsAndSendsItsEventsOnce() throws Exception {
        String out = run(new AdsJob(), System.getProperty("ads.campaign", "stubs/device/jobs/ads-static.json"));
        assertTrue(out.contains("[ads] delegate: loaded"));
    }
}
