/*
 * Checks MRGSAuthInfo expiry against MRGS.timeUnix(), in seconds. A non-positive expiration date
 * never counts as expired.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAuthInfo;

import java.util.concurrent.TimeUnit;

public class AuthInfoUtils {

    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    private AuthInfoUtils() {
    }

    /**
     * For example, a token expiring at now+300 counts, one at now+301 does not, and an already
     * expired token also counts.
     */
    public static boolean isAlmostExpired(@NonNull MRGSAuthInfo info) {
        return info.expirationDate() > 0 && info.expirationDate() - MRGS.timeUnix() <= MIN_EXPIRED_TIME;
    }

    public static boolean isExpired(@NonNull MRGSAuthInfo info) {
        long expirationDate = info.expirationDate();
        return expirationDate > 0 && expirationDate <= MRGS.timeUnix();
    }

}
