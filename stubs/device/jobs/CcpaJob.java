/*
 * Job "ccpa APP_ID COUNTRY": the engine's part of the CCPA preference (COUNTRY is the SDK's GEO
 * answer; CCPA applies in the US). Asks whether GDPR applies (which also looks the country up for
 * CCPA), whether to show the CCPA button, then sets "do not sell" and back through the GDPR
 * facade, which hands each to the ad libraries' privacy APIs (Chartboost stand-in); ends with the
 * module's reset.
 */
package device.jobs;

import static device.jobs.GdprSupport.arg;
import static device.jobs.GdprSupport.await;

import android.app.Activity;

import device.Job;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.gdpr.MRGSGDPR;
import server.MrgsServer;

import java.util.ArrayList;
import java.util.List;

public class CcpaJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String appId = arg(args, 0, "1234");
        String country = arg(args, 1, "US");
        try (MrgsServer server = GdprSupport.startServer(country, 0)) {
            MRGSGDPR gdpr = MRGSGDPR.getInstance();
            List<Boolean> under = new ArrayList<>();
            gdpr.checkIfUserGetsUnderGDPR(game, appId, under::add);
            await(() -> !under.isEmpty() && !server.requests("geo").isEmpty());
            System.out.println("[ccpa] under GDPR: " + under + ", show the CCPA button: " + gdpr.shouldShowCCPAButton(game)
                    + ", preference: " + gdpr.getCurrentCCPAUserPreference(game));
            System.out.println("[ccpa] the user asks not to sell their data");
            gdpr.setUserChangedCCPAPreferences(game, MRGSCCPA.NOT_SHARE);
            System.out.println("[ccpa] preference: " + gdpr.getCurrentCCPAUserPreference(game));
            System.out.println("[ccpa] the user allows it again");
            gdpr.setUserChangedCCPAPreferences(game, MRGSCCPA.SHARE);
            System.out.println("[ccpa] preference: " + gdpr.getCurrentCCPAUserPreference(game));
            gdpr.setUserChangedCCPAPreferences(game, MRGSCCPA.NOT_SHARE);
            gdpr.resetModule(game);
            System.out.println("[ccpa] after reset: preference " + gdpr.getCurrentCCPAUserPreference(game));
        }
    }
}
