/*
 * Factories for the sign-in errors. Each pairs an MRGSAuthenticationError kind's code with a
 * message and funnels through one private helper.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

/**
 * The errors that the sign-in providers report.
 */
public final class AuthErrors {

    private AuthErrors() {
    }

    public static MRGSError canceled() {
        return error(MRGSAuthenticationError.USER_CANCELED, "User canceled.");
    }

    public static MRGSError notLoggedIn() {
        return error(MRGSAuthenticationError.NOT_LOGGED_IN, "User is not logged in.");
    }

    /**
     * notSupported and apiError take their message from the caller; the other factories use fixed
     * text.
     */
    public static MRGSError notSupported(String message) {
        return error(MRGSAuthenticationError.NOT_SUPPORTED, message);
    }

    public static MRGSError apiError(String message) {
        return error(MRGSAuthenticationError.API_ERROR, message);
    }

    public static MRGSError activityNotAttached() {
        return error(MRGSAuthenticationError.ACTIVITY_NOT_ATTACHED, "No activity attached.");
    }

    public static MRGSError noInternetConnection() {
        return error(MRGSAuthenticationError.NO_CONNECTION, "No internet connection.");
    }

    public static MRGSError timeoutError() {
        return error(MRGSAuthenticationError.TIMEOUT, "Request timed out.");
    }

    /**
     * Every factory goes through here, so an error's code is always its kind's code and its
     * message is exactly the text given.
     */
    private static MRGSError error(MRGSAuthenticationError kind, String message) {
        return new MRGSError(kind.code, message);
    }
}
