package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the Play Games sign-in keeps between runs: the last signed-in player's id and whether the
 * last check found the player signed in.
 */
final class GooglePlayGamesStorage {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LOGGED_IN = "logged_in";

    private final SharedPreferences preferences;

    GooglePlayGamesStorage(Context context) {
        preferences = context.getSharedPreferences("mrgs_google_play_games", Context.MODE_PRIVATE);
    }

    /** Null when none was stored; an empty string after a logout. */
    String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    void setUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    boolean getLastLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }
}
