package games.my.mrgs.internal;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.CrmJob;
import device.jobs.MygamesHubJob;
import device.jobs.MygamesLoginJob;

import games.my.mrgs.MRGSUsers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
