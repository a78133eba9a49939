package games.my.mrgs.ccpa;

import android.app.Activity;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

/**
 * The user's CCPA preference: whether their data may be sold (shared with ad partners).
 */
public abstract class MRGSCCPA {
    /** Data may be shared (the default). */
    public static final int SHARE = 0;
    /** The user asked not to sell their data. */
    public static final int NOT_SHARE = 1;

    public static MRGSCCPA getInstance() {
        return MRGSCCPAImpl.getInstance();
    }

    /** The instance, with the activity that the privacy adapters are handed. */
    public static MRGSCCPA getInstance(Activity activity) {
        MRGSCCPAImpl ccpa = MRGSCCPAImpl.getInstance();
        ccpa.setActivity(activity);
        return ccpa;
    }

    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(int preference);

    public abstract boolean isUnderCCPA();
}
