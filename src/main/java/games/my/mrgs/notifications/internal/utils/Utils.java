/*
 * Holds small static helpers for the notifications code: a notification permission check and a
 * cleanup for quoted JSON payloads.
 */
package games.my.mrgs.notifications.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public final class Utils {

    public static boolean isPostNotificationsGranted(Context context) {
        // Before API 33 (Android 13) there is no POST_NOTIFICATIONS runtime permission, so those
        // versions count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * For example, "a":"{x}" becomes "a":{x}. Every quote beside a brace is removed, including
     * ones inside string values.
     */
    public static String removeJsonExtraQuotes(String payload) {
        // Strips a quote right before '{' and right after '}'
        return payload.replaceAll("[\"']\\{", "{").replaceAll("\\}[\"']", "}");
    }

    private Utils() {
        // no need to init
    }
}
