package device.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The social jobs as the device runs them on the engine's activity; what reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private static String run(String job, String... args) throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Device.job(job).run(game, args);
        } finally {
            System.setOut(out);
        }
        out.print(printed);
        return printed.toString();
    }

    @Test
    public void fbGluPostAsksToPublishThenPosts() throws Exception {
        String out = run("fb-glu", "post", "Hi", "https://play.example/zbs");
        assertTrue(out.contains("scope=publish_actions,public_profile,user_friends"));
        assertTrue(out.contains("[engine] FacebookCallbacks.onFacebookPostFeedComplete(100001_"));
        assertTrue(out.contains("stored: me/feed {link=https://play.example/zbs}"));
    }

    @Test
    public void gamecircleLeaderboardRanksTheSubmittedScore() throws Exception {
        String out = run("gamecircle", "leaderboard", "high_scores", "1200");
        assertTrue(out.contains("onLeaderboardRetrievedSuccessfully(high_scores, GLOBAL_ALL_TIME, 1)"));
        assertTrue(out.contains("getLeaderboardScore(0) -> 1200"));
        assertTrue(out.contains("onGetLBRankComplete(high_scores, 1)"));
    }

    @Test
    public void pgsGluCloudConflictKeepsThisDevicesSave() throws Exception {
        String out = run("pgs-glu", "cloud");
        assertTrue(out.contains("PlayGameServicesCallbacks.onCloudConflict()"));
        assertTrue(out.contains("GetcloudSave() -> \"coins=50\""));
    }
}
