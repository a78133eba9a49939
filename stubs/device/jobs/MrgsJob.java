/*
 * Job "mrgs APP_ID APP_SECRET": the engine's part of starting the SDK. Starts the SDK's server
 * stand-in, starts the SDK with the app id and secret, and prints the modules started and what
 * the server got; then sends a metric and a tracker event as the game would, and puts the game to
 * the back, which sends them.
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import device.Job;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.tracker.MRGSTracker;
import server.MrgsServer;

import java.util.Collections;

import androidx.test.platform.app.InstrumentationRegistry;

public class MrgsJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String appId = args.length > 0 ? args[0] : "1234";
        String secret = args.length > 1 ? args[1] : "app-secret";
        MrgsServer server = MrgsServer.start();
        System.setProperty(MRGSHost.PROPERTY, server.url());
        try {
            MRGService.service(game, MRGServiceParams.init(appId, secret));
            await(() -> MRGServiceImpl.getInstance().areModulesStarted());
            System.out.println("[mrgs] initialized: " + MRGService.getInstance().isInitialized()
                    + ", config: " + (games.my.mrgs.internal.config.MRGSRemoteConfig.getInstance().getLatestConfig() != null));
            for (MRGSModule module : MRGServiceImpl.getInstance().getStartedModules()) {
                System.out.println("[mrgs] module started: " + module.getName() + " " + module.getVersionString());
            }
            MRGSMetrics.addMetric(101, 1, 0, 0);
            MRGSTracker.trackEvent("level_up", Collections.singletonMap("level", 2));
            System.out.println("[mrgs] the game goes to the back");
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(game);
            await(() -> !server.requests("level_up").isEmpty() && server.requests("metrics").size() >= 2);
            System.out.println("[mrgs] server got: " + server.requests().size() + " requests");
        } finally {
            server.close();
        }
    }

    interface Condition {
        boolean met();
    }

    /** Lets the main looper run until the condition holds, for at most 10 s. */
    static void await(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            Device.settle(100);
        }
    }
}
