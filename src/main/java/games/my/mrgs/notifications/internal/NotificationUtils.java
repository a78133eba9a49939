/*
 * Builds the intent that hands a local notification to `MRGSLocalNotificationReceiver`, and
 * decides whether a notification is stale. Every notification field goes into a string-keyed
 * extra. Optional fields are added only when present, and resource ids are turned into resource
 * entry names first. The title falls back to the app label and then to the package name. Expiry
 * compares the notification date with a caller-supplied current time in milliseconds.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;

import java.util.Map;

final class NotificationUtils {

    /**
     * One week in milliseconds, as it is compared with the difference of two getTime() values.
     */
    private static final long ONE_WEEK = 60 * 60 * 24 * 7 * 1000L;

    private NotificationUtils() {
    }

    /**
     * Id, title, message, icons, sound, badge, group and visibility are always written. Payload,
     * custom layout data and channel fields appear only when non-null or non-empty.
     */
    public static Intent newLocalNotificationIntent(Context context, MRGSPushNotification notification) {
        Intent localNotificationIntent = new Intent(context, MRGSLocalNotificationReceiver.class);
        localNotificationIntent.putExtra("MRGSNotificationId", notification.getId());
        // Never null here, since getTitle falls back to the app label or package name.
        localNotificationIntent.putExtra("MRGSNotificationTitle", getTitle(context, notification));
        localNotificationIntent.putExtra("MRGSNotificationMessage", notification.getMessage());
        localNotificationIntent.putExtra("mrgs.notification.icon_small", notification.getIcon());
        localNotificationIntent.putExtra("MRGSNotificationSound", notification.getSound());
        localNotificationIntent.putExtra("MRGSNotificationBadgeNumber", notification.getBadgeNumber());
        localNotificationIntent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        localNotificationIntent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        localNotificationIntent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        localNotificationIntent.putExtra("MRGSLargeNotificationChannelVisibility", notification.getVisibility());

        if (notification.getLargeIcon() != null) {
            localNotificationIntent.putExtra("mrgs.notification.icon_large", notification.getLargeIcon());
        }

        MRGSMap developerPayload = notification.getDeveloperPayload();
        if (developerPayload != null && !developerPayload.isEmpty()) {
            localNotificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());
        }

        // The layout id becomes its resource entry name; when the lookup returns null the extra is
        // left out.
        String customViewId = ResourcesUtils.getResourceEntryName(context, notification.getCustomViewId());

        if (customViewId != null) {
            localNotificationIntent.putExtra("mrgs.notification.custom.view_id", customViewId);
        }

        String customGroupCounterId = ResourcesUtils.getResourceEntryName(context, notification.getCustomGroupCounterId());
        if (customGroupCounterId != null) {
            localNotificationIntent.putExtra("mrgs.notification.custom.group_counter_id", customGroupCounterId);
        }

        MRGSMap customImageReplacements = notification.getCustomImage();
        if (customImageReplacements.size() > 0) {
            // Both keys and values are resource ids here, and both are converted to entry names
            // before serialising to JSON.
            localNotificationIntent.putExtra("mrgs.notification.custom.image",
                    convertAllIdsToResName(context, customImageReplacements).asJsonString());
        }

        MRGSMap customTextReplacements = notification.getCustomText();
        if (customTextReplacements.size() > 0) {
            localNotificationIntent.putExtra("mrgs.notification.custom.text",
                    convertAllIdsToResName(context, customTextReplacements).asJsonString());
        }

        MRGSMap customTextStrings = notification.getCustomTextStrings();
        if (customTextStrings.size() > 0) {
            // Only keys are view ids; values are kept as given, since they carry the text itself.
            localNotificationIntent.putExtra("mrgs.notification.custom.text_strings",
                    convertOnlyViewIdsToResName(context, customTextStrings).asJsonString());
        }

        if (notification.getChannelId() != null) {
            localNotificationIntent.putExtra("MRGSLargeNotificationChannelId", notification.getChannelId());
        }

        if (notification.getChannelName() != null) {
            localNotificationIntent.putExtra("MRGSLargeNotificationChannelName", notification.getChannelName());
        }

        if (notification.getChannelGroupId() != null) {
            localNotificationIntent.putExtra("MRGSLargeNotificationChannelGroupId", notification.getChannelGroupId());
        }

        if (notification.getChannelGroupName() != null) {
            localNotificationIntent.putExtra("MRGSLargeNotificationChannelGroupName", notification.getChannelGroupName());
        }

        return localNotificationIntent;
    }

    /**
     * Fallback order: the notification's own title, then the application label, then the package
     * name.
     */
    private static String getTitle(Context context, MRGSPushNotification notification) {
        String title = notification.getTitle();
        if (title != null) {
            return title;
        }

        String packageName = context.getPackageName();
        try {

            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);

                CharSequence applicationInfoLabel = packageManager.getApplicationLabel(applicationInfo);
                return applicationInfoLabel.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        // Reached when there is no PackageManager or the package lookup throws
        // NameNotFoundException.
        return packageName;
    }

    /**
     * Entries where either side fails to resolve are dropped with a logged error. For example, {5:
     * 7} with names "title_view" and "bg" becomes {"title_view": "bg"}. An empty map is returned
     * as the same instance.
     */
    private static MRGSMap convertAllIdsToResName(Context context, MRGSMap map) {
        if (map.isEmpty()) {
            return map;
        }

        MRGSMap res = new MRGSMap();

        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            String key = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(entry.getKey()));
            if (key == null) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }

            String value = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(entry.getValue()));
            if (value == null) {
                MRGSLog.error("MRGSNotification: Couldn't find resources by id: " + entry.getValue());
                continue;
            }

            res.put(key, value);
        }

        return res;
    }

    /**
     * Same key handling as convertAllIdsToResName, but values are copied unchanged.
     */
    private static MRGSMap convertOnlyViewIdsToResName(Context context, MRGSMap map) {
        if (map.isEmpty()) {
            return map;
        }

        MRGSMap res = new MRGSMap();

        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            String key = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(entry.getKey()));
            if (key == null) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }

            res.put(key, entry.getValue());
        }

        return res;
    }

    /**
     * An Integer is used as is and a String is parsed; a non-numeric string makes Integer.parseInt
     * throw NumberFormatException, which is not caught here. Any other type yields 0.
     */
    private static int convertDataToInteger(Object data) {
        if (data instanceof Integer) {
            return (int) data;
        } else if (data instanceof String) {
            return Integer.parseInt((String) data);
        }

        return 0;
    }

    public static boolean isNotificationExpired(MRGSPushNotification notification, long now) {
        // A non-positive now is treated as an unknown time, so nothing counts as expired.
        if (now <= 0) {
            return false;
        }

        // Example: with a date at 1,000 ms and now at 604,801,000 ms the difference is exactly
        // 604,800,000, so the notification is expired; one millisecond less is not.
        final long notificationTime = notification.getDate().getTime();
        // Dates in the future are never expired; one at least a week before now is.
        return notificationTime < now && (now - notificationTime) >= ONE_WEEK;
    }
}
