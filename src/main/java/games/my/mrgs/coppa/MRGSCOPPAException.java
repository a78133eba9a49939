/*
 * Checked exception whose integer code tells apart the two reasons the COPPA flow could not start.
 * Instances come only from the two factories, each of which pairs a code constant with a fixed
 * message.
 */
package games.my.mrgs.coppa;

/**
 * Why the COPPA flow could not start.
 */
public final class MRGSCOPPAException extends Exception {
    public static final int ACTIVITY_NOT_FOUND = 1;
    public static final int APP_ID_NOT_SET = 2;

    private final int code;

    /**
     * Private, so callers use activityNotFound or appIdNotSet and cannot make other codes.
     */
    private MRGSCOPPAException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static MRGSCOPPAException activityNotFound() {
        return new MRGSCOPPAException(ACTIVITY_NOT_FOUND, "activity cannot be null");
    }

    public static MRGSCOPPAException appIdNotSet() {
        return new MRGSCOPPAException(APP_ID_NOT_SET, "appId and secret cannot be null or empty, call setUp first");
    }
}
