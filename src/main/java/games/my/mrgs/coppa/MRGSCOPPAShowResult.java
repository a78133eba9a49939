package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * How the COPPA flow ended: whether it was shown, and why it ended or was not shown.
 */
public final class MRGSCOPPAShowResult {
    public enum Reason {
        /** The user is old enough (now or before). */
        USER_OVERAGED,
        /** The flow was shown; or closed before an answer. */
        UNKNOWN,
        /** A parent confirmed before and the agreement did not change. */
        NO_AGREEMENT_UPDATES,
        /** The agreement was accepted before. */
        AGREEMENT_ACCEPTED,
        /** Outside the countries where COPPA applies. */
        OUTSIDE_SCOPE_COPPA,
        /** A parent confirmed the e-mail. */
        EMAIL_ACCEPTED,
        /** The parent declined. */
        EMAIL_DECLINED
    }

    private final boolean shown;
    private final Reason reason;

    public MRGSCOPPAShowResult(boolean shown, @NonNull Reason reason) {
        this.shown = shown;
        this.reason = reason;
    }

    public boolean isShown() {
        return shown;
    }

    @NonNull
    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "MRGSCOPPAShowResult{shown=" + shown + ", reason=" + reason + "}";
    }
}
