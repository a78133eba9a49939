/*
 * Declares read-only accessors for the user's ids, names, birth date, gender, location and avatar
 * URL, each returned as a string.
 */
package games.my.mrgs.authentication;

/**
 * A signed-in user of one social network.
 */
public interface MRGSUser {

    String getUserId();

    String getSocialId();

    String getFirstName();

    String getLastName();

    String getMiddleName();

    String getFullName();

    String getBirthDate();

    String getGender();

    String getLocation();

    String getAvatarUrl();
}
