/*
 * Holds one purchase's outcome: the product id, the product, the payload, and either a transaction
 * for success or an error. The two four-argument constructors choose the shape by the type of
 * their third argument, and both delegate to the five-argument one.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    private final String productId;
    private final MRGSBillingProduct product;
    private final MRGSBillingEntities.MRGSBankTransaction transaction;
    private final MRGSError error;
    private final String developerPayload;

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSError error, String developerPayload) {
        // The failure shape: the transaction stays null.
        this(productId, product, null, error, developerPayload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, BankTransaction transaction, String developerPayload) {
        // The success shape: the error stays null.
        this(productId, product, transaction, null, developerPayload);
    }

    /**
     * Nothing here checks the pair, so a caller of this constructor may set both a transaction and
     * an error, or neither.
     */
    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error, String developerPayload) {
        this.productId = productId;
        this.product = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Override
    public String getProductIdentifier() {
        // Kept apart from product, so the id is still available when product is null.
        return productId;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return product;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        // Prints the product id rather than the product; a BankTransaction prints only its id.
        return "{product=" + productId + ", transaction=" + transaction + ", error=" + error
                + ", payload=" + developerPayload + "}";
    }
}
