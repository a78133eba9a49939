/*
 * Job "recsys [EVENT [KEY=VALUE...]]": the engine's part of the recommendations. Starts the SDK
 * (app id 1234) on the server stand-in, tracks one event through MRGSRecommendations and prints
 * what the server got.
 */
package device.jobs;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import server.MrgsServer;

public class RecsysJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        MrgsServer server = MrgsServer.start();
        System.setProperty(MRGSHost.PROPERTY, server.url());
        try {
            MRGService.service(game, MRGServiceParams.init("1234", "app-secret"));
            MRGSRecSysEvent event = new MRGSRecSysEvent(args.length > 0 ? args[0] : "item_viewed");
            for (int i = 1; i < args.length; i++) {
                String[] kv = args[i].split("=", 2);
                event.putParam(kv[0], kv.length > 1 ? kv[1] : "");
            }
            System.out.println("[recsys] trackEvent " + event);
            MRGSRecommendations.getInstance().trackEvent(event);
            MrgsJob.await(() -> !server.requests("recsys_event").isEmpty());
            for (MrgsServer.Request r : server.requests("recsys_event")) {
                System.out.println("[recsys] server got: " + MrgsServer.form(r.body));
            }
        } finally {
            server.close();
        }
    }
}
