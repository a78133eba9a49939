/*
 * A mutable holder for a store transaction's id, raw purchase data and signature, filled through
 * setters and read through the MRGSBankTransaction getters. Each field is null until its setter
 * runs.
 */
package games.my.mrgs.billing;

public class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private String transactionId;
    private String rawPurchaseResult;
    private String signature;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionId;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Only the id is printed, so the raw purchase data and signature stay out of any string
        // built from toString.
        return "BankTransaction{id=" + transactionId + "}";
    }
}
