/*
 * Sends the user's CCPA sale-of-data choice to the Chartboost SDK for the given activity. The
 * choice is an opt-out from preventShareData and an opt-in from allowShareData.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;

class ChartboostPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";

    ChartboostPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void preventShareData() {
        try {
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE);
            Chartboost.addDataUseConsent(this.activity, ccpa);
            // The flag passed to the log helpers tells whether sharing was allowed. Catching
            // Throwable also covers linkage errors when the SDK classes are absent at run time.
            logSuccessCall(false);
        } catch (Throwable th) {
            logFailedCall(false, th);
        }
    }

    @Override
    public void allowShareData() {
        try {
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
            Chartboost.addDataUseConsent(this.activity, ccpa);
            logSuccessCall(true);
        } catch (Throwable th) {
            logFailedCall(true, th);
        }
    }
}
