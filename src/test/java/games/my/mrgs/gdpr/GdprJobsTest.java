/*
 * Runs each consent job end to end through JobRun with an app id and a country, then looks for
 * expected lines in its printed output. tearDown resets the consent singletons after each test.
 */
package games.my.mrgs.gdpr;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.CcpaJob;
import device.jobs.CoppaJob;
import device.jobs.GdprJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs gdpr, coppa and ccpa: the engine's calls through the facades to the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GdprJobsTest {

    @After
    public void tearDown() throws Exception {
        GdprTests.resetAll();
    }

    @Test
    public void gdprShowsTheAgreementInEuAndStoresEachAcceptance() throws Exception {
        // The server answers FR while the locale country is US, and the answer is still under
        // GDPR.
        String out = run(new GdprJob(), "1234", "FR");
        assertTrue(out.contains("[gdpr] locale country US, under GDPR: [true]"));
        assertTrue(out.contains("[dialog] agreement: Privacy and terms To play, please accept the [Terms of Use]"));
        assertTrue(out.contains("[gdpr] delegate: accepted, advertising false"));
        assertTrue(out.contains("[gdpr] stored: version 1591736400, advertising false"));
        // After the first acceptance, a second agreement with changed terms is shown, and its
        // acceptance stores the higher version with advertising true.
        assertTrue(out.contains("[dialog] agreement: Our terms have changed"));
        assertTrue(out.contains("[gdpr] stored: version 1700000000, advertising true"));
        // Two shown agreements give two open and two accepted events at the server.
        assertTrue(out.contains("[gdpr] events the server got: open 2, accepted 2"));
        assertTrue(out.contains("[gdpr] after reset: agreed version -1"));
    }

    @Test
    public void coppaAsksAChildForAParentsEmailThenShowsTheAgreement() throws Exception {
        // GB with the accept answer leads from the age question to the parent e-mail page.
        String out = run(new CoppaJob(), "1234", "GB", "accept");
        assertTrue(out.contains("[dialog] coppa: How old are you?"));
        assertTrue(out.contains("[dialog] coppa: Ask a parent"));
        assertTrue(out.contains("[dialog] coppa: Check your parent's e-mail We sent a letter to parent@example.com."));
        // The first check finds the parent's answer still missing and shows this alert before the
        // result comes.
        assertTrue(out.contains("[alert] Not confirmed yet"));
        assertTrue(out.contains("[coppa] result: MRGSCOPPAShowResult{shown=true, reason=EMAIL_ACCEPTED}"));
        assertTrue(out.contains("[gdpr] delegate: accepted, advertising false"));
        assertTrue(out.contains("[coppa] after reset: agreed version -1, COPPA shows again [true]"));
    }

    @Test
    public void ccpaPreferenceReachesChartboostAndResets() throws Exception {
        // For US the user is not under GDPR, the CCPA button is shown, and the preference starts
        // at 0.
        String out = run(new CcpaJob(), "1234", "US");
        assertTrue(out.contains("[ccpa] under GDPR: [false], show the CCPA button: true, preference: 0"));
        // Preference 1 reaches Chartboost as OPT_OUT_SALE and preference 0 as OPT_IN_SALE, each
        // logged just before the new value.
        assertTrue(out.contains("[chartboost] data use consent: CCPA OPT_OUT_SALE\n[ccpa] preference: 1"));
        assertTrue(out.contains("[chartboost] data use consent: CCPA OPT_IN_SALE\n[ccpa] preference: 0"));
        assertTrue(out.contains("[ccpa] after reset: preference 0"));
    }
}
