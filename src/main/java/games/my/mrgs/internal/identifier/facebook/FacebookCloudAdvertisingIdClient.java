/*
 * Supplies an identifier generated by the app instead of a platform advertising id. The first
 * request reads a saved value from MRGS user defaults under "fbid", or creates and stores a random
 * UUID when none is saved. The result is then cached for the life of this client, and the
 * limit-ad-tracking flag is always reported as false.
 */
package games.my.mrgs.internal.identifier.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.UUID;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.identifier.AdvertisingIdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookCloudAdvertisingIdClient implements AdvertisingIdClient {

    private static final String KEY_ID = "fbid";
    private Info info;

    @Override
    public Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        // The null check is repeated inside the lock so that two threads racing on the first call
        // build only one InfoImpl.
        if (info == null) {
            synchronized (this) {
                if (info == null) {
                    info = new InfoImpl(getFbId());
                }
            }
        }
        return info;
    }

    @NonNull
    private String getFbId() {
        // Because the generated UUID is stored, later calls, even from a new client instance,
        // return the same id as long as the stored value remains.
        String fbId = MRGS.getUserDefaults(KEY_ID, null);
        if (fbId == null) {
            fbId = UUID.randomUUID().toString();
            MRGS.setUserDefaults(KEY_ID, fbId);
        }
        return fbId;
    }

    public static final class InfoImpl implements Info {
        private final String id;
        private final boolean isLimitAdTrackingEnabled;

        private InfoImpl(@NonNull final String id) {
            this.isLimitAdTrackingEnabled = false;
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "FacebookCloudInfoImpl{" +
                    "id='" + id + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

}
