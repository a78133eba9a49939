/*
 * Stands in for a real billing implementation until one is installed. setDelegate stores the
 * delegate, and each later products request, purchase or promo-code call hands it a billing error
 * with code 0 on the calling thread. Query methods return fixed defaults instead: the name
 * "unknown", a null product, and availability false. Calls made before setDelegate, or after
 * setDelegate(null), produce no callback, so the delegate must be set first for failures to be
 * seen.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

/**
 * Billing placeholder used until a real billing is set: every call only logs a warning
 * and reports a failure to the delegate where a result is expected.
 */
final class BillingStub extends MRGSBilling {
    /**
     * Used both as the logged text and as the message of every error handed to the delegate.
     */
    private final String errorMessage;

    /**
     * Starts empty, so the failure helpers below do nothing until setDelegate supplies a non-null
     * delegate.
     */
    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();

    BillingStub() {
        errorMessage = "billing wasn't initialized";
    }

    private void failedProductsRequest() {
        if (delegateOptional != null && delegateOptional.isPresent()) {
            final BankProductsResponse response = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(0, errorMessage)
            );

            delegateOptional.get().onReceiveProductsError(response);
        }
    }

    private void failedPurchaseRequest(String sku, String developerPayload) {
        if (delegateOptional != null && delegateOptional.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
            // No purchase object exists, so the second argument is null; the sku and payload are
            // echoed back exactly as given.
            final BankPurchaseResult result = new BankPurchaseResult(sku, null, error, developerPayload);

            delegateOptional.get().onReceiveFailedPurchase(result);
        }
    }

    private void logWarning() {
        MRGSLog.d(errorMessage);
    }

    public static BillingStub newInstance() {
        return new BillingStub();
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();

        logWarning();

        return "unknown";
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();

        logWarning();

        // A null delegate yields an empty Optional, which turns later failure reports into no-ops.
        delegateOptional = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.function();

        logWarning();
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        logWarning();
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        logWarning();

        failedProductsRequest();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        MRGSLog.function();

        logWarning();

        return null;
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();

        logWarning();

        // The one-argument form reports an empty string, not null, as the developer payload.
        failedPurchaseRequest(sku, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();

        logWarning();

        failedPurchaseRequest(sku, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        logWarning();

        // Only the product id is taken from the request, and the payload is reported as empty.
        failedPurchaseRequest(request.getProductId(), "");
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();

        logWarning();

        return false;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback completion) {
        MRGSLog.function();

        logWarning();

        if (completion != null) {
            // The callback runs before this method returns; a null callback is skipped.
            completion.onAvailable(false);
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.function();

        logWarning();
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.function();

        logWarning();

        // The promo code is passed where a sku goes, so the delegate gets a failed purchase whose
        // sku is the code itself.
        failedPurchaseRequest(promoCode, "");
    }
}
