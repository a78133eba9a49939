/*
 * Stands in front of the active billing backend: each MRGSBilling call forwards to base, which is
 * replaced through setBase. setDelegate and autoRestoreTransactions are stored as well as
 * forwarded, so setBase can reapply them to a backend set later. startConnection, onStart and the
 * two request callbacks reach base only when it implements BillingStarter, OnLifecycleListener or
 * OnPurchaseValidationListener; otherwise they do nothing. Calls made before a backend is set
 * reach the stub.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.ValidationResultV2;

/**
 * What MRGSBilling.getInstance() returns: forwards every call to its base, a BillingStub until
 * a backend is set. The game's delegate and auto-restore choice go on to each new base. The
 * server's answers to receipts go to the base when it listens for them.
 */
public final class BillingWrapper extends MRGSBilling {

    /**
     * Starting as a stub means calls made before setBase go to the stub, and isInitialised reports
     * false.
     */
    private MRGSBilling base = new BillingStub();
    private MRGSBillingDelegate delegate;
    /**
     * A Boolean, so that null can mean the game never chose; setBase then leaves the new backend's
     * own default in place.
     */
    private Boolean autoRestore;

    BillingWrapper() {
    }

    public MRGSBilling getBase() {
        return base;
    }

    void setBase(MRGSBilling base) {
        // Setting the wrapper as its own base would make each forwarded call call itself without
        // end, so that case is ignored.
        if (base == this) {
            return;
        }
        this.base = base;
        // Each setting is reapplied only if the game made it; for example, after
        // autoRestoreTransactions(false) every later base also gets false.
        if (delegate != null) {
            base.setDelegate(delegate);
        }
        if (autoRestore != null) {
            base.autoRestoreTransactions(autoRestore);
        }
    }

    boolean isInitialised() {
        // True as soon as any base other than a BillingStub is set.
        return !(base instanceof BillingStub);
    }

    void startConnection() {
        // A backend without this interface is left untouched.
        if (base instanceof BillingStarter) {
            ((BillingStarter) base).startConnection();
        }
    }

    void onStart() {
        if (base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) base).onStart();
        }
    }

    /**
     * The request's own product sku names the purchase that failed; the transaction id stands in
     * only when the request has none.
     */
    void requestFail(int code, String errorText, String transactionId, MRGSMap requestData) {
        MRGSLog.d("MRGSBilling requestFail: " + code + " " + errorText);
        if (base instanceof OnPurchaseValidationListener) {
            // For requestData {params: {POST: {productSku: "gem_pack"}}} the listener gets
            // "gem_pack" even when a transaction id is passed; without that entry the transaction
            // id goes on in its place.
            String sku = requestData != null ? (String) requestData.getFromPath("params", "POST", "productSku") : null;
            ((OnPurchaseValidationListener) base).requestFail(code, errorText, sku != null ? sku : transactionId, requestData);
        }
    }

    void requestSuccess(ValidationResultV2 result, MRGSMap requestData) {
        MRGSLog.d("MRGSBilling requestSuccess: " + result);
        if (base instanceof OnPurchaseValidationListener) {
            // Prefers the sku in the server's result and falls back to the request's own. The
            // listener receives the result's request id, not the whole result.
            String sku = result.getProductSku();
            if (sku == null && requestData != null) {
                sku = (String) requestData.getFromPath("params", "POST", "productSku");
            }
            ((OnPurchaseValidationListener) base).requestSuccess(result.getRequestId(), sku, requestData);
        }
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Stored before it is forwarded, so a later setBase passes it to the new backend too.
        this.delegate = delegate;
        base.setDelegate(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        // Stored like the delegate, so the choice outlives a change of backend.
        this.autoRestore = autoRestore;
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
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    /**
     * Left empty, so calling this on the wrapper neither changes base nor forwards to it.
     */
    @Override
    public void useAsMainBilling() {
    }
}
