/*
 * Job "gdpr APP_ID COUNTRY": the engine's part of the GDPR agreement, COUNTRY being the SDK's GEO
 * answer (the device's own country is the locale's). Asks whether GDPR applies, shows the
 * agreement (with the advertising box) over the game and accepts it without that box; then starts
 * the SDK, whose config brings a new agreement version, shows the updated agreement and accepts it
 * with the advertising box. Prints the pages, the delegate's calls, the stored version and
 * advertising flag, and the statistics events that the server got; ends with the module's reset.
 */
package device.jobs;

import static device.jobs.GdprSupport.arg;
import static device.jobs.GdprSupport.await;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import device.Job;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;

import java.util.ArrayList;
import java.util.List;

public class GdprJob implements Job {
    static final int NEW_VERSION = 1700000000;

    @Override
    public void run(Activity game, String[] args) throws Exception {
        String appId = arg(args, 0, "1234");
        String country = arg(args, 1, "DE");
        try (MrgsServer server = GdprSupport.startServer(country, NEW_VERSION)) {
            MRGSGDPR gdpr = MRGSGDPR.getInstance();
            List<String> told = delegate(gdpr);
            gdpr.withAdvertising(true);

            List<Boolean> under = new ArrayList<>();
            gdpr.checkIfUserGetsUnderGDPR(game, appId, under::add);
            await(() -> !under.isEmpty());
            System.out.println("[gdpr] locale country " + java.util.Locale.getDefault().getCountry() + ", under GDPR: " + under);

            System.out.println("[gdpr] show the agreement (before the SDK starts)");
            gdpr.showDefaultAgreementAtActivity(game, appId);
            accept(game, told, "about:blank?checkboxAgree=on");
            stored(game, gdpr);

            System.out.println("[gdpr] the SDK starts");
            MRGService.service(game, MRGServiceParams.init(appId, "app-secret"));
            await(() -> MRGServiceImpl.getInstance().areModulesStarted() && (told.isEmpty() || !server.requests("mrgsgdpr").isEmpty()));

            System.out.println("[gdpr] show the agreement again (config's version " + NEW_VERSION + ")");
            told.clear();
            gdpr.showDefaultAgreementAtActivity(game, appId);
            accept(game, told, "about:blank?checkboxAgree=on&checkboxContact=on");
            stored(game, gdpr);
            await(() -> server.requests("mrgsgdpr").size() >= 2);
            System.out.println("[gdpr] events the server got: open " + server.requests("mrgsgdpr_open").size()
                    + ", accepted " + server.requests("mrgsgdpr").size());

            gdpr.resetModule(game);
            System.out.println("[gdpr] after reset: agreed version " + gdpr.getAgreedVersion(game));
        }
    }

    static List<String> delegate(MRGSGDPR gdpr) {
        List<String> told = new ArrayList<>();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            @Override
            public void userHasAcceptedGDPR(boolean withAdvertising) {
                System.out.println("[gdpr] delegate: accepted, advertising " + withAdvertising);
                told.add("accepted " + withAdvertising);
            }

            @Override
            public void errorShowingAgreement() {
                System.out.println("[gdpr] delegate: error showing the agreement");
                told.add("error");
            }
        });
        return told;
    }

    /** Waits for the agreement (or the delegate); prints its page and submits it to the URL. */
    static void accept(Activity game, List<String> told, String submit) throws Exception {
        await(() -> !told.isEmpty() || GdprSupport.dialog(game, "MRGSGDPR") != null);
        Fragment dialog = GdprSupport.dialog(game, "MRGSGDPR");
        if (dialog == null) {
            System.out.println("[gdpr] no agreement shown");
            return;
        }
        WebView page = GdprSupport.webView(dialog);
        System.out.println("[dialog] agreement: " + GdprSupport.text(page));
        GdprSupport.tap(page, submit);
        await(() -> !told.isEmpty());
    }

    static void stored(Activity game, MRGSGDPR gdpr) {
        SharedPreferences prefs = game.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
        System.out.println("[gdpr] stored: version " + gdpr.getAgreedVersion(game)
                + ", advertising " + prefs.getBoolean("advertising", false));
    }
}
