/*
 * Contract for fetching an advertising identifier and its limit-ad-tracking flag for an Android
 * context; each store-specific client implements it.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface AdvertisingIdClient {

    Info getAdvertisingIdInfo(@NonNull Context context) throws Exception;

    interface Info {

        String getId();

        boolean isLimitAdTrackingEnabled();

    }
}
