/*
 * Opens the named preferences file in MODE_PRIVATE, so only the calling app can read it.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class MRGSSharedPreferences {
    private MRGSSharedPreferences() {
    }

    public static SharedPreferences newInstance(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
