/*
 * Job "push MESSAGE": the engine's part of push messages. Before the SDK starts (no app id yet) the
 * push service stand-in delivers a message whose icon the app lacks, then MESSAGE: the first
 * one's show fails, the second is shown; the failed show and the latest delivery are stored. Then the SDK starts: the stored
 * events go to the server stand-in, the push token is fetched and registered ("deviceToken"). Then
 * MESSAGE comes again and the user clicks it: the delivery and the click go to the server, the
 * remote delegate hears of the click, and the metric and tracker event of the failed show are sent
 * as the game goes to the back.
 */
package device.jobs;

import android.app.Activity;
import android.app.Notification;

import device.Device;
import device.Job;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import push.PushService;
import server.MrgsServer;

import java.util.LinkedHashMap;
import java.util.Map;

public class PushJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String message = args.length > 0 ? String.join(" ", args) : "A new event has started";
        MrgsServer server = MrgsServer.start();
        System.setProperty(MRGSHost.PROPERTY, server.url());
        try {
            System.out.println("[device] the user allows notifications; the SDK is not started yet");
            org.robolectric.Shadows.shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            PushService.send(PushService.GOOGLE, data("42", "Broken", "no_such_icon"));
            PushService.send(PushService.GOOGLE, data("41", message, null));
            Device.settle(300);
            NotifyJob.printShown(game, 42);
            NotifyJob.printShown(game, 41);

            NotifyJob.start(game);
            MRGSNotificationCenter.getInstance().setRemoteDelegate(n -> System.out.println("[engine] remote clickOnNotification: " + n.getId() + " " + n.getMessage()));
            MrgsJob.await(() -> !server.requests("deviceToken").isEmpty() && !server.requests("PushNotificationDidDelivered").isEmpty());

            PushService.send(PushService.GOOGLE, data("43", message, null));
            Device.settle(300);
            Notification shown = NotifyJob.printShown(game, 43);
            NotifyJob.click(game, shown);
            MrgsJob.await(() -> !server.requests("clickPushNotification").isEmpty()
                    && !server.requests("notificationTrackingError").isEmpty() && !server.requests("metrics").isEmpty());
        } finally {
            server.close();
        }
    }

    private static Map<String, String> data(String id, String message, String icon) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("message", message);
        if (icon != null) {
            data.put("icon", icon);
        }
        return data;
    }
}
