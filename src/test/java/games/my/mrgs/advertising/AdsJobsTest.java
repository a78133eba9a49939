/*
 * Drives the ads and ironSource jobs through JobRun.run and checks the printed log: the delegate's
 * callbacks, the advert's screen state second by second, and the requests the server received.
 * After each test, tearDown calls MRGServiceImpl's reset by reflection, so the next run starts the
 * SDK afresh.
 */
package games.my.mrgs.advertising;

import static device.JobRun.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.jobs.AdsJob;
import device.jobs.IronsourceJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The job "ads": the engine loads and shows an advert through the SDK and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdsJobsTest {

    @After
    public void tearDown() throws Exception {
        // The method is looked up with getDeclaredMethod and made accessible. It is then invoked
        // with no instance, as a static method.
        java.lang.reflect.Method reset = games.my.mrgs.internal.MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    @Test
    public void videoAdvertPlaysThroughAndSendsEachEventOnce() throws Exception {
        String out = run(new AdsJob(), "stubs/device/jobs/ads-video.json");
        assertTrue(out.contains("[ads] delegate: loaded"));
        // At 1 s the close control shows a countdown digit from 1 to 4 rather than 'Close'. The
        // (?s) flag lets .* span the log's many lines.
        assertTrue(out.matches("(?s).*\\[ads] 1 s: close '[1-4]' progress \\d+, sound button 'Sound off', video on, end card off\n.*"));
        assertTrue(out.contains("[ads] 7 s: close 'Close' progress 0, sound button hidden, video off, end card on"));
        assertTrue(out.contains("[ads] delegate: finished: skipped false, uncompleted false"));
        // the show went once (by the timer), the two clicks once, each tracked event once
        String got = out.substring(out.indexOf("[ads] server got:"));
        assertEquals(1, count(got, "iuas_complete_campaign {by_timer=1, campaign_id=102"));
        assertEquals(1, count(got, "iuas_click_campaign {campaign_id=102"));
        for (String event : new String[]{"start", "mute", "impression", "first_quartile", "midpoint", "third_quartile", "click", "complete"}) {
            assertEquals(event, 1, count(got, "track " + event + "\n"));
        }
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
     * occurrences even when the text ends with part. Quoting makes part literal. For example,
     * "a,b," split on "," gives three pieces, so the count is 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void ironSourceStartsTheSdkAndMakesAdverts() throws Exception {
        String out = run(new IronsourceJob());
        assertTrue(out.contains("[ironsource] init success"));
        assertTrue(out.contains("platform=SAMSUNG, debuggable=true"));
        // The backreference inside a negative lookahead requires the second rewarded advert to be
        // a different object from the first. In the next line, \1 requires interstitial A's repeat
        // to be the same object, while B must differ.
        assertTrue(out.matches("(?s).*rewarded: MRGSAdvertImpl@(\\w+), again: MRGSAdvertImpl@(?!\\1\\b)\\w+\n.*"));
        assertTrue(out.matches("(?s).*interstitial A: MRGSAdvertImpl@(\\w+), again: MRGSAdvertImpl@\\1; interstitial B: MRGSAdvertImpl@(?!\\1\\b)\\w+\n.*"));
        assertTrue(out.contains("load while show, with the config: LOAD_WHILE_SHOW_BY_NETWORK"));
    }
}
