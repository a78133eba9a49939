/*
 * Tests the one-week expiry rule in NotificationUtils and how NotificationTracker stores events
 * while no app id is known. It also tests when MRGSLocalNotificationReceiver shows a notification
 * and when it stores a failed show. Before each test the service is reset through reflection and
 * only the context is set, so the SDK never starts and no app id exists.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSPushNotification;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The expiry check, the tracker's stored events while the app id is unknown, the receiver's failures. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationRulesTest {
    /**
     * One week in milliseconds, the expiry limit.
     */
    private static final long WEEK = 7 * 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noAppIdYet() throws Exception {
        Method reset = MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        MRGServiceImpl.setAppContext(app);
    }

    private static MRGSPushNotification at(long time) {
        return new MRGSPushNotification(1, "t", "m", new Date(time));
    }

    @Test
    public void aNotificationExpiresOnceAWeekOverdue() {
        // With now at ten weeks, a notification due exactly one week earlier has expired; one
        // millisecond later it has not; one due in the future never has.
        long now = 10 * WEEK;
        assertFalse(NotificationUtils.isNotificationExpired(at(now - WEEK + 1), now));
        assertTrue(NotificationUtils.isNotificationExpired(at(now - WEEK), now));
        assertFalse(NotificationUtils.isNotificationExpired(at(now + WEEK), now));
        // no clock: nothing expires
        assertFalse(NotificationUtils.isNotificationExpired(at(1), 0));
    }

    @Test
    public void withoutAppIdTheTrackerKeepsTheLatestOfEachEvent() throws Exception {
        // Each event keeps only its latest value: pending 6, clicked 9, remote error id 2; a null
        // local error stores nothing.
        NotificationTracker.trackPending(app, 5);
        NotificationTracker.trackPending(app, 6);
        NotificationTracker.trackClick(9);
        NotificationTracker.trackRemoteNotificationShowError(app, new JSONObject().put("id", 1));
        NotificationTracker.trackRemoteNotificationShowError(app, new JSONObject().put("id", 2));
        NotificationTracker.trackLocalNotificationShowError(app, null);
        assertEquals(6, NotificationTracker.getPendingNotification(app));
        assertEquals(9, NotificationTracker.getClickedNotification(app));
        assertEquals(2, NotificationTracker.getRemoteNotificationShowError(app).getInt("id"));
        assertFalse(NotificationTracker.hasLocalNotificationShowError(app));
    }

    @Test
    public void theReceiverShowsNothingUnlessAllowedAndStoresAFailedShow() throws Exception {
        Intent intent = new Intent(app, MRGSLocalNotificationReceiver.class)
                .putExtra("MRGSNotificationId", 3).putExtra("MRGSNotificationMessage", "m")
                .putExtra("mrgs.notification.icon_small", "no_such_icon");
        // Without the POST_NOTIFICATIONS permission nothing is shown and no error is stored.
        new MRGSLocalNotificationReceiver().onReceive(app, intent);
        assertFalse(NotificationTracker.hasLocalNotificationShowError(app));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission, an unknown small icon fails the show and stores notification type
        // 2, id 3 and the icon's name.
        new MRGSLocalNotificationReceiver().onReceive(app, intent);
        JSONObject error = NotificationTracker.getLocalNotificationShowError(app);
        assertEquals(2, error.getInt("notificationType"));
        assertEquals(3, error.getInt("id"));
        assertEquals("no notification icon: no_such_icon", error.getString("errorMessage"));

        // Without the icon extra the notification with id 3 is posted with the message text "m".
        intent.removeExtra("mrgs.notification.icon_small");
        new MRGSLocalNotificationReceiver().onReceive(app, intent);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("m", shadowOf(manager).getNotification(3).extras.getString("android.text"));
    }
}
