/*
 * Forwards every billing call to a replaceable base. The base starts as a BillingStub, so calls
 * fail through the delegate until setBase installs a real implementation. useAsMainBilling hands
 * this wrapper to the shared billing instance's setBase.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;

final class MyGameBillingWrapper extends MRGSMyGamesBilling {

    private MRGSBilling base = new BillingStub();

    @Override
    public void useAsMainBilling() {
        MRGSLog.function();
        // The cast requires the shared instance to be a BillingWrapper; any other type throws
        // ClassCastException.
        final MRGSBilling mainBilling = MRGSBilling.getInstance();
        ((BillingWrapper) mainBilling).setBase(this);
    }

    /**
     * True only once setBase has installed a non-null base other than a BillingStub.
     */
    public boolean isInitialised() {
        return base != null && !(base instanceof BillingStub);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // The delegate lives on the current base only, so a later setBase leaves the new base
        // without it. Install the base before setting the delegate.
        base.setDelegate(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        base.autoRestoreTransactions(autoRestore);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return base.getProductInfo(sku);
    }

    @Override
    public void buyItem(String sku) {
        base.buyItem(sku);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        base.buyItem(sku, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback completion) {
        base.isBillingAvailable(context, completion);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promocode) {
        base.redeemPromoCode(promocode);
    }

    /**
     * Replaces the target of all forwarding calls; passing null makes them throw
     * NullPointerException.
     */
    public void setBase(MRGSMyGamesBilling base) {
        this.base = base;
    }
}
