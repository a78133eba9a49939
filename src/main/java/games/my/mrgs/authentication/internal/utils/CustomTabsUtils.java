package games.my.mrgs.authentication.internal.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds a browser that offers Custom Tabs.
 */
public final class CustomTabsUtils {

    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private CustomTabsUtils() {
    }

    /** The package of the first browser with a Custom Tabs service, or null when there is none. */
    public static String getPackage(Activity activity) {
        Intent service = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(service, 0);
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null) {
                return info.serviceInfo.packageName;
            }
        }
        return null;
    }
}
