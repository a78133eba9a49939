package games.my.mrgs.support;

import androidx.annotation.NonNull;

/**
 * Hears the clicks on the support's notifications: the widget page that the game should open.
 */
public interface MRGSMyGamesSupportNotificationListener {
    void onReceiveShowIntentForPage(@NonNull MRGSMyGamesSupportWidgetPage page);
}
