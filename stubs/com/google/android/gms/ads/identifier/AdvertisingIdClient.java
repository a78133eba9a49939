/*
 * Stand-in for Google Play services' advertising id (play-services-ads-identifier, not served):
 * the id that the device's ads settings keep (here this stand-in's shared prefs), made once, with
 * the user's limit-tracking choice. Like the service, it refuses to answer on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "gms_ads_identifier";
    private static final String KEY_ID = "id";
    private static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("the advertising id is not given on the main thread");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!prefs.contains(KEY_ID)) {
                prefs.edit().putString(KEY_ID, UUID.randomUUID().toString()).commit();
            }
        }
        return new Info(prefs.getString(KEY_ID, null), prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
