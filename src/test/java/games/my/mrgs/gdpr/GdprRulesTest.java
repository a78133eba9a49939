/*
 * Checks which GEO answers put a user under GDPR, and which agreement page each stored version and
 * advertising setting shows. setUp builds a game activity and installs a delegate that records
 * each call in told. Each helper starts a local server, makes one call, and waits until the
 * delegate or a dialog answers. tearDown resets all singletons.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import device.jobs.GdprSupport;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import server.MrgsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which countries need the agreement; which agreement page each stored version shows. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GdprRulesTest {
    private Activity game;
    private MRGSGDPR gdpr;
    /**
     * Holds the delegate calls in order, as accepted with its advertising flag or error.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        gdpr = MRGSGDPR.getInstance();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            @Override
            public void userHasAcceptedGDPR(boolean withAdvertising) {
                told.add("accepted " + withAdvertising);
            }

            @Override
            public void errorShowingAgreement() {
                told.add("error");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        GdprTests.resetAll();
    }

    /** The answer to "under GDPR?" with this GEO answer, and whether the GEO server was asked. */
    private String underGdpr(String geoCountry) throws Exception {
        try (MrgsServer server = GdprSupport.startServer(geoCountry, 0).quiet()) {
            List<Boolean> answer = new ArrayList<>();
            gdpr.checkIfUserGetsUnderGDPR(game, "1", answer::add);
            GdprSupport.await(() -> !answer.isEmpty());
            // Resetting here drops the cached country, so the next call in the same test looks up
            // its own answer.
            GdprTests.resetAll();
            // looked up is appended only when the server got a geo request.
            return answer + (server.requests("geo").isEmpty() ? "" : " looked up");
        }
    }

    @Test
    public void countriesThatNeedTheAgreement() throws Exception {
        assertEquals("[true] looked up", underGdpr("FR"));
        assertEquals("[true] looked up", underGdpr("NO"));
        assertEquals("[false] looked up", underGdpr("US"));
        // NO counts as inside, while CH counts as outside like US.
        assertEquals("[false] looked up", underGdpr("CH"));
        // no country in the answer: treated as inside
        assertEquals("[true] looked up", underGdpr(null));
        // A German locale answers true without a geo request, even though the server would answer
        // US.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("[true]", underGdpr("US"));
    }

    @Test
    public void irelandNeedsTheAgreement() throws Exception {
        assertEquals("[true] looked up", underGdpr("IE"));
    }

    @Test
    public void outsideTheEuNothingIsShownNorStored() throws Exception {
        try (MrgsServer server = GdprSupport.startServer("US", 0).quiet()) {
            gdpr.showDefaultAgreementAtActivity(game, "1");
            GdprSupport.await(() -> !told.isEmpty());
            // Outside the EU the delegate gets accepted false at once, no dialog is shown, and the
            // agreed version stays -1.
            assertEquals("[accepted false] null -1", told + " " + GdprSupport.dialog(game, "MRGSGDPR") + " " + gdpr.getAgreedVersion(game));
        }
    }

    /** The page that the agreement shows now (none: what the delegate was told). */
    private String shown() throws Exception {
        // told is cleared so that a delegate call from an earlier step is not taken for this one.
        told.clear();
        gdpr.showDefaultAgreementAtActivity(game, "1");
        GdprSupport.await(() -> !told.isEmpty() || GdprSupport.dialog(game, "MRGSGDPR") != null);
        Fragment dialog = GdprSupport.dialog(game, "MRGSGDPR");
        if (dialog == null) {
            return "none, " + told;
        }
        ((android.app.DialogFragment) dialog).dismissAllowingStateLoss();
        GdprSupport.await(() -> GdprSupport.dialog(game, "MRGSGDPR") == null);
        // The dialog's GDPR_FILE argument names the page that was shown.
        return dialog.getArguments().getString("GDPR_FILE");
    }

    @Test
    public void theStoredVersionAndAdvertisingPickThePage() throws Exception {
        // With onlyEU false the country does not matter, so every call below can show a page.
        gdpr.onlyEU(false);
        SharedPreferences prefs = game.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
        assertEquals("mrgsgdpr.html", shown());
        gdpr.withAdvertising(true);
        // The advertising setting switches to the advertising page.
        assertEquals("mrgsgdpr_advertising.html", shown());
        prefs.edit().putInt("version", 1500000000).commit();
        // A stored version lower than the current one shows an update page. Its advertising form
        // is chosen because the stored advertising flag is not yet true.
        assertEquals("mrgsgdpr_update_advertising.html", shown());
        prefs.edit().putBoolean("advertising", true).commit();
        assertEquals("mrgsgdpr_update.html", shown());
        prefs.edit().putInt("version", 1591736400).commit();
        // A stored version equal to the current one shows nothing and tells the delegate accepted
        // true.
        assertEquals("none, [accepted true]", shown());
        // A higher gdprVersion in the remote config makes the stored version old again.
        MRGSRemoteConfig.getInstance().update(new JSONObject().put("gdprVersion", 1700000000));
        assertEquals("mrgsgdpr_update.html", shown());
    }
}
