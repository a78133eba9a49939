/*
 * Runs the support job in its three modes, "widget", "error" and "tickets", and checks the printed
 * log. The widget must open with the user's credentials, a failed page must show a dialog and send
 * a metric, and a support push must open its ticket. tearDown clears both the service and the
 * support library's user, since both outlive a single test.
 */
package games.my.mrgs.internal;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.SupportJob;

import games.my.support.MGSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The job support: the engine's calls through MRGSMyGamesSupport to the support and SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SupportJobsTest {

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
        // the support library keeps its user for the process
        MGSupport.getInstance().setUserId(null);
    }

    @Test
    public void widgetOpensInEachFormWithTheUsersCredentials() throws Exception {
        // The page must show project 1234, user game-user-7, the mygames sign-in and ticket 301.
        // The server request must carry the auth code. Both callbacks must be null, meaning each
        // open reported no error.
        String out = run(new SupportJob(), "widget");
        assertTrue(out.contains("[support] page: MyGames Support Project 1234, player game-user-7, signed in with: mygames #301 Lost sword (new answer)"));
        assertTrue(out.contains("[support-server] GET /widget/tickets/301 project 1234, user game-user-7, auth code code-42"));
        assertTrue(out.contains("[support] [callback: null, callback: null]"));
    }

    @Test
    public void widgetErrorShowsTheDialogAndSendsTheMetric() throws Exception {
        // A 404 page shows the connection-error dialog, passes error code 2 to the callback and
        // sends metric -18.
        String out = run(new SupportJob(), "error");
        assertTrue(out.contains("[dialog] [Connection error, Failed to load the support page. Please try again later., OK]"));
        assertTrue(out.contains("[support] callback: MRGSError{domain=game.my.support, code=2, text=The page didn't load: HTTP 404}"));
        assertTrue(out.contains("[support] metric -18 sent: true"));
    }

    @Test
    public void clickOnSupportPushOpensItsTicketThroughTheListener() throws Exception {
        // The push for ticket 301 is shown, and clicking it hands the ticket page to the listener.
        String out = run(new SupportJob(), "tickets");
        assertTrue(out.contains("[notification] 301: Support / You have an answer in ticket 301"));
        assertTrue(out.contains("[support] listener: show the page /tickets/301"));
    }
}
