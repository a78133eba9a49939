/*
 * Bridges a Huawei purchase Status to the store's purchase screen. launchBilling starts this
 * activity with the Status parcelled in a StatusFix, and onCreate starts the resolution for a
 * result. onActivityResult parses the store's answer and hands its return code and info to the
 * current billing backend before finishing. If starting the resolution throws, a failure with code
 * 1 is delivered at once and the activity closes.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;

/**
 * Opens the store's purchase screen for a result and gives that result to the Huawei billing (the
 * main billing's backend), then closes.
 */
public final class HuaweiBillingProxyActivity extends Activity {

    private static final String EXTRA_STATUS = "status";
    /**
     * Ties onActivityResult to the resolution started in onCreate; results with other request
     * codes are ignored and do not finish the activity.
     */
    private static final int REQUEST_PURCHASE = 4001;

    public static void launchBilling(Activity activity, StatusFix status) {
        activity.startActivity(new Intent(activity, HuaweiBillingProxyActivity.class).putExtra(EXTRA_STATUS, status));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the resolution was already started, so starting it again would open a
        // second purchase screen. The pending result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        final StatusFix status = getIntent().getParcelableExtra(EXTRA_STATUS);
        try {
            status.getStatus().startResolutionForResult(this, REQUEST_PURCHASE);
        } catch (RuntimeException e) {
            MRGSLog.error("HuaweiBillingProxyActivity: can't open the purchase: " + e);
            // An empty PurchaseResultInfo carries the exception message, so the listener gets the
            // same shape as a store result.
            PurchaseResultInfo info = new PurchaseResultInfo();
            info.setErrMsg(String.valueOf(e.getMessage()));
            deliver(1, info);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PURCHASE) {
            PurchaseResultInfo info = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            deliver(info.getReturnCode(), info);
            finish();
        }
    }

    private static void deliver(int code, PurchaseResultInfo info) {
        // Assumes the singleton is a BillingWrapper, otherwise the cast throws. If the wrapped
        // backend is not a PurchasesUpdatedListener, the result is dropped.
        MRGSBilling billing = ((BillingWrapper) MRGSBilling.getInstance()).getBase();
        if (billing instanceof PurchasesUpdatedListener) {
            ((PurchasesUpdatedListener) billing).onPurchasesUpdated(code, info);
        }
    }
}
