package games.my.mrgs.internal;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.NotifyJob;
import device.jobs.PushJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs "notify" and "push": the engine's calls through the notifications module to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationJobsTest {
    @After
    public void tearDown() {
        MRGServiceImpl.reset();
    }

    @Test
    public void notifyShowsTheLocalNotificationWhenItsAlarmFiresAndTracksTheClick() throws Exception {
        String out = run(new NotifyJob(), "Chest", "Ready", "30");
        // the one a week and a day overdue is dropped
        assertTrue(out.contains("[device] alarms scheduled: 1 of 2 notifications"));
        assertTrue(out.contains("[notification] 7: Chest / Ready"));
        assertTrue(out.contains("[engine] local clickOnNotification: 7 Chest / Ready"));
        assertTrue(out.contains("clickPushNotification POST /api/1234/ {action=clickPushNotification} body=pushArtikulId=7"));
    }

    @Test
    public void pushRegistersTheTokenShowsMessagesAndSendsWhatWasStoredWhenTheAppIdIsKnown() throws Exception {
        String out = run(new PushJob(), "Event");
        assertTrue(out.contains("[notification] none with id 42"));
        assertTrue(out.contains("[notification] 41: ZBS / Event"));
        // stored before the start: the latest delivery and the failed show (metric -24, remote: 1)
        assertTrue(out.contains("{action=PushNotificationDidDelivered} body=pushArtikulId=41"));
        assertTrue(out.matches("(?s).*notificationTrackingError POST [^\\n]*\"errorMessage\":\"no notification icon: no_such_icon\".*"));
        assertTrue(out.matches("(?s).*\\[mrgs-server] metrics [^\\n]*\"metricId\":-24,\"level\":0,[^}]*\"objectId\":1.*"));
        // the push service's token is registered
        assertTrue(out.matches("(?s).*new token for com.nordanix.zbs: (\\w+)\n.*\\{action=deviceToken} body=deviceToken=\\1&.*"));
        assertTrue(out.contains("{action=PushNotificationDidDelivered} body=pushArtikulId=43"));
        assertTrue(out.contains("[engine] remote clickOnNotification: 43 Event"));
        assertTrue(out.contains("{action=clickPushNotification} body=pushArtikulId=43"));
    }
}
