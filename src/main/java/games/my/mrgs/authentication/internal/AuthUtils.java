/*
 * Decides whether an access token is past or near its expiry, and packs a user or a token into
 * Android Bundles under fixed string keys that are read back by name.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;

import java.util.concurrent.TimeUnit;

/**
 * Token expiry checks and the Bundles of user and token information reported to the SDK.
 */
public final class AuthUtils {

    /**
     * Worked example: an expiry of 10000 with the time now at 9750 leaves 250, which is at most
     * 300, so isAlmostExpired is true while isExpired is still false.
     */
    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    private AuthUtils() {
    }

    /**
     * True within 300 seconds of expiry and once expired; an expiration date of zero or less never
     * counts. Times are in Unix seconds.
     */
    public static boolean isAlmostExpired(MRGSAccessToken token) {
        return token.getExpirationDate() > 0 && token.getExpirationDate() - MRGS.timeUnix() <= MIN_EXPIRED_TIME;
    }

    public static boolean isExpired(MRGSAccessToken token) {
        // Equal times already count as expired: an expiry of 10000 checked at time 10000 gives
        // true.
        return token.getExpirationDate() > 0 && token.getExpirationDate() <= MRGS.timeUnix();
    }

    /**
     * The social id is written even when user is null. Null profile fields are stored as null
     * strings under their keys, and the middle name is not among the keys.
     */
    public static Bundle toBundle(String socialId, MRGSUser user) {
        Bundle bundle = new Bundle();
        bundle.putString("socialId", socialId);
        if (user != null) {
            bundle.putString("userId", user.getUserId());
            bundle.putString("firstName", user.getFirstName());
            bundle.putString("lastName", user.getLastName());
            bundle.putString("fullName", user.getFullName());
            bundle.putString("birthDate", user.getBirthDate());
            bundle.putString("gender", user.getGender());
            bundle.putString("location", user.getLocation());
            bundle.putString("avatarUrl", user.getAvatarUrl());
        }
        return bundle;
    }

    public static Bundle toBundle(MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        // A null token gives an empty Bundle, so a reader finds no expirationDate key rather than
        // a zero.
        if (token != null) {
            bundle.putString("accessToken", token.getAccessToken());
            bundle.putString("tokenSecret", token.getTokenSecret());
            bundle.putLong("expirationDate", token.getExpirationDate());
        }
        return bundle;
    }
}
