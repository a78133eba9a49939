/*
 * Builds the tracker from a JSON config through UnityGluAppTrackingFactory and checks what reaches
 * Adjust by reading the messages ShadowLog captured under the "Adjust" tag. create takes JSON
 * written with single quotes, swaps them for double quotes before parsing, and first sets up a
 * UnityPlayerActivity.
 */
package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTrackingTest {

    private static IGluAppTracking create(String json) {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        return new UnityGluAppTrackingFactory().createAppTracking(json.replace('\'', '"'));
    }

    private static List<String> adjust() {
        return ShadowLog.getLogsForTag("Adjust").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void engineTracksMappedEventsAndUsdRevenueThroughAdjust() {
        // build.development true selects the sandbox environment. Only mapped events are sent, so
        // "unmapped" logs nothing, and USD revenue goes out under the "purchase" token t2. The log
        // shows a resume before the test calls onResume.
        IGluAppTracking tracking = create("{'build':{'development':true},'csdk':{'gluAppTracking':{'adjust':"
                + "{'appToken':'app1','eventMapping':{'level_up':'t1','purchase':'t2'}}}}}");
        tracking.logEvent("level_up");
        tracking.logEvent("unmapped");
        tracking.trackRevenueInUsd(4.99);
        tracking.onPause();
        tracking.onResume();
        assertEquals(List.of("started: app app1, environment sandbox", "session resumed", "event t1 (sandbox)",
                "event t2, revenue 4.99 USD (sandbox)", "session paused", "session resumed"), adjust());
    }

    @Test
    public void configChoosesTrackerAndEnvironment() {
        // A disabled flag, or an adjust block without appToken, yields DummyGluAppTracking. An
        // appToken without eventMapping throws IllegalArgumentException, and none of these cases
        // log anything under the Adjust tag.
        assertTrue(create("{'csdk':{'disabled':{'gluAppTracking':true},'gluAppTracking':{'adjust':"
                + "{'appToken':'app1','eventMapping':{'a':'t'}}}}}") instanceof DummyGluAppTracking);
        assertTrue(create("{'csdk':{'gluAppTracking':{'adjust':{'eventMapping':{'a':'t'}}}}}") instanceof DummyGluAppTracking);
        assertThrows(IllegalArgumentException.class, () -> create("{'csdk':{'gluAppTracking':{'adjust':{'appToken':'app1'}}}}"));
        assertTrue(adjust().isEmpty());
        // the tracker's own debug key wins over the build's
        create("{'build':{'development':true},'csdk':{'gluAppTracking':{'debug':{'all':false},'adjust':"
                + "{'appToken':'app1','eventMapping':{'a':'t'}}}}}");
        assertEquals("started: app app1, environment production", adjust().get(0));
    }
}
