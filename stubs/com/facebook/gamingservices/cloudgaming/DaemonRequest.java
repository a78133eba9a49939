/* Stand-in for Facebook Cloud Gaming's in-app purchase library (com.facebook.gamingservices, not served): see InAppPurchaseLibrary. */
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

/** A request to the cloud player's daemon. */
public final class DaemonRequest {
    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
