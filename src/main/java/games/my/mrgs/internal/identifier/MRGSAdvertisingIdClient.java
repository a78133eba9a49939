/*
 * Chooses one advertising-id backend from the "billing" entry of an init options bundle and keeps
 * it in a static singleton. init validates the bundle, maps the billing string to a Huawei,
 * Facebook-cloud or Google client, and stores the wrapper. getAdvertisingIdInfo then delegates to
 * that client. init has to run first, because the lookup reads the stored instance directly.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.facebook.FacebookCloudAdvertisingIdClient;
import games.my.mrgs.internal.identifier.google.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.huawei.HuaweiAdvertisingIdClient;

public class MRGSAdvertisingIdClient {

    private static final String TAG = MRGSAdvertisingIdClient.class.getSimpleName();

    /**
     * Set only by an init that passes its checks; a later init replaces it, and an init that fails
     * its checks leaves the previous value untouched.
     */
    private static MRGSAdvertisingIdClient instance;

    @NonNull
    private final AdvertisingIdClient advertisingIdClient;

    private MRGSAdvertisingIdClient(@NonNull final AdvertisingIdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    public static void init(@Nullable Bundle options) {
        MRGSLog.function();
        if (!checkOptions(options)) return;

        final String billing = (String) options.get("billing");
        final AdvertisingIdClient client = createInstance(billing);
        instance = new MRGSAdvertisingIdClient(client);
    }

    /**
     * Rejects a null bundle, an empty one, or one without a "billing" key, and logs the reason; a
     * key that is present with a null value still passes.
     */
    private static boolean checkOptions(@Nullable Bundle options) {
        if (options == null) {
            MRGSLog.vp(TAG + " cannot init, cause options is null");
            return false;
        }
        if (options.isEmpty()) {
            MRGSLog.vp(TAG + " cannot init, cause options is empty");
            return false;
        }
        if (!options.containsKey("billing")) {
            MRGSLog.vp(TAG + " cannot init, cause billing type not found");
            return false;
        }

        return true;
    }

    @NonNull
    private static AdvertisingIdClient createInstance(@NonNull String billingType) {
        if ("huawei".equals(billingType))
            return new HuaweiAdvertisingIdClient();

        if ("facebook-cloud".equals(billingType))
            return new FacebookCloudAdvertisingIdClient();

        return new GoogleAdvertisingIdClient();
    }

    /**
     * Exceptions thrown by the chosen client reach the caller unchanged.
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        return instance.advertisingIdClient.getAdvertisingIdInfo(context);
    }
}
