package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.notifications.internal.NotificationCenterImpl;

/**
 * The game's notifications: schedules local notifications, and tells the delegates of clicks on
 * local and on remote (push) notifications.
 */
public abstract class MRGSNotificationCenter {

    @NonNull
    public static MRGSNotificationCenter getInstance() {
        return NotificationCenterImpl.INSTANCE;
    }

    /** Schedules the notification for its date; one more than a week overdue is dropped. */
    public abstract void addLocalPush(@NonNull MRGSPushNotification notification);

    public abstract void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    public abstract void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);
}
