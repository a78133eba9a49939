/*
 * Counts how often products were loaded, purchases started and restores run, then reports those
 * counts as a text block for the integration check.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/** The billing's part of the integration check: how often products, purchases and restores ran. */
public final class BillingDiagnostic extends DiagnosticInfo {
    private int productsLoads;
    private int purchases;
    private int restores;

    private BillingDiagnostic() {
    }

    /**
     * The counters are incremented under the object's lock, the same lock getIntegrationResult
     * holds while reading all three together.
     */
    public synchronized void loadProducts() {
        productsLoads++;
    }

    public synchronized void buyProduct() {
        purchases++;
    }

    public synchronized void restoreTransactions() {
        restores++;
    }

    /**
     * Example output: "MRGSBilling{", then tab-indented lines such as "loadProducts: 2", and a
     * closing "}".
     */
    @Override
    public synchronized String getIntegrationResult() {
        return "MRGSBilling{\n\tloadProducts: " + productsLoads + "\n\tbuyProduct: " + purchases
                + "\n\trestoreTransactions: " + restores + "\n}";
    }
}
