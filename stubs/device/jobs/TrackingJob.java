/*
 * Part of the device stand-in: the engine's part of job "tracking" (app tracking). Args: [CONFIG]
 * a JSON config file, by default stubs/device/jobs/tracking.json (Adjust with an event mapping;
 * tracking-off.json turns tracking off). Builds the tracker with the config as the engine's script
 * does, sends events (mapped and unmapped), a purchase, a pause and a resume, and shows the log.
 */
package device.jobs;

import android.app.Activity;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;
import device.Job;
import device.Logcat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TrackingJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        Logcat.start(true);
        String config = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/device/jobs/tracking.json")),
                StandardCharsets.UTF_8);
        IGluAppTracking tracking = new UnityGluAppTrackingFactory().createAppTracking(config);
        System.out.println("[job] tracker: " + tracking.getClass().getName());
        for (String event : new String[] {"level_up", "tutorial_done", "unmapped_event"}) {
            System.out.println("[job] logEvent(" + event + ")");
            tracking.logEvent(event);
        }
        System.out.println("[job] trackRevenueInUsd(4.99)");
        tracking.trackRevenueInUsd(4.99);
        System.out.println("[job] onPause, onResume");
        tracking.onPause();
        tracking.onResume();
    }
}
