package games.my.mrgs.billing;

/**
 * What the game hears from the billing: products, purchase outcomes and the end of a restore.
 */
public interface MRGSBillingDelegate {

    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
