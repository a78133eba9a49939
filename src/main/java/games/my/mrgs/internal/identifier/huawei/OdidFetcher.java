package games.my.mrgs.internal.identifier.huawei;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The ODID: the id that the device gives one developer's apps (ANDROID_ID, kept per signing key).
 */
final class OdidFetcher {

    @Nullable
    String fetchOdidSync(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
