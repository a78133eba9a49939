package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Consumer;

/**
 * A push service's client: started once, then asked for the app's push token, which comes to the
 * callback (null when there is none).
 */
public interface PushMessaging {
    void initialize(@NonNull Context context);

    void getToken(@NonNull Consumer<PushTokenInfo> callback);
}
