/*
 * Checks whether the app holds a permission. Null arguments give false. A permission that does not
 * exist on the running OS, according to a small table of minimum API levels, counts as granted.
 * Otherwise the app's cached target SDK picks PermissionChecker or
 * Context.checkCallingOrSelfPermission, and any Throwable is logged and yields false.
 */
package games.my.mrgs.support.internal.utils;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.PermissionChecker;

import games.my.mrgs.MRGSLog;

@RestrictTo(LIBRARY)
public class PermissionUtils {

    /**
     * Zero means not read yet. Access is unsynchronized, so concurrent first calls may each read
     * the ApplicationInfo, but they store the same value.
     */
    private static int targetSdkVersion;

    /**
     * Maps permission names to the API level that introduced them; permissions absent from the map
     * are treated as existing on every version.
     */
    private static final SimpleArrayMap<String, Integer> MinSdkPermission = new SimpleArrayMap<>(5);

    static {
        MinSdkPermission.put("android.permission.READ_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.USE_SIP", Build.VERSION_CODES.GINGERBREAD);
        MinSdkPermission.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);
    }

    /**
     * Determine whether <em>you</em> have been granted a particular permission.
     *
     * @param context    context
     * @param permission the name of the permission being checked.
     * @return {@code true}, if so
     */
    @SuppressWarnings("unused")
    public static boolean checkSelfPermission(@Nullable Context context, @Nullable String permission) {
        if (context == null || permission == null) {
            return false;
        }

        // A permission newer than the device is reported as granted without asking the system. For
        // example, BODY_SENSORS on an API 19 device (KITKAT_WATCH is 20) returns true here.
        if (!permissionExists(permission)) {
            return true;
        }

        try {
            if (targetSdkVersion == 0) {
                // target SDK is read once and cached
                ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
                targetSdkVersion = applicationInfo.targetSdkVersion;
            }
            // LOLLIPOP_MR1 is API 22, so apps targeting 23 or higher go through PermissionChecker,
            // and older targets use the plain context check below.
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // use compat version of checkPermission
                int result = PermissionChecker.checkSelfPermission(context, permission);

                return (result == PermissionChecker.PERMISSION_GRANTED);
            } else {
                // use standard method
                return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable e) {
            MRGSLog.error("Exception: checkSelfPermission() called with: context = [" + context + "], permission = [" + permission + "]", e);
            return false;
        }
    }

    private static boolean permissionExists(String permission) {
        Integer minSdk = MinSdkPermission.get(permission);
        // With a minimum SDK of JELLY_BEAN (16) and SDK_INT 21, the comparison 16 <= 21 holds and
        // the permission is treated as existing.
        return minSdk == null || minSdk <= Build.VERSION.SDK_INT;
    }
}
