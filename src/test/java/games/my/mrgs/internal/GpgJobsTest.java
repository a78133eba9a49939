/*
 * Runs each Play Games job end to end through JobRun and looks for one expected line in its
 * printed output. tearDown resets the SDK and clears UnityPlayer.currentActivity, which the jobs
 * set.
 */
package games.my.mrgs.internal;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import device.jobs.GpgAchievementsJob;
import device.jobs.GpgLeaderboardsJob;
import device.jobs.GpgLoginJob;
import device.jobs.GpgSavedGamesJob;
import device.jobs.GpgsSigninJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs gpg-*, gpgs-signin: the engine's calls through the code to the Play Games stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GpgJobsTest {

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void gpgLogin() throws Exception {
        String out = run(new GpgLoginJob());
        assertTrue(out.contains("[gpg] getUserAvatar: 96x96"));
    }

    @Test
    public void gpgAchievements() throws Exception {
        // Argument 7 becomes the steps of the collector achievement, so completion is 7/10, or
        // 0.7.
        String out = run(new GpgAchievementsJob(), "7");
        assertTrue(out.contains("[gpg]   CgkI_collector 'Collector' state 1 steps 7/10 completion 0.7"));
    }

    @Test
    public void gpgLeaderboards() throws Exception {
        // A score of 700 ranks second after 900 in the daily top scores.
        String out = run(new GpgLeaderboardsJob(), "700");
        assertTrue(out.contains("[gpg] getTopScores daily: [#1 900, #2 700]"));
    }

    @Test
    public void gpgSavedGames() throws Exception {
        String out = run(new GpgSavedGamesJob(), "HIGHEST_PROGRESS");
        assertTrue(out.contains("[gpg] showSavedGames: ShowSavedGamesResult{uniqueName='slot1'}"));
    }

    @Test
    public void gpgsSignin() throws Exception {
        // The engine's sign-in with account p-ann ends in Success with that id.
        String out = run(new GpgsSigninJob(), "p-ann");
        assertTrue(out.contains("[engine] SignInCallback.Success(p-ann)"));
    }
}
