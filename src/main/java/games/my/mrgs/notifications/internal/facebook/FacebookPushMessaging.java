/*
 * Supplies the current Facebook access token as the push token, and during initialize retries the
 * cloud-gaming login setup with a growing timeout. initialize is synchronized because currentTry
 * persists between calls. getToken wraps the current access token for the callback.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookPushMessaging implements PushMessaging {

    private static final String TAG = "FacebookPushMessaging";

    /**
     * Counts failed init attempts and is reset to 0 after the last one, so a later initialize call
     * starts again from the first timeout.
     */
    private int currentTry = 0;

    private static final int MAX_TRIES = 3;
    private static final int DEFAULT_TIMEOUT_IN_SEC = 60;

    /**
     * Initialise push messaging for Facebook
     *
     * @param context application context
     */
    @Override
    public synchronized void initialize(@NonNull Context context) {
        MRGSLog.function();
        // Ends once isRunningInCloud reports true, or when the MAX_TRIES-th FacebookException
        // breaks out below.
        while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < MAX_TRIES) {
            try {
                // The timeout grows by 60 s per try: tries 0, 1 and 2 give 60, 120 and 180
                // seconds.
                int expiredTime = currentTry * DEFAULT_TIMEOUT_IN_SEC + DEFAULT_TIMEOUT_IN_SEC;
                CloudGameLoginHandler.init(context, expiredTime);
            } catch (FacebookException e) {
                currentTry++;
                if (currentTry < MAX_TRIES) continue;

                MRGSLog.d(TAG + " initialize failed: " + e);
                currentTry = 0;
                break;
            }
        }
    }

    @Override
    public void getToken(@NonNull Consumer<PushTokenInfo> callback) {
        String token = getToken();
        // When no token is available, the callback is still invoked, with a null argument, rather
        // than skipped.
        callback.accept(token == null ? null : new PushTokenInfo("facebook", token));
    }

    /**
     * Retrieve facebook token
     *
     * @return token
     */
    private @Nullable String getToken() {
        MRGSLog.function();

        try {
            AccessToken currentToken = AccessToken.getCurrentAccessToken();
            // Missing and expired tokens are treated alike, and any Throwable from the SDK also
            // yields null.
            if (currentToken == null || currentToken.isExpired()) {
                MRGSLog.vp(TAG + " getToken(), failed: token is null or expired");
                return null;
            } else {
                return currentToken.getToken();
            }
        } catch (Throwable ex) {
            MRGSLog.vp(TAG + " getToken(), failed: " + ex);
            return null;
        }
    }
}
