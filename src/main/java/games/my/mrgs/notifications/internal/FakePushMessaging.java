package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Used when the push service's client can't be made: there is no token.
 */
final class FakePushMessaging implements PushMessaging {
    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.vp("FakePushMessaging no push service");
    }

    @Override
    public void getToken(@NonNull Consumer<PushTokenInfo> callback) {
        callback.accept(null);
    }
}
