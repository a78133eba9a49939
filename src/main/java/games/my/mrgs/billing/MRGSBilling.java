package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

/**
 * The billing API. getInstance() is the one BillingWrapper, which forwards every call to the
 * backend that the billing module (or useAsMainBilling) sets.
 */
public abstract class MRGSBilling {

    private static final BillingWrapper instance = new BillingWrapper();

    public static MRGSBilling getInstance() {
        return instance;
    }

    public abstract String getBillingName();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void restoreTransaction();

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract MRGSBillingProduct getProductInfo(String sku);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String developerPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback completion);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void redeemPromoCode(String promoCode);

    /** Makes this billing the one that getInstance() forwards to. */
    public void useAsMainBilling() {
        instance.setBase(this);
    }
}
