package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

/**
 * Reads the MyGames user that the SDK's server returns.
 */
public final class ParseUtils {

    private ParseUtils() {
    }

    /**
     * The user's map: {@code id}, {@code nick}, {@code first_name}, {@code last_name},
     * {@code birthday}, {@code sex}, {@code country}, {@code avatar}.
     */
    public static MRGSUser parseUser(MRGSMap user) {
        return AuthUser.builder(string(user, "id"), MRGSMyGames.SOCIAL_ID)
                .withFullName(string(user, "nick"))
                .withFirstName(string(user, "first_name"))
                .withLastName(string(user, "last_name"))
                .withBirthDate(string(user, "birthday"))
                .withGender(string(user, "sex"))
                .withLocation(string(user, "country"))
                .withAvatarUrl(string(user, "avatar"))
                .build();
    }

    private static String string(MRGSMap map, String key) {
        Object value = map.get(key, null);
        return value == null ? null : String.valueOf(value);
    }
}
