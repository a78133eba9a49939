/*
 * Runs the Facebook and Amazon jobs through JobRun.run and checks the printed log for each
 * expected step. Every job runs both a canceled attempt and a successful one, and the canceled
 * attempt is matched against one shared error string.
 */
package games.my.mrgs.internal;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.AmazonLoginJob;
import device.jobs.FbLoginJob;
import device.jobs.FbRequestsJob;
import device.jobs.FbShareJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs fb-login, fb-share, fb-requests and amazon-login: the engine's calls through the SDK to the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignInJobsTest {

    /**
     * The exact text of the user-canceled error, code 1, that each job prints for its canceled
     * attempt.
     */
    private static final String CANCELED = "MRGSError{domain=games.my.mrgs, code=1, text=User canceled.}";

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
    }

    @Test
    public void fbLogin() throws Exception {
        // The log must show a canceled login, then user 100001 signed in with the three scopes,
        // the profile picture loaded as a 96x64 bitmap, and the logout.
        String out = run(new FbLoginJob());
        assertTrue(out.contains("[facebook] login result: " + CANCELED));
        assertTrue(out.contains("[facebook] login result: MRGSCredentials{socialId=facebook, userId=100001"));
        assertTrue(out.contains("[facebook] token: ") && out.contains(" scopes [public_profile, email, user_friends]"));
        assertTrue(out.contains("/v19.0/100001/picture: bitmap 96x64"));
        assertTrue(out.contains("[facebook] logout; isLoggedIn: false"));
    }

    @Test
    public void fbShare() throws Exception {
        String out = run(new FbShareJob());
        // A successful share must be followed on the very next line by the service's record of the
        // link sent from 100001 to 100002 and 100003.
        assertTrue(out.contains("[facebook] share result: success\n[facebook] the service has: [send https://share-link.example from 100001 to 100002,100003]"));
        assertTrue(out.contains("[facebook] share result: " + CANCELED));
    }

    @Test
    public void fbRequests() throws Exception {
        // "Help" is passed to the job as its argument.
        String out = run(new FbRequestsJob(), "Help");
        assertTrue(out.contains("[facebook] game requests received: [{from={name=Ben Example, id=100002}"));
        assertTrue(out.contains("[facebook] request result: sent to [100003]"));
        assertTrue(out.contains("[facebook] request result: sent to [100002]"));
        assertTrue(out.contains("[facebook] request result: " + CANCELED));
    }

    @Test
    public void amazonLogin() throws Exception {
        String out = run(new AmazonLoginJob());
        assertTrue(out.contains("[amazon] login result: " + CANCELED));
        assertTrue(out.contains("[amazon] login result: MRGSCredentials{socialId=amazon, userId=amzn1.account.ANN"));
        // almost expired: refreshed at the start; expired: logged out until the token is asked for
        assertTrue(out.matches("(?s).*expires in 2 minutes\n[^\n]*POST /auth/o2/token.*"));
        assertTrue(out.matches("(?s).*has expired\n\\[amazon] isLoggedIn: false\n[^\n]*POST /auth/o2/token.*isLoggedIn: true.*"));
        assertTrue(out.contains("[amazon] external logout: amazon"));
        assertTrue(out.contains("[amazon] the app starts again; isLoggedIn: false"));
    }
}
