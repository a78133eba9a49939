/*
 * Base of the CCPA privacy adapters. Each subclass names the library class it depends on and
 * implements the prevent and allow calls. available constructs the adapters and keeps those whose
 * library class exists, checked by reflection. The log helpers give the adapters matching success
 * and failure messages.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the CCPA preference to one ad library's privacy API.
 */
public abstract class BasePrivacy {
    protected final Activity activity;

    BasePrivacy(Activity activity) {
        this.activity = activity;
    }

    /** The adapters whose library the app holds. */
    public static List<BasePrivacy> available(Activity activity) {
        List<BasePrivacy> out = new ArrayList<>();
        // Chartboost is the only adapter listed, so a new adapter must be added to this array to
        // receive preferences. Adapters are constructed before the library check.
        for (BasePrivacy privacy : new BasePrivacy[]{new ChartboostPrivacy(activity)}) {
            if (MRGSReflection.isClassExists(privacy.getLibraryName())) {
                out.add(privacy);
            }
        }
        return out;
    }

    /**
     * Class name tested by isClassExists, and also printed in the log lines.
     */
    abstract String getLibraryName();

    public abstract void preventShareData();

    public abstract void allowShareData();

    void logSuccessCall(boolean share) {
        MRGSLog.d("MRGSCCPA " + getLibraryName() + (share ? " allowShareData" : " preventShareData") + " done");
    }

    void logFailedCall(boolean share, Throwable t) {
        MRGSLog.error("MRGSCCPA " + getLibraryName() + (share ? " allowShareData" : " preventShareData") + " failed", t);
    }
}
