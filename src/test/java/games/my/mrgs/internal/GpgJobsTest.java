package games.my.mrgs.internal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import device.jobs.GpgAchievementsJob;
import device.jobs.GpgLeaderboardsJob;
import device.jobs.GpgLoginJob;
import device.jobs.GpgSavedGamesJob;
import device.jobs.GpgsSigninJob;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    public static String run(device.Job job, String... args) throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            job.run(game, args);
        } finally {
            System.setOut(out);
        }
        out.print(captured);
        return captured.toString();
    }

    @Test
    public void gpgLogin() throws Exception {
        String out = run(new GpgLoginJob());
        assertTrue(out.contains("[gpg] getUserAvatar: 96x96"));
    }

    @Test
    public void gpgAchievements() throws Exception {
        String out = run(new GpgAchievementsJob(), "7");
        assertTrue(out.contains("[gpg]   CgkI_collector 'Collector' state 1 steps 7/10 completion 0.7"));
    }

    @Test
    public void gpgLeaderboards() throws Exception {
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
        String out = run(new GpgsSigninJob(), "p-ann");
        assertTrue(out.contains("[engine] SignInCallback.Success(p-ann)"));
    }
}
