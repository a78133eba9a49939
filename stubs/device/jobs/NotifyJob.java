/*
 * Job "notify TITLE TEXT DELAY": the engine's part of a local notification. Starts the SDK with its
 * server stand-in, the user allows notifications, and the game schedules the notification DELAY
 * seconds ahead (and one more than a week overdue, which is dropped). When its time comes the
 * alarm fires the receiver, which shows it; then the user clicks it: the game comes to the front
 * with it, the local delegate hears of it and the server gets the click.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import device.Device;
import device.Job;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import server.MrgsServer;

import java.util.Date;

import org.robolectric.shadows.ShadowAlarmManager;

public class NotifyJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String title = args.length > 0 ? args[0] : "Chest";
        String text = args.length > 1 ? args[1] : "Your chest is ready";
        long delay = args.length > 2 ? Long.parseLong(args[2]) : 60;
        MrgsServer server = MrgsServer.start();
        System.setProperty(MRGSHost.PROPERTY, server.url());
        try {
            start(game);
            MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
            center.setLocalDelegate(n -> System.out.println("[engine] local clickOnNotification: " + n.getId() + " " + n.getTitle() + " / " + n.getMessage()));
            long now = System.currentTimeMillis();
            center.addLocalPush(new MRGSPushNotification(7, title, text, new Date(now + delay * 1000)));
            center.addLocalPush(new MRGSPushNotification(8, "Old", "A week and a day overdue", new Date(now - 8 * 24 * 3600 * 1000L)));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getApplication().getSystemService(Context.ALARM_SERVICE));
            System.out.println("[device] alarms scheduled: " + alarms.getScheduledAlarms().size() + " of 2 notifications");
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            System.out.println("[device] " + (alarm.getTriggerAtMs() - now + 500) / 1000 + " s later the alarm fires");
            alarms.fireAlarm(alarm);
            Device.settle(500);
            Notification shown = printShown(game, 7);
            click(game, shown);
            MrgsJob.await(() -> !server.requests("clickPushNotification").isEmpty());
        } finally {
            server.close();
        }
    }

    /** Starts the SDK and lets the user allow notifications. */
    static void start(Activity game) throws InterruptedException {
        MRGService.service(game, MRGServiceParams.init("1234", "app-secret"));
        MrgsJob.await(() -> MRGServiceImpl.getInstance().areModulesStarted());
        for (MRGSModule module : MRGServiceImpl.getInstance().getStartedModules()) {
            System.out.println("[mrgs] module started: " + module.getName() + " " + module.getVersionString());
        }
        System.out.println("[device] the user allows notifications");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Prints the notification shown under the id. */
    static Notification printShown(Activity game, int id) {
        Notification n = shadowOf((NotificationManager) game.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        System.out.println("[notification] " + (n == null ? "none with id " + id
                : id + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return n;
    }

    /** The user clicks the notification: the game comes back to the front with its intent. */
    static void click(Activity game, Notification notification) throws InterruptedException {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("[device] notification clicked, it opens the app: " + intent.getComponent().getClassName());
        game.setIntent(intent);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(game);
        instrumentation.callActivityOnStop(game);
        instrumentation.callActivityOnRestart(game);
        instrumentation.callActivityOnStart(game);
        instrumentation.callActivityOnResume(game);
        Device.settle(500);
    }
}
