/*
 * Job "gpg-saved-games [POLICY]": after the Play Games login (see gpg-login), the engine's part of
 * MRGSGooglePlayGames' saved games. Saves "slot1", loads all, opens it; shows the picker (through
 * the SDK's proxy activity) four times: the player goes back (canceled), presses New, picks slot1
 * (its metadata), and picks after the device's account has signed out (the picker's error). Then
 * a conflict: offline this device saves (level 5, 15 min, progress 5) while the player's tablet
 * saves (level 4, 20 min, progress 4); back online, slot1 is opened with POLICY (default
 * HIGHEST_PROGRESS; LONGEST_PLAYTIME, LAST_KNOWN_GOOD, MOST_RECENTLY_MODIFIED) and saved on with it.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import device.Device;
import device.Job;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class GpgSavedGamesJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        MRGSGpgResolutionPolicy policy = MRGSGpgResolutionPolicy.valueOf(args.length > 0 ? args[0] : "HIGHEST_PROGRESS");
        try (GpgSession session = new GpgSession(game, "p-ann")) {
            session.login(game);
            save(session, game, new MRGSGpgSnapshotMetadataChange("slot1", bytes("coins=30"))
                    .setDescription("level 3").setPlayedTimeMillis(600_000).setProgressValue(3));

            AtomicReference<Object> all = new AtomicReference<>();
            session.gpg.loadAllSavedGames(game, (list, error) -> all.set(error != null ? error : list));
            System.out.println("[gpg] loadAllSavedGames: " + GpgSession.await(all));
            open(session, game, policy);

            MRGSGpgShowSavedGamesParams params = new MRGSGpgShowSavedGamesParams("Saved games", true, false, 5);
            for (String choice : new String[] {"back", "New", "slot1", "slot1 after sign-out"}) {
                AtomicReference<Object> result = new AtomicReference<>();
                session.gpg.showSavedGames(game, params, result::set);
                Device.settle(2000);
                Activity proxy = next();
                Device.settle(2000);
                Activity picker = next();
                Device.print(picker);
                System.out.println("[device] the player: " + choice);
                if (choice.equals("back")) {
                    picker.onBackPressed();
                } else {
                    if (choice.endsWith("after sign-out")) {
                        session.games.setDeviceAccount(null);
                    }
                    press(picker, choice.split(" ")[0]);
                }
                ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
                shadowOf(proxy).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                System.out.println("[gpg] showSavedGames: " + GpgSession.await(result));
                session.games.setDeviceAccount("p-ann");
            }

            System.out.println("[device] offline; this device saves; meanwhile the tablet saves");
            session.games.setOnline(false);
            save(session, game, new MRGSGpgSnapshotMetadataChange("slot1", bytes("coins=50"))
                    .setDescription("level 5 (phone)").setPlayedTimeMillis(900_000).setProgressValue(5).setResolutionPolicy(policy));
            session.games.writeSnapshotElsewhere("p-ann", "slot1", bytes("coins=40"), "level 4 (tablet)", 1_200_000, 4);
            session.games.setOnline(true);
            System.out.println("[device] online");
            open(session, game, policy);
            save(session, game, new MRGSGpgSnapshotMetadataChange("slot1", bytes("coins=60"))
                    .setDescription("level 6").setPlayedTimeMillis(1_500_000).setProgressValue(6).setResolutionPolicy(policy));
            open(session, game, policy);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void save(GpgSession session, Activity game, MRGSGpgSnapshotMetadataChange change) throws InterruptedException {
        AtomicReference<Object> saved = new AtomicReference<>();
        session.gpg.saveGame(game, change, (ok, error) -> saved.set(error != null ? error : ok));
        System.out.println("[gpg] saveGame " + change + ": " + GpgSession.await(saved));
    }

    private static void open(GpgSession session, Activity game, MRGSGpgResolutionPolicy policy) throws InterruptedException {
        AtomicReference<Object> opened = new AtomicReference<>();
        session.gpg.loadSavedGame(game, "slot1", policy, (snapshot, error) -> opened.set(error != null ? error : snapshot));
        Object got = GpgSession.await(opened);
        System.out.println("[gpg] loadSavedGame slot1 " + policy + ": " + got
                + (got instanceof MRGSGpgSnapshot ? " data " + new String(((MRGSGpgSnapshot) got).getData(), StandardCharsets.UTF_8) : ""));
    }

    /** Builds the activity that was started last, as the device does. */
    private static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("[device] activity started: " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void press(Activity picker, String label) {
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && ((Button) layout.getChildAt(i)).getText().toString().startsWith(label)) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
    }
}
