package games.my.mrgs.internal.mygames;

import games.my.mrgs.MRGS;

/**
 * The MyGames user id that the MyGames sign-in keeps, for the events the SDK sends.
 */
public final class MyGamesUtils {
    public static final String KEY_USER_ID = "games.my.mrgs.mygames.user_id";

    private MyGamesUtils() {
    }

    /** The signed-in MyGames user's id, or null. */
    public static String retrieveUserId() {
        return MRGS.getUserDefaults(KEY_USER_ID, null);
    }
}
