/*
 * Checks the Play Games rules through GpgSession, which holds one activity, a chosen account and
 * the local servers. The rules covered are failing calls without sign-in, paging of leaderboard
 * scores, saved-game conflicts, when a social login is sent, and a picker result across a
 * rotation. Asynchronous calls go through await, which hands the callback an AtomicReference and
 * waits until GpgSession.await returns its value. tearDown resets the SDK and
 * UnityPlayer.currentActivity after each test.
 */
package games.my.mrgs.internal;

import device.JobRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import device.Device;
import device.jobs.GpgSession;
import device.jobs.MyGamesSession;
import device.jobs.GpgsSigninJob;
import device.jobs.PgsGluJob;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The rules that the Play Games jobs rest on: sign-in state, paging, saved-game conflicts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GpgRulesTest {
    /**
     * One activity is built for each test, since JUnit creates a new instance for every test
     * method.
     */
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
        UnityPlayer.currentActivity = null;
    }

    /**
     * The call stores its result in the reference, and GpgSession.await waits for it.
     */
    private static <T> T await(Consumer<AtomicReference<T>> call) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(result);
        return GpgSession.await(result);
    }

    private static int code(Object error) {
        return ((MRGSError) error).getErrorCode();
    }

    @Test
    public void withoutAccountLoginFailsAndEveryCallNeedsLogin() throws Exception {
        // The account none signs in nobody, so login and each later call give error code 2.
        try (GpgSession s = new GpgSession(game, "none")) {
            assertEquals(2, code(s.login(game)));
            assertEquals(2, code(await(r -> s.gpg.getAccessToken((t, e) -> r.set(e)))));
            // An error is recorded only when the list comes back empty.
            assertEquals(2, code(await(r -> s.gpg.loadAllSavedGames(game, (list, e) -> r.set(list.isEmpty() ? e : null)))));
            assertEquals(2, code(await(r -> s.gpg.getLeaderBoards().submitScore(PgsGluJob.LEADERBOARD, 5, new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
                @Override
                public void onSuccess(String id, long score) {
                }

                @Override
                public void onError(String id, MRGSError error) {
                    r.set(error);
                }
            }))));
        }
    }

    @Test
    public void moreScoresPageOnFromTheLastPage() throws Exception {
        try (GpgSession s = new GpgSession(game, "p-ann")) {
            s.login(game);
            MRGSLeaderBoards boards = s.gpg.getLeaderBoards();
            String id = PgsGluJob.LEADERBOARD;
            // More scores before any top scores gives an empty page. After the top page of one
            // score, [900], the next page gives [400], and then empty pages follow.
            assertEquals("[]", await(r -> boards.getMoreScores(id, 1, 0, scores(r))));
            assertEquals("[900]", await(r -> boards.getTopScores(id, 2, 0, 1, true, scores(r))));
            assertEquals("[400]", await(r -> boards.getMoreScores(id, 1, 0, scores(r))));
            assertEquals("[]", await(r -> boards.getMoreScores(id, 1, 0, scores(r))));
            assertEquals("[]", await(r -> boards.getMoreScores(id, 1, 0, scores(r))));
        }
    }

    private static MRGSLeaderBoards.MRGSGetScoreListCallback scores(AtomicReference<Object> r) {
        return new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                StringBuilder b = new StringBuilder();
                for (MRGSScore score : scores) {
                    // Scores are joined with commas, so two scores read as [900, 400].
                    b.append(b.length() == 0 ? "" : ", ").append(score.getRawScore());
                }
                r.set("[" + b + "]");
            }

            @Override
            public void onError(String id, MRGSError error) {
                r.set(error.toString());
            }
        };
    }

    @Test
    public void savedGamesMissingOrInConflict() throws Exception {
        try (GpgSession s = new GpgSession(game, "p-ann")) {
            s.login(game);
            // A slot that does not exist gives an ApiException with code 4000.
            Object missing = await(r -> s.gpg.loadSavedGame(game, "slot9", MRGSGpgResolutionPolicy.LONGEST_PLAYTIME, (g, e) -> r.set(e)));
            assertTrue(missing.toString().contains("ApiException code: 4000"));

            // The save is made offline. Another device then writes the same slot, so going online
            // again creates a conflict.
            s.games.setOnline(false);
            MRGSGpgSnapshotMetadataChange change = new MRGSGpgSnapshotMetadataChange("slot1", "phone".getBytes(StandardCharsets.UTF_8))
                    .setPlayedTimeMillis(900).setProgressValue(5);
            assertEquals(true, await(r -> s.gpg.saveGame(game, change, (ok, e) -> r.set(ok))));
            s.games.writeSnapshotElsewhere("p-ann", "slot1", "tablet".getBytes(StandardCharsets.UTF_8), "tablet", 1200, 4);
            s.games.setOnline(true);
            // LONGEST_PLAYTIME picks the tablet copy, with 1200 ms played against 900.
            MRGSGpgSnapshot won = await(r -> s.gpg.loadSavedGame(game, "slot1", MRGSGpgResolutionPolicy.LONGEST_PLAYTIME, (g, e) -> r.set(g)));
            assertEquals("tablet", new String(won.getData(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void socialLoginIsSentForANewSignInOnly() throws Exception {
        try (GpgSession s = new GpgSession(game, "p-ann")) {
            s.login(game);
            s.login(game);
            MyGamesSession.await(() -> s.mrgs.requests("socialUserInfo").size() == 2);
            // Two logins give two socialUserInfo requests but one socialLogin, since the second
            // login is not a new sign-in.
            assertEquals(1, s.mrgs.requests("socialLogin").size());
        }
    }

    @Test
    public void pickerResultSurvivesARotation() throws Exception {
        try (GpgSession s = new GpgSession(game, "p-ann")) {
            s.login(game);
            AtomicReference<Object> result = new AtomicReference<>();
            s.gpg.showSavedGames(game, new MRGSGpgShowSavedGamesParams("Saved games", true, false, 5), result::set);
            // Lets showSavedGames start its proxy activity before the started intent is read.
            Device.settle(2000);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<? extends Activity> proxy = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Intent picker = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
            // The proxy is recreated after it launched the picker, so the result arrives at the
            // new instance.
            proxy.recreate();
            // A result marked as a new snapshot gives ShowSavedGamesResult{new}.
            shadowOf(proxy.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
            assertEquals("ShowSavedGamesResult{new}", GpgSession.await(result).toString());
        }
    }

    @Test
    public void engineSignInWithoutAccountFails() throws Exception {
        // The engine's sign-in with the account none ends in Fail.
        String out = JobRun.run(new GpgsSigninJob(), "none");
        assertTrue(out.contains("[engine] SignInCallback.Fail()"));
    }
}
