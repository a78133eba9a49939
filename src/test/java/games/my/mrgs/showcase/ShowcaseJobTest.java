package games.my.mrgs.showcase;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import device.jobs.ShowcaseJob;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The job "showcase": the engine's calls through the showcase to the server stand-in and the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShowcaseJobTest {

    @After
    public void tearDown() throws Exception {
        MRGSShowcase.reset();
        java.lang.reflect.Method reset = games.my.mrgs.internal.MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    static String run(String... args) throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            new ShowcaseJob().run(game, args);
        } finally {
            System.setOut(out);
        }
        out.print(captured);
        return captured.toString();
    }

    @Test
    public void showcaseLoadsShowsAndReports() throws Exception {
        String out = run();
        assertTrue(out.contains("[showcase] new content: 5"));
    }
}
