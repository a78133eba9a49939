/*
 * Job "pgs-glu SUB ARGS": the engine's part for the Play Game Services plugin
 * (PlayGameServicesGlu) against the Play Games stand-in (server.PlayGamesServer) holding Ann
 * (the account of this device) and her friends Ben and Cid, the standard achievement
 * "CgkI_first_blood", the hidden incremental one "CgkI_collector" (10 steps) and the leaderboard
 * "CgkI_high_scores" where Ben has 900 and Cid 400. Every sub-job but available constructs the
 * plugin, runs Init (no sign-in by itself the first time) and signs in.
 *   available | signin | signout | leaderboards [SCORE] | achievements [PERCENT] |
 *   cloud | gifts
 * Service screens that the plugin opens are run as the device would, and their result handed to
 * PlayGameServicesGlu.onActivityResult as the engine's activity would.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.request.GameRequest;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import device.Device;
import device.Job;

import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.PlayGamesServer;

public class PgsGluJob implements Job {
    public static final String LEADERBOARD = "CgkI_high_scores";

    /** The players and the game's achievements and leaderboard on the job's Play Games stand-in. */
    public static PlayGamesServer world() {
        PlayGamesServer server = PlayGamesServer.reset().addPlayer("p-ann", "Ann").addPlayer("p-ben", "Ben").addPlayer("p-cid", "Cid")
                .befriend("p-ann", "p-ben").befriend("p-ann", "p-cid").setDeviceAccount("p-ann")
                .defineAchievement("CgkI_first_blood", "First blood", 0, false).defineAchievement("CgkI_collector", "Collector", 10, true)
                .defineLeaderboard(LEADERBOARD, "High scores");
        server.submitScore(LEADERBOARD, "p-ben", 900, System.currentTimeMillis());
        server.submitScore(LEADERBOARD, "p-cid", 400, System.currentTimeMillis() - 3 * 86_400_000L);
        return server;
    }

    @Override
    public void run(Activity game, String[] args) throws Exception {
        String sub = args.length > 0 ? args[0] : "signin";
        PlayGamesServer server = world();
        new PlayGameServicesGlu(SocialEngine.environment(game), SocialEngine.callbacks(PlayGameServicesCallbacks.class));
        if (sub.equals("available")) {
            SocialEngine.returned("PlayGameServicesGlu.IsPlayGameServicesAvailable()", PlayGameServicesGlu.IsPlayGameServicesAvailable());
            return;
        }
        PlayGameServicesGlu.Init(1);
        Device.settle(2000);
        PlayGameServicesGlu.SignIn();
        Device.settle(2000);
        SocialEngine.returned("PlayGameServicesGlu.SignedIn()", PlayGameServicesGlu.SignedIn());
        SocialEngine.returned("PlayGameServicesGlu.GetCurrentPlayerID()", PlayGameServicesGlu.GetCurrentPlayerID());
        SocialEngine.returned("PlayGameServicesGlu.GetDisplayName()", PlayGameServicesGlu.GetDisplayName());
        switch (sub) {
            case "signin":
                break;
            case "signout":
                PlayGameServicesGlu.SignOut();
                Device.settle(2000);
                SocialEngine.returned("PlayGameServicesGlu.SignedIn()", PlayGameServicesGlu.SignedIn());
                PlayGameServicesGlu.UnlockAchievement("achievement_first_blood", false);
                Device.settle(2000);
                Device.print(game);
                break;
            case "leaderboards": {
                PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", Long.parseLong(FbGluJob.arg(args, 1, "700")), false);
                PlayGameServicesGlu.LoadTopScores(LEADERBOARD, 2, 0, 10);
                Device.settle(2000);
                printScores();
                PlayGameServicesGlu.LoadTopScores(LEADERBOARD, 0, 0, 10);
                Device.settle(2000);
                printScores();
                PlayGameServicesGlu.PlayerCenteredScores(LEADERBOARD, 2, 1, 1);
                Device.settle(2000);
                printScores();
                PlayGameServicesGlu.LoadPlayerLeaderboardScore(LEADERBOARD, 2, 0);
                Device.settle(2000);
                PlayGameServicesGlu.onShowLeaderboardsRequested();
                screen(game);
                break;
            }
            case "achievements":
                PlayGameServicesGlu.UpdateAchievement("achievement_collector", Float.parseFloat(FbGluJob.arg(args, 1, "35")), false);
                PlayGameServicesGlu.UnlockAchievement("achievement_first_blood", false);
                SocialEngine.returned("PlayGameServicesGlu.GetAchievementProgress(achievement_collector)",
                        PlayGameServicesGlu.GetAchievementProgress("achievement_collector"));
                PlayGameServicesGlu.LoadAchievements(false);
                Device.settle(2000);
                SocialEngine.returned("PlayGameServicesGlu.GetAchievementProgress(achievement_first_blood)",
                        PlayGameServicesGlu.GetAchievementProgress("achievement_first_blood"));
                PlayGameServicesGlu.onShowAchievementsRequested();
                screen(game);
                break;
            case "cloud":
                save("level 3", "coins=10");
                PlayGameServicesGlu.loadFromCloud();
                Device.settle(2000);
                printCloud();
                System.out.println("[device] offline; this device saves; meanwhile another device of Ann saves");
                server.setOnline(false);
                save("level 5 (this device)", "coins=50");
                server.writeSnapshotElsewhere("p-ann", "cloudsave", "coins=30".getBytes(StandardCharsets.UTF_8), "level 4 (tablet)");
                server.setOnline(true);
                System.out.println("[device] online");
                PlayGameServicesGlu.loadFromCloud();
                Device.settle(2000);
                PlayGameServicesGlu.ResolveConflict(true);
                Device.settle(2000);
                printCloud();
                break;
            case "gifts": {
                String gift = server.sendRequest("p-ben", "p-ann", GameRequest.TYPE_GIFT, "coins|100".getBytes(StandardCharsets.UTF_8), 7).id;
                server.sendRequest("p-cid", "p-ann", GameRequest.TYPE_WISH, "life|1".getBytes(StandardCharsets.UTF_8), 7);
                Device.settle(2000);
                printRequests();
                PlayGameServicesGlu.viewGiftingInbox();
                screen(game);
                SocialEngine.returned("PlayGameServicesGlu.getPendingAcceptedRequestIds()", PlayGameServicesGlu.getPendingAcceptedRequestIds());
                PlayGameServicesGlu.acceptPendingRequest(gift);
                Device.settle(2000);
                SocialEngine.returned("PlayGameServicesGlu.getPendingAcceptedRequestisConsumedForIndex(" + gift + ")",
                        PlayGameServicesGlu.getPendingAcceptedRequestisConsumedForIndex(gift));
                SocialEngine.returned("PlayGameServicesGlu.getPendingAcceptedRequestPayloadForIndex(" + gift + ")",
                        PlayGameServicesGlu.getPendingAcceptedRequestPayloadForIndex(gift));
                printRequests();
                PlayGameServicesGlu.sendGiftingRequest(1, "coins|20", "5", new String[0], 0);
                screen(game);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown sub-job " + sub);
        }
    }

    private static void save(String descriptor, String data) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        PlayGameServicesGlu.saveToCloud(descriptor, bytes, new int[] {0}, bytes.length, 3 * 1024 * 1024);
        Device.settle(2000);
    }

    private static void printCloud() {
        SocialEngine.returned("PlayGameServicesGlu.GetDescriptor()", PlayGameServicesGlu.GetDescriptor());
        SocialEngine.returned("PlayGameServicesGlu.GetcloudSave()", PlayGameServicesGlu.GetcloudSave());
    }

    private static void printScores() {
        int count = PlayGameServicesGlu.GetCountForRetrievedLeaderboards(LEADERBOARD);
        for (int i = 0; i < count; i++) {
            SocialEngine.returned("PlayGameServicesGlu.GetLeaderboardInfoForIndex(" + i + ")", PlayGameServicesGlu.GetLeaderboardInfoForIndex(LEADERBOARD, i));
        }
    }

    private static void printRequests() {
        for (String id : PlayGameServicesGlu.getNewGiftRequestIds()) {
            SocialEngine.returned("gift " + id + " from", PlayGameServicesGlu.getNewGiftRequestSenderDisplayNameForRequestID(id)
                    + " " + String.join(",", PlayGameServicesGlu.getNewGiftRequestPayloadForRequestID(id)));
        }
        for (String id : PlayGameServicesGlu.getNewWishRequestIds()) {
            SocialEngine.returned("wish " + id + " from", PlayGameServicesGlu.getNewWishRequestSenderDisplayNameForRequestID(id)
                    + " " + String.join(",", PlayGameServicesGlu.getNewWishRequestPayloadForRequestID(id)));
        }
    }

    /**
     * Runs the screen that the plugin started for a result, prints it and hands its result back
     * through PlayGameServicesGlu.onActivityResult (request code, result code, data).
     */
    static void screen(Activity game) throws Exception {
        Device.settle(1000);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            System.out.println("[device] no screen started");
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).setup().get();
        Device.print(screen);
        PlayGameServicesGlu.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Device.settle(2000);
    }
}
