package games.my.mrgs.internal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import device.jobs.CrmJob;
import device.jobs.MygamesHubJob;
import device.jobs.MygamesLoginJob;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import games.my.mrgs.MRGSUsers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs mygames-login, mygames-hub and crm: the engine's calls through the SDK to the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AuthJobsTest {

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
        // the game's user is the SDK's one for the process: the next test starts without it
        MRGSUsers.getInstance().setUserId(null);
        MRGSUsers.getInstance().setNickname(null);
    }

    private static String run(device.Job job, String... args) throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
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
    public void mygamesLogin() throws Exception {
        String out = run(new MygamesLoginJob(), "player@example.com");
        assertTrue(out.contains("[mygames] isLoggedIn: true"));
    }

    @Test
    public void mygamesHub() throws Exception {
        String out = run(new MygamesHubJob(), "page=profile", "main_menu");
        assertTrue(out.contains("[mygames] browser opens: android.intent.action.VIEW http://127.0.0.1:"));
    }

    @Test
    public void crm() throws Exception {
        String out = run(new CrmJob());
        assertTrue(out.contains("[crm] listener: subscribed [[MRGSCRMSubscription{network=TELEGRAM"));
    }
}
