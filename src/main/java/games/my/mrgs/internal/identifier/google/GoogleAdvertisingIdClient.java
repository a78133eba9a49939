/*
 * Adapts the Google Play services advertising-id lookup to the library's AdvertisingIdClient
 * contract. Each call runs a fresh Play services query with no caching, and any exception from
 * that query reaches the caller.
 */
package games.my.mrgs.internal.identifier.google;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.identifier.AdvertisingIdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GoogleAdvertisingIdClient implements AdvertisingIdClient {

    @Override
    public Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        return new GoogleInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context));
    }

    public static final class GoogleInfo implements Info {
        /**
         * The wrapped Play services result. getId and isLimitAdTrackingEnabled read straight from
         * it, and toString embeds its own toString.
         */
        private com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info;

        private GoogleInfo(@NonNull final com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info) {
            this.info = info;
        }

        @Override
        public String getId() {
            return info.getId();
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return info.isLimitAdTrackingEnabled();
        }

        @NonNull
        @Override
        public String toString() {
            return "GoogleInfo{" +
                    "info=" + info +
                    '}';
        }
    }

}
