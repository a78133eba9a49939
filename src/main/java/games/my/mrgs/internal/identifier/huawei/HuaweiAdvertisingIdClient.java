/*
 * Resolves an identifier on Huawei devices by trying the HMS advertising id (OAID) first and then,
 * when that yields nothing usable, an ODID from OdidFetcher. A usable id is non-empty and differs
 * from the NONE constant. The first usable result is cached, and the synchronized entry point
 * serializes lookups so the cache is filled at most once.
 */
package games.my.mrgs.internal.identifier.huawei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.AdvertisingIdClient;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HuaweiAdvertisingIdClient implements AdvertisingIdClient {

    private static final String TAG = HuaweiAdvertisingIdClient.class.getSimpleName();
    /**
     * Stays null until a lookup succeeds, so a call where both sources fail returns null and the
     * next call tries both sources again.
     */
    private AdvertisingIdClient.Info info = null;
    private final OdidFetcher odidFetcher = new OdidFetcher();

    private static final String NONE = "00000000-0000-0000-0000-000000000000";

    @Override
    public synchronized Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        if (info != null) return info;

        info = retrieveOaid(context);
        if (info == null) {
            info = retrieveOdid(context);
        }
        return info;
    }

    @Nullable
    private AdvertisingIdClient.Info retrieveOaid(@NonNull Context context) {
        MRGSLog.function();

        String id = null;
        boolean isLimitAdTrackingEnabled = false;
        // Catching Throwable means a missing HMS library or any runtime failure is only logged and
        // falls through to the ODID path instead of escaping the method.
        try {
            com.huawei.hms.ads.identifier.AdvertisingIdClient.Info hwAdsIdsInfo =
                    com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
            id = hwAdsIdsInfo.getId();
            isLimitAdTrackingEnabled = hwAdsIdsInfo.isLimitAdTrackingEnabled();
        } catch (Throwable t) {
            MRGSLog.vp(TAG + " getAdvertisingIdInfo oaid failed: " + t);
        }

        // An id equal to NONE is treated the same as having no id.
        if (MRGSStringUtils.isNotEmpty(id) && !NONE.equals(id)) {
            return new InfoImpl(id, isLimitAdTrackingEnabled);
        }

        MRGSLog.vp(TAG + " getAdvertisingIdInfo oaid is null");
        return null;
    }

    @Nullable
    private AdvertisingIdClient.Info retrieveOdid(@NonNull Context context) {
        MRGSLog.function();

        String id = odidFetcher.fetchOdidSync(context);

        // The ODID source gives no tracking preference, so the flag is fixed at false.
        boolean isLimitAdTrackingEnabled = false;

        if (MRGSStringUtils.isNotEmpty(id) && !NONE.equals(id)) {
            return new InfoImpl(id, isLimitAdTrackingEnabled);
        }

        MRGSLog.vp(TAG + " getAdvertisingIdInfo odid is null");
        return null;
    }

    public static final class InfoImpl implements Info {

        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private InfoImpl(@NonNull final String advertisingId, final boolean isLimitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "InfoImpl{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

}
