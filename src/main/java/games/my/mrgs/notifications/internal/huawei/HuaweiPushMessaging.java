/*
 * Gets the push token from Huawei's HMS instance id on a background thread and reports it as a
 * "huawei" token. initialize must run first, since getToken uses the context it stores.
 */
package games.my.mrgs.notifications.internal.huawei;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.huawei.hms.aaid.HmsInstanceId;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Huawei Push Kit's client: the token is asked for off the main thread, as the kit requires.
 */
public class HuaweiPushMessaging implements PushMessaging {
    private static final String TAG = "HuaweiPushMessaging";
    private static final String TOKEN_SCOPE = "HCM";

    private Context context;

    @Override
    public void initialize(@NonNull Context context) {
        // The application context is kept so the client holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void getToken(@NonNull Consumer<PushTokenInfo> callback) {
        ThreadUtils.invokeInBackground(() -> {
            String token = null;
            try {
                token = HmsInstanceId.getInstance(context).getToken(null, TOKEN_SCOPE);
            } catch (Exception e) {
                MRGSLog.vp(TAG + " getToken failed: " + e);
            }
            // An exception or an empty token both give null; the callback runs on the background
            // thread, not on the main thread.
            callback.accept(TextUtils.isEmpty(token) ? null : new PushTokenInfo("huawei", token));
        });
    }
}
