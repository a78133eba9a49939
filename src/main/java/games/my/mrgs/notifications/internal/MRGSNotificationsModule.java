package games.my.mrgs.notifications.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

/**
 * The notifications module: when the SDK starts (the app id is known), it readies the center if
 * the receiver has not, sends the events stored before, and registers the push token; each
 * activity start may bring a click on a notification.
 */
final class MRGSNotificationsModule extends MRGSLifecycleModule {

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getBuild() {
        return "11437";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map moduleParams, Map config) {
        NotificationCenterImpl center = NotificationCenterImpl.INSTANCE;
        if (!center.isInitialized() && !center.initialize()) {
            return false;
        }
        center.sendStoredEvents(MRGService.getAppContext());
        NotificationHandler.runService(NotificationDiagnosticInfo.class);
        return true;
    }

    @Override
    public void onStart(Activity activity) {
        NotificationCenterImpl.INSTANCE.onNotificationClick(activity.getIntent());
    }
}
