/*
 * Checks COPPA in two ways. First, how PageRouter turns page links and calls into page changes and
 * listener events, each recorded in one list. Second, what showCoppaFlowIfNeed answers for each
 * stored state. flow() calls it and either returns the result text or dismisses the dialog it
 * showed, so the next call starts with no dialog open. The stored state is changed step by step in
 * one activity between calls, and tearDown resets every singleton through GdprTests.
 */
package games.my.mrgs.coppa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import device.jobs.GdprSupport;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.gdpr.GdprTests;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The COPPA pages' routing, and when the flow is shown or why not. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CoppaRulesTest {

    @After
    public void tearDown() throws Exception {
        GdprTests.resetAll();
    }

    @Test
    public void pageRouting() {
        List<String> events = new ArrayList<>();
        // Every listener callback appends one event, so the final list records the exact order of
        // pages and answers.
        PageRouter router = new PageRouter(CoppaOptions.builder().build(), new PageRouter.OnRouteListener() {
            public void onPageChanged(WebPage page) {
                events.add(page.getClass().getSimpleName());
            }

            public void onBirthdayChanged(boolean overAged) {
                events.add("overAged " + overAged);
            }

            public void onHandleEmail(String email) {
                events.add("email " + email);
            }

            public void onCheckResult() {
                events.add("check");
            }

            public void sendEmailAgain() {
                events.add("again");
            }
        });
        router.showBirthday();
        // A link to an ordinary page adds no event.
        router.processUrl("https://consent.example/pub/terms.php");
        // underAged and overAged report the birthday answer as overAged false and overAged true.
        router.processUrl("about:blank?action=underAged");
        router.processUrl("about:blank?action=overAged");
        router.showEmail();
        router.processUrl("about:blank?parentEmail=a%40b.example");
        // back on the email page returns to BirthdayPage.
        router.processUrl("about:blank?action=back");
        router.showCheckResult("a@b.example");
        // sendEmailAgain and checkConfirm report again and check. changeEmail shows EmailPage, and
        // goBack from there shows BirthdayPage.
        router.processUrl("about:blank?action=sendEmailAgain");
        router.processUrl("about:blank?action=checkConfirm");
        router.processUrl("about:blank?action=changeEmail");
        router.goBack();
        router.showRestrict();
        // restart shows BirthdayPage with no page left to go back to, so canGoBack is false.
        router.processUrl("about:blank?action=restart");
        events.add("back " + router.canGoBack());
        assertEquals(List.of("BirthdayPage", "overAged false", "overAged true", "EmailPage", "email a@b.example",
                "BirthdayPage", "CheckResultPage", "again", "check", "EmailPage", "BirthdayPage", "RestrictPage",
                "BirthdayPage", "back false"), events);
    }

    /** What the flow does now: the dialog shown, or the result or error that the callback got. */
    private static String flow(Activity game) throws Exception {
        List<String> got = new ArrayList<>();
        // A result is recorded by its text, and an error by its code only.
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(game, (result, error) -> got.add(result != null ? result.toString() : "error " + error.getErrorCode()));
        // Waits until either the callback has run or the dialog is on screen.
        GdprSupport.await(() -> !got.isEmpty() || GdprSupport.dialog(game, "MRGSCoppaDialog") != null);
        if (got.isEmpty()) {
            ((android.app.DialogFragment) GdprSupport.dialog(game, "MRGSCoppaDialog")).dismissAllowingStateLoss();
            GdprSupport.await(() -> GdprSupport.dialog(game, "MRGSCoppaDialog") == null);
            return "shown";
        }
        return got.get(0);
    }

    @Test
    public void whenTheFlowShows() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        MRGServiceImpl.setAppContext(game);
        CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
        // Empty ids give error 2 without any dialog.
        coppa.setUp("", "");
        assertEquals("error 2", flow(game));
        coppa.setUp("app", "secret");
        CoppaStorage storage = coppa.getEmailStorage();
        // COPPA reads the GDPR preference file mrgsgdpr, so changing version here changes its
        // answer.
        android.content.SharedPreferences gdpr = game.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
        // in the US, nothing stored
        assertEquals("shown", flow(game));
        // 1591736400 is the version that GdprJobsTest stores on acceptance, and it gives
        // AGREEMENT_ACCEPTED.
        gdpr.edit().putInt("version", 1591736400).commit();
        assertEquals("MRGSCOPPAShowResult{shown=false, reason=AGREEMENT_ACCEPTED}", flow(game));
        // A pending parent e-mail brings the flow back. Once that e-mail is answered true, the
        // reason becomes NO_AGREEMENT_UPDATES.
        storage.addPendingEmail("p@example.com");
        assertEquals("shown", flow(game));
        storage.answered("p@example.com", true);
        assertEquals("MRGSCOPPAShowResult{shown=false, reason=NO_AGREEMENT_UPDATES}", flow(game));
        // A lower stored version shows the flow again, until an adult user is saved.
        gdpr.edit().putInt("version", 1500000000).commit();
        assertEquals("shown", flow(game));
        storage.saveAcceptedAdultUser();
        assertEquals("MRGSCOPPAShowResult{shown=false, reason=USER_OVERAGED}", flow(game));
        // After a reset and cleared preferences, a French locale and a server answering FR put the
        // user outside COPPA.
        coppa.reset();
        gdpr.edit().clear().commit();
        Locale.setDefault(Locale.FRANCE);
        try (MrgsServer server = GdprSupport.startServer("FR", 0).quiet()) {
            assertEquals("MRGSCOPPAShowResult{shown=false, reason=OUTSIDE_SCOPE_COPPA}", flow(game));
        }
    }
}
