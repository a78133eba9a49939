/*
 * Chooses a push messaging backend from the "billing" entry of the init parameters and keeps it in
 * a static wrapper that forwards initialize and getToken to it. "huawei" and "facebook-cloud"
 * select their own backends; any other value, including a missing one, selects the Google backend.
 * A backend whose construction throws is replaced by FakePushMessaging. getInstance returns null
 * until init has run.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.facebook.FacebookPushMessaging;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSPushMessaging implements PushMessaging {

    private static final String TAG = "MRGSPushMessaging";

    @Nullable private static MRGSPushMessaging instance;
    @NonNull private final PushMessaging pushMessaging;

    private MRGSPushMessaging(@NonNull PushMessaging pushMessaging) {
        this.pushMessaging = pushMessaging;
    }

    @NonNull
    public static PushMessaging getInstance() {
        return instance;
    }

    public static void init(@Nullable Bundle parameters) {
        MRGSLog.function();
        // Only logs; init carries on, and bad or missing options lead to the Google backend.
        checkOptions(parameters);
        String billingType = null;
        if (parameters != null && parameters.containsKey("billing")) {
            // The value is cast directly, so a non-String "billing" entry throws
            // ClassCastException out of init.
            billingType = (String) parameters.get("billing");
        }
        // Each call to init replaces the previous instance.
        instance = new MRGSPushMessaging(createInstance(billingType));
    }

    private static void checkOptions(@Nullable Bundle parameters) {
        if (parameters == null) {
            MRGSLog.vp(TAG + " cannot init, cause options is null");
        } else if (parameters.isEmpty()) {
            MRGSLog.vp(TAG + " cannot init, cause options is empty");
        } else if (!parameters.containsKey("billing")) {
            MRGSLog.vp(TAG + " cannot init, cause billing type not found");
        }
    }

    @NonNull
    private static PushMessaging createInstance(@Nullable String billingType) {
        // Catches Throwable rather than Exception, so errors raised while a backend is constructed
        // also lead to the fake backend.
        try {
            if ("huawei".equals(billingType)) {
                return new HuaweiPushMessaging();
            }
            if ("facebook-cloud".equals(billingType)) {
                return new FacebookPushMessaging();
            }
            return new GooglePushMessaging();
        } catch (Throwable t) {
            MRGSLog.vp(TAG + " createInstance, failed: " + t);
            return new FakePushMessaging();
        }
    }

    @Override
    public void initialize(@NonNull Context context) {
        pushMessaging.initialize(context);
    }

    @Override
    public void getToken(@NonNull Consumer<PushTokenInfo> callback) {
        pushMessaging.getToken(callback);
    }
}
