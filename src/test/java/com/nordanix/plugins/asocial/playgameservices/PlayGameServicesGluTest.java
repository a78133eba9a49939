/*
 * Tests the Play Games Services bridge against the PlayGamesServer returned by PgsGluJob.world(),
 * through static PlayGameServicesGlu calls, with callbacks recorded by a Calls proxy. init mirrors
 * an engine start: it clears the record, constructs the plugin, calls Init and returns the first
 * onSignIn result. A test can therefore call init several times to model separate game starts
 * against one server. signIn adds an explicit SignIn and waits for both the success and the
 * achievement load that follows it, so later steps see loaded achievements.
 */
package com.nordanix.plugins.asocial.playgameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.games.request.GameRequest;
import com.nordanix.plugins.asocial.Calls;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import device.jobs.PgsGluJob;
import server.PlayGamesServer;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesGluTest {
    private final Calls calls = new Calls();
    private PlayGamesServer server;
    private Activity activity;

    @Before
    public void start() {
        server = PgsGluJob.world();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What the engine does at start: construct the plugin and Init; returns the first sign-in result. */
    private String init() throws InterruptedException {
        // Clearing first ensures the awaited onSignIn belongs to this start and not to an earlier
        // one.
        calls.list.clear();
        new PlayGameServicesGlu(() -> activity, calls.of(PlayGameServicesCallbacks.class));
        PlayGameServicesGlu.Init(1);
        return calls.await("onSignIn");
    }

    private void signIn() throws InterruptedException {
        init();
        PlayGameServicesGlu.SignIn();
        assertEquals("onSignInSucceeded()", calls.await("onSignInSucceeded"));
        calls.await("onAchievementsLoaded");
    }

    @Test
    public void signsInByItselfOnlyAfterASignInNotFollowedBySignOut() throws Exception {
        // The order matters. A first start fails, an explicit SignIn makes the next start sign in
        // on its own, and after SignOut the following start fails again.
        assertEquals("onSignInFailed()", init());
        PlayGameServicesGlu.SignIn();
        calls.await("onSignInSucceeded");
        assertEquals("onSignInSucceeded()", init());
        PlayGameServicesGlu.SignOut();
        Calls.settle();
        assertFalse(PlayGameServicesGlu.SignedIn());
        assertEquals("onSignInFailed()", init());
    }

    @Test
    public void withNoAccountSignInFailsAndGettersAnswerNeutrally() throws Exception {
        // With no account on the device an explicit SignIn fails. The getters then give neutral
        // values: an empty player id, a leaderboard count of 0 and no gift ids.
        server.setDeviceAccount(null);
        init();
        calls.list.clear();
        PlayGameServicesGlu.SignIn();
        assertEquals("onSignInFailed()", calls.await("onSignIn"));
        assertFalse(PlayGameServicesGlu.SignedIn());
        assertEquals("", PlayGameServicesGlu.GetCurrentPlayerID());
        assertEquals(0, PlayGameServicesGlu.GetCountForRetrievedLeaderboards(PgsGluJob.LEADERBOARD));
        assertEquals(0, PlayGameServicesGlu.getNewGiftRequestIds().length);
    }

    @Test
    public void signedOutAchievementWarnsOnceAndNeverWhenSilent() throws Exception {
        init();
        // Passing true as the third argument keeps a signed-out update from showing any dialog.
        // With false, two signed-out calls show only one dialog between them, and the server
        // records no steps.
        PlayGameServicesGlu.UpdateAchievement("achievement_collector", 50f, true);
        Calls.settle();
        assertEquals(0, ShadowAlertDialog.getShownDialogs().size());
        PlayGameServicesGlu.UpdateAchievement("achievement_collector", 50f, false);
        PlayGameServicesGlu.UnlockAchievement("achievement_first_blood", false);
        Calls.settle();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(0, server.steps("p-ann", "CgkI_collector"));
    }

    @Test
    public void percentBecomesWholeStepsAndAStandardOneUnlocksOnlyAtHundred() throws Exception {
        signIn();
        // 39 percent is stored as 3 steps, which read back as 30 percent. A step is therefore
        // worth 10 percent here, and 39 rounds down to 3. The standard achievement stays locked at
        // 99 and unlocks only at 100, and the unknown name must not stop the calls after it.
        PlayGameServicesGlu.UpdateAchievement("achievement_collector", 39f, false);
        PlayGameServicesGlu.UpdateAchievement("achievement_first_blood", 99f, false);
        PlayGameServicesGlu.UpdateAchievement("achievement_unknown", 100f, false);
        assertEquals(3, server.steps("p-ann", "CgkI_collector"));
        assertEquals(30f, PlayGameServicesGlu.GetAchievementProgress("achievement_collector"), 0.01f);
        assertFalse(server.unlocked("p-ann", "CgkI_first_blood"));
        PlayGameServicesGlu.UpdateAchievement("achievement_first_blood", 100f, false);
        assertTrue(server.unlocked("p-ann", "CgkI_first_blood"));
    }

    @Test
    public void conflictResolvedForTheServiceKeepsItsSaveAndOversizeIsRefused() throws Exception {
        signIn();
        byte[] mine = "coins=50".getBytes(StandardCharsets.UTF_8);
        // With 4 as the last argument, below the 8 bytes of "coins=50", the save reports false.
        // With 1024 and the server offline, the same save reports true.
        PlayGameServicesGlu.saveToCloud("level 5", mine, new int[] {0}, mine.length, 4);
        assertEquals("onCloudSaveComplete(false)", calls.await("onCloudSaveComplete"));
        server.setOnline(false);
        PlayGameServicesGlu.saveToCloud("level 5", mine, new int[] {0}, mine.length, 1024);
        // The prefix includes "(true" because the earlier false result is still in the record.
        assertEquals("onCloudSaveComplete(true)", calls.await("onCloudSaveComplete(true"));
        // A different snapshot is written on the server while the plugin is offline, so the next
        // load finds a conflict. ResolveConflict(false) keeps the service's copy, so both the data
        // and the descriptor read back as the "level 4" version.
        server.writeSnapshotElsewhere("p-ann", "cloudsave", "coins=30".getBytes(StandardCharsets.UTF_8), "level 4");
        server.setOnline(true);
        PlayGameServicesGlu.loadFromCloud();
        calls.await("onCloudConflict");
        PlayGameServicesGlu.ResolveConflict(false);
        assertEquals("onCloudLoadComplete(true)", calls.await("onCloudLoadComplete"));
        assertArrayEquals("coins=30".getBytes(StandardCharsets.UTF_8), PlayGameServicesGlu.GetcloudSave());
        assertEquals("level 4", PlayGameServicesGlu.GetDescriptor());
    }

    @Test
    public void aRequestIsAcceptedOnlyOnce() throws Exception {
        signIn();
        // The gift payload "coins|100" is expected to come back split at "|" into two strings.
        String id = server.sendRequest("p-ben", "p-ann", GameRequest.TYPE_GIFT, "coins|100".getBytes(StandardCharsets.UTF_8), 7).id;
        assertEquals("onNewRequestsUpdated(1, 0)", calls.await("onNewRequestsUpdated(1"));
        assertArrayEquals(new String[] {"coins", "100"}, PlayGameServicesGlu.getNewGiftRequestPayloadForRequestID(id));
        // The first accept succeeds and removes the id from the new gifts. Accepting the same id
        // again reports false.
        PlayGameServicesGlu.acceptPendingRequest(id);
        assertEquals("onRequestAccepted(" + id + ", true)", calls.await("onRequestAccepted"));
        assertEquals(0, PlayGameServicesGlu.getNewGiftRequestIds().length);
        calls.list.clear();
        PlayGameServicesGlu.acceptPendingRequest(id);
        assertEquals("onRequestAccepted(" + id + ", false)", calls.await("onRequestAccepted"));
    }
}
