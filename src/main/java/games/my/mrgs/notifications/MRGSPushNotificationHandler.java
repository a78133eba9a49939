package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * The types through which the game hears of its notifications.
 */
public final class MRGSPushNotificationHandler {

    /** Told when the user opens the app by a click on a notification. */
    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(@NonNull MRGSPushNotification notification);
    }

    private MRGSPushNotificationHandler() {
    }
}
