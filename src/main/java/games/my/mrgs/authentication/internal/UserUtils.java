package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import games.my.mrgs.authentication.MRGSUser;

/**
 * The older providers' form of {@link AuthUtils#toBundle(String, MRGSUser)}.
 */
public final class UserUtils {

    private UserUtils() {
    }

    public static Bundle toBundle(MRGSUser user, String socialId) {
        return AuthUtils.toBundle(socialId, user);
    }
}
