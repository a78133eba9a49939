package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.MRGSAdvertisingIdClient;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device and the app's install that the SDK sends along.
 */
public final class DeviceUtils {
    private static final String PREFS = "mrgs_device";
    private static final String KEY_VENDOR_ID = "vendorid";
    private static volatile String advertisingId;

    private DeviceUtils() {
    }

    public static boolean isNetworkAvailable() {
        return MRGSDevice.getInstance().getReachability() != MRGSDevice.NOT_REACHABLE;
    }

    /** The advertising id fetched at the SDK's start; null until it has come (callers leave it out). */
    public static String getAdvertisingId() {
        return advertisingId;
    }

    /** Asks the advertising id client once, off the main thread, and keeps the id. */
    public static void fetchAdvertisingId(Context context) {
        ThreadUtils.invokeInBackground(() -> {
            try {
                advertisingId = MRGSAdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                MRGSLog.vp("DeviceUtils: no advertising id: " + e);
            }
        });
    }

    /** An id of this app's install, made once and kept. */
    public static synchronized String getVendorId() {
        SharedPreferences prefs = MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_VENDOR_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_VENDOR_ID, id).apply();
        }
        return id;
    }

    /** The attribution SDK's id; none is in the build, so null. */
    public static String getAppsFlyerId() {
        return null;
    }

    /** The store's country; the device's country stands for it. */
    public static String getGPStoreCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** True for a debuggable start of the SDK. */
    public static boolean isTestDevice() {
        return MRGServiceImpl.getInstance().getParams() != null && MRGServiceImpl.getInstance().getParams().isDebuggable();
    }

    public static Optional<String> getUserAgent(Context context) {
        return Optional.ofNullable(System.getProperty("http.agent"));
    }

    /** The user agent (empty when unknown), handed over on the main thread. */
    public static void getUserAgentAsync(Context context, Consumer<String> callback) {
        ThreadUtils.invokeInBackground(() -> getUserAgent(context).orElse(""), ua -> callback.accept(ua.orElse("")));
    }
}
