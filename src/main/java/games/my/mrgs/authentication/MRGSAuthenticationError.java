/*
 * Each constant carries a fixed numeric code, 1 to 7 in declaration order, read through the public
 * code field.
 */
package games.my.mrgs.authentication;

/**
 * The error codes of the authentication errors.
 */
public enum MRGSAuthenticationError {
    USER_CANCELED(1),
    NOT_LOGGED_IN(2),
    NOT_SUPPORTED(3),
    API_ERROR(4),
    ACTIVITY_NOT_ATTACHED(5),
    NO_CONNECTION(6),
    TIMEOUT(7);

    public final int code;

    MRGSAuthenticationError(int code) {
        this.code = code;
    }
}
