/*
 * Runs the social jobs through JobRun.run on a Robolectric device and checks the text each run
 * prints: the permissions asked for, the engine's callbacks and what the server stored. Each test
 * picks a job by name with Device.job, passes its arguments as strings and searches the returned
 * output with contains. No state is shared between the tests.
 */
package device.jobs;

import static device.JobRun.run;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The social jobs as the device runs them on the engine's activity; what reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    @Test
    public void fbGluPostAsksToPublishThenPosts() throws Exception {
        // The post first asks for the publish scope. The feed item's id is matched only up to its
        // prefix 100001_, so whatever follows it may vary.
        String out = run(Device.job("fb-glu"), "post", "Hi", "https://play.example/zbs");
        assertTrue(out.contains("scope=publish_actions,public_profile,user_friends"));
        assertTrue(out.contains("[engine] FacebookCallbacks.onFacebookPostFeedComplete(100001_"));
        assertTrue(out.contains("stored: me/feed {link=https://play.example/zbs}"));
    }

    @Test
    public void gamecircleLeaderboardRanksTheSubmittedScore() throws Exception {
        String out = run(Device.job("gamecircle"), "leaderboard", "high_scores", "1200");
        assertTrue(out.contains("onLeaderboardRetrievedSuccessfully(high_scores, GLOBAL_ALL_TIME, 1)"));
        assertTrue(out.contains("getLeaderboardScore(0) -> 1200"));
        assertTrue(out.contains("onGetLBRankComplete(high_scores, 1)"));
    }

    @Test
    public void gamecircleFailedRetrievalEndsWithoutReadingScores() throws Exception {
        // The extra argument global_week makes the retrieval fail with a data validation error.
        // The assertFalse then proves that no score is read after a failed retrieval.
        String out = run(Device.job("gamecircle"), "leaderboard", "high_scores", "10", "global_week");
        assertTrue(out.contains("onLeaderboardRetrievalFailed(high_scores, DATA_VALIDATION_ERROR)"));
        assertFalse(out.contains("getLeaderboardScore(0)"));
    }

    @Test
    public void fbGluRequestGoesToTheNamedFriendAlone() throws Exception {
        String out = run(Device.job("fb-glu"), "request", "NeedAKey", "100002");
        assertTrue(out.contains("stored: me/apprequests 1001 to [100002] NeedAKey"));
    }

    @Test
    public void pgsGluCloudConflictKeepsThisDevicesSave() throws Exception {
        // On a cloud conflict the engine is told onCloudConflict. The save it reads back is
        // coins=50.
        String out = run(Device.job("pgs-glu"), "cloud");
        assertTrue(out.contains("PlayGameServicesCallbacks.onCloudConflict()"));
        assertTrue(out.contains("GetcloudSave() -> \"coins=50\""));
    }
}
