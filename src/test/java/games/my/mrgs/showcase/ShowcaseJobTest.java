/*
 * Runs the showcase job end to end through device.JobRun and checks the text it prints. The
 * checked lines cover loading, banners, layout, header, store link, server events and dialogs. The
 * showcase and the service keep static state, so tearDown clears both before and after each test,
 * and again between two runs within a test.
 */
package games.my.mrgs.showcase;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.ShowcaseJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The job "showcase": the engine's calls through the showcase to the server stand-in and the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShowcaseJobTest {

    @Before
    @After
    public void tearDown() throws Exception {
        MRGSShowcase.reset();
        // The service's reset is fetched by reflection and made accessible, so it can be called
        // whatever its declared access.
        java.lang.reflect.Method reset = games.my.mrgs.internal.MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    @Test
    public void showcaseLoadsShowsAndReports() throws Exception {
        // With no stub argument the job uses its default server answer, which holds five
        // campaigns.
        String out = run(new ShowcaseJob());
        assertTrue(out.contains("[showcase] new content: 5"));
        assertTrue(out.contains("[showcase] content requests after loading again: 1"));
        // Only the opening of the banner list is matched: five banners, the first an
        // ImageViewHolder of 90x60.
        assertTrue(out.contains("[showcase] banners (5): [#0 ImageViewHolder 90x60"));
        assertTrue(out.contains("mode: MRGSGridLayoutManager"));
        assertTrue(out.contains("[showcase] header: custom logo"));
        assertTrue(out.contains("[showcase] store link opened: android.intent.action.VIEW https://store.example/apps/game101"));
        assertTrue(out.contains("[showcase] server got: iuas_show_roller {rollerId=7}"));
        assertTrue(out.contains("[showcase] server got: iuas_complete_campaign {campaignId=101, pageId=7, userAgent=}"));
        assertTrue(out.contains("[showcase] server got: iuas_click_campaign {campaignId=101, userAgent=}"));
        // campaign 104's image is broken (-11) and dropped (-10); the screen was closed twice (-8)
        assertTrue(out.matches("(?s).*\\[showcase] server got: metrics \\[[^\n]*-11 \\(104\\), -10 \\(104\\), -8 \\(7\\)[^\n]*-8 \\(7\\)].*"));
    }

    @Test
    public void emptyAndFailedContentShowTheirDialogs() throws Exception {
        // The second argument picks the file that stands in for the server's answer. An empty
        // slider brings the "No games yet" dialog, and the show still reports that it finished.
        String out = run(new ShowcaseJob(), "stubs/server/mrgs/showcase/empty.json");
        assertTrue(out.contains("[dialog] [No games yet, There is nothing to show right now., OK]"));
        assertTrue(out.contains("[showcase] show finished"));
        // The showcase state from the first run would otherwise carry into the second.
        tearDown();
        // A stub path that does not exist makes loading fail, so the error dialog offers Retry and
        // the screen finishes.
        out = run(new ShowcaseJob(), "stubs/server/mrgs/showcase/no-such-file.json");
        assertTrue(out.contains("[dialog] [Something went wrong, The games could not be loaded. Try again?, Close, Retry]"));
        assertTrue(out.contains("[showcase] screen finishing: true"));
    }
}
