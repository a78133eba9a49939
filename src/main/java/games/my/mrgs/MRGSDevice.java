/*
 * Answers device questions for the SDK's server, reading from the app context that MRGService
 * hands out, so each method needs the service to have been started with a context first. One
 * shared instance is handed out. The open UDID is the only value it stores, kept in its own
 * preferences file. Locale, time zone, screen size and network are read fresh on every call.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What the SDK tells its server about the device.
 */
public class MRGSDevice {
    /**
     * Codes returned by getReachability.
     */
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE_VIA_WIFI = 1;
    public static final int REACHABLE_VIA_WWAN = 2;

    private static final String PREFS = "mrgs_device";
    private static final String KEY_UDID = "openudid";

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    private static final MRGSDevice instance = new MRGSDevice();

    public static MRGSDevice getInstance() {
        return instance;
    }

    protected MRGSDevice() {
    }

    /** The device's id for this app, made once and kept; handed to the callback at once. */
    public void getOpenUDID(CallbackOpenUDID callback) {
        // The callback runs synchronously on the caller's thread, with the id already read or
        // made.
        callback.result(getOpenUDID());
    }

    /**
     * Synchronized so two first calls can't each make and store a different id. The id is a random
     * UUID with its hyphens removed, which gives 32 hex characters. apply updates the in-memory
     * preferences at once and writes to disk later, so a following read in this process sees the
     * new id.
     */
    synchronized String getOpenUDID() {
        SharedPreferences prefs = MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UDID, udid).apply();
        }
        return udid;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public int getScreenWidth() {
        // Read from the app's resources on each call, so the values follow the current
        // configuration.
        DisplayMetrics metrics = MRGService.getAppContext().getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = MRGService.getAppContext().getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /** NOT_REACHABLE, REACHABLE_VIA_WIFI or REACHABLE_VIA_WWAN. */
    @SuppressWarnings("deprecation")
    public int getReachability() {
        ConnectivityManager cm = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not reachable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NOT_REACHABLE;
        }
        // Any connected type other than Wi-Fi, such as mobile or ethernet, is reported as WWAN.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
    }
}
