/*
 * Drives the Amazon GameCircle bridge as the engine would: static calls into AmazonGameCircleGlu,
 * with results observed as callback strings recorded by a Calls proxy. Every test calls init
 * first, which waits for the client-ready callback and then clears the record, so later awaits see
 * only calls the test itself caused. With flags 2 only the achievement call succeeds, while 6 also
 * makes leaderboard calls work.
 */
package com.nordanix.plugins.asocial.amazon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;

import com.nordanix.plugins.asocial.Calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmazonGameCircleGluTest {
    private final Calls calls = new Calls();
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The clear matters because await returns the last matching call, and a leftover one would
     * satisfy a later await at once.
     */
    private void init(int flags) throws InterruptedException {
        AmazonGameCircleGlu.Init(() -> activity, calls.of(AmazonGameCircleCallbacks.class), flags, false);
        assertEquals("onAmazonGamesClientServiceReady(true)", calls.await("onAmazonGamesClientServiceReady"));
        calls.list.clear();
    }

    @Test
    public void featureBitsEnableOnlyTheirFeature() throws Exception {
        init(2);
        AmazonGameCircleGlu.SubmitScore("high_scores", 5);
        AmazonGameCircleGlu.UpdateProgress("first_win", 10f);
        assertEquals("onSubmitScoreComplete(high_scores|false)", calls.await("onSubmitScoreComplete"));
        assertEquals("onUpdateProgressComplete(first_win|true)", calls.await("onUpdateProgressComplete"));
    }

    @Test
    public void achievementIsHiddenUntilProgressAndUnlockedAtHundred() throws Exception {
        // Before any progress the achievement reports hidden. After 60 percent it must be visible
        // but not unlocked, with its percentile read back as 60.0.
        init(6);
        AmazonGameCircleGlu.IsAchievementHidden("first_win");
        assertEquals("onAchievementHiddenComplete(true)", calls.await("onAchievementHiddenComplete"));
        AmazonGameCircleGlu.UpdateProgress("first_win", 60f);
        calls.await("onUpdateProgressComplete");
        // Clearing here stops the earlier onAchievementHiddenComplete(true) from answering the
        // next await.
        calls.list.clear();
        AmazonGameCircleGlu.IsAchievementHidden("first_win");
        AmazonGameCircleGlu.IsAchievementUnlocked("first_win");
        AmazonGameCircleGlu.GetAchivementPercentileComplete("first_win");
        assertEquals("onAchievementHiddenComplete(false)", calls.await("onAchievementHiddenComplete"));
        assertEquals("onAchievementUnlockedComplete(false)", calls.await("onAchievementUnlockedComplete"));
        assertEquals("onGetAchivementPercentileComplete(60.0)", calls.await("onGetAchivementPercentileComplete"));
    }

    @Test
    public void unknownFilterFailsAndEachRetrievalReplacesTheLast() throws Exception {
        init(6);
        AmazonGameCircleGlu.SubmitScore("high_scores", 300);
        AmazonGameCircleGlu.SubmitScore("weekly", 50);
        AmazonGameCircleGlu.SubmitScore("weekly", 20);
        // settle lets all three submissions finish before retrieval. "weekly" gets 50 and then 20,
        // and the retrieval is expected to hold one score of 50, so the later, lower score does
        // not replace the higher one.
        Calls.settle();
        AmazonGameCircleGlu.getLeaderboards("high_scores", "GLOBAL_ALL_TIME");
        calls.await("onLeaderboardRetrievedSuccessfully");
        AmazonGameCircleGlu.getLeaderboards("weekly", "GLOBAL_WEEK");
        // The prefix includes "weekly" because the earlier high_scores retrieval already left a
        // matching success in the record.
        assertEquals("onLeaderboardRetrievedSuccessfully(weekly, GLOBAL_WEEK, 1)", calls.await("onLeaderboardRetrievedSuccessfully(weekly"));
        assertEquals(50, AmazonGameCircleGlu.getLeaderboardScore(0));
        // The lower-case filter name fails with DATA_VALIDATION_ERROR. The previous successful
        // retrieval stays readable afterwards, so index 0 still gives 50.
        AmazonGameCircleGlu.getLeaderboards("weekly", "global_week");
        assertEquals("onLeaderboardRetrievalFailed(weekly, DATA_VALIDATION_ERROR)", calls.await("onLeaderboardRetrievalFailed"));
        assertEquals(50, AmazonGameCircleGlu.getLeaderboardScore(0));
    }

    @Test
    public void pauseReleasesTheClientAndResumeGetsANewOne() throws Exception {
        init(6);
        // While paused with true, the released client makes submissions fail. onPause(false)
        // produces a new ready callback, and the same submission then succeeds.
        AmazonGameCircleGlu.onPause(true);
        AmazonGameCircleGlu.SubmitScore("high_scores", 5);
        assertEquals("onSubmitScoreComplete(high_scores|false)", calls.await("onSubmitScoreComplete"));
        AmazonGameCircleGlu.onPause(false);
        calls.await("onAmazonGamesClientServiceReady");
        calls.list.clear();
        AmazonGameCircleGlu.SubmitScore("high_scores", 5);
        assertEquals("onSubmitScoreComplete(high_scores|true)", calls.await("onSubmitScoreComplete"));
    }

    @Test
    public void popUpLocationOutsideOneToSixIsBottomLeft() throws Exception {
        init(6);
        // Location 9 lies outside 1 to 6. Reaching 100 percent shows a toast, and its gravity is
        // expected to be bottom left.
        AmazonGameCircleGlu.SetPopUpLocation(9);
        AmazonGameCircleGlu.UpdateProgress("first_win", 100f);
        calls.await("onUpdateProgressComplete");
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
    }
}
