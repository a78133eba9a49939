/*
 * Job "coppa APP_ID COUNTRY [accept|decline|adult]": the engine's part of the GDPR agreement with
 * the automatic COPPA flow before it (COUNTRY is the SDK's GEO answer). The person gives a
 * birthday: an adult ("adult") goes on to the agreement; a child gives a parent's e-mail, which
 * the COPPA server stand-in keeps; a check before the parent answers says so; then the parent
 * accepts ("accept", the default: on to the agreement, accepted) or declines ("decline": the
 * restrict page). Prints each page, the flow's result and the delegate's calls; ends with the
 * module's reset and whether COPPA would show again.
 */
package device.jobs;

import static device.jobs.GdprSupport.arg;
import static device.jobs.GdprSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.webkit.WebView;

import device.Job;
import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.gdpr.MRGSGDPR;
import server.CoppaServer;
import server.MrgsServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

public class CoppaJob implements Job {
    static final String PARENT = "parent@example.com";

    @Override
    public void run(Activity game, String[] args) throws Exception {
        String appId = arg(args, 0, "1234");
        String country = arg(args, 1, "GB");
        String mode = arg(args, 2, "accept");
        try (MrgsServer server = GdprSupport.startServer(country, 0); CoppaServer coppaServer = new CoppaServer()) {
            System.setProperty(CoppaApiImpl.PROPERTY, coppaServer.url());
            MRGSGDPR gdpr = MRGSGDPR.getInstance();
            List<String> told = GdprJob.delegate(gdpr);
            List<Object> results = new ArrayList<>();
            MRGSCOPPA.getInstance().setOnShowResultListener(new MRGSCOPPA.OnShowResultListener() {
                @Override
                public void onShowResult(MRGSCOPPAShowResult result) {
                    System.out.println("[coppa] result: " + result);
                    results.add(result);
                }

                @Override
                public void onShowError(MRGSError error) {
                    System.out.println("[coppa] error: " + error);
                    results.add(error);
                }
            });
            gdpr.enableAutomaticCOPPAFlow("coppa-app", "coppa-secret");
            gdpr.showDefaultAgreementAtActivity(game, appId);
            await(() -> !results.isEmpty() || GdprSupport.dialog(game, "MRGSCoppaDialog") != null);
            Fragment dialog = GdprSupport.dialog(game, "MRGSCoppaDialog");
            if (dialog != null) {
                WebView page = GdprSupport.webView(dialog);
                print(page);
                if (mode.equals("adult")) {
                    tap(page, "about:blank?action=overAged");
                } else {
                    tap(page, "about:blank?action=underAged");
                    tap(page, "about:blank?parentEmail=" + PARENT.replace("@", "%40"));
                    tap(page, "about:blank?action=checkConfirm");
                    coppaServer.answer(PARENT, mode.equals("accept"));
                    tap(page, "about:blank?action=checkConfirm");
                }
            }
            if (!mode.equals("decline")) {
                GdprJob.accept(game, told, "about:blank?checkboxAgree=on");
            }

            gdpr.resetModule(game);
            List<Boolean> again = new ArrayList<>();
            MRGSCOPPA.getInstance().shouldShowCoppa(again::add);
            await(() -> !again.isEmpty());
            System.out.println("[coppa] after reset: agreed version " + gdpr.getAgreedVersion(game) + ", COPPA shows again " + again);
        }
    }

    /** Taps, then waits for the page to change, an alert, or the dialog to close, and prints it. */
    private static void tap(WebView page, String url) throws Exception {
        String before = GdprSupport.html(page);
        AlertDialog alertBefore = ShadowAlertDialog.getLatestAlertDialog();
        GdprSupport.tap(page, url);
        await(() -> !GdprSupport.html(page).equals(before) || ShadowAlertDialog.getLatestAlertDialog() != alertBefore
                || page.getParent() == null || !page.isAttachedToWindow());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != alertBefore && alert != null) {
            System.out.println("[alert] " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
            alert.dismiss();
        } else if (!GdprSupport.html(page).equals(before)) {
            print(page);
        } else {
            System.out.println("[coppa] dialog closed");
        }
    }

    private static void print(WebView page) {
        System.out.println("[dialog] coppa: " + GdprSupport.text(page));
    }
}
