package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests the game makes of the billing and what comes back.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /** Products to load: pairs of sku and type ("cons", "noncons" or "subs"). */
    public static final class MRGSBankProductsRequest {
        private final List<MRGSPair<String, String>> items;

        public MRGSBankProductsRequest(List<MRGSPair<String, String>> items) {
            this.items = new ArrayList<>(items);
        }

        public List<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /** Loaded products and the ids that were not found, or the error. */
    public interface MRGSBankProductsResponse {
        List<MRGSBillingProduct> getProducts();

        List<String> getInvalidProductIds();

        MRGSError getError();
    }

    /** One product to buy, with an optional payload that comes back with the purchase. */
    public static final class MRGSBankPurchaseRequest {
        private final String productId;
        private final String developerPayload;

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        public Optional<String> getDeveloperPayload() {
            return hasDeveloperPayload() ? Optional.of(developerPayload) : Optional.empty();
        }

        public boolean hasDeveloperPayload() {
            return developerPayload != null && !developerPayload.isEmpty();
        }
    }

    /** The outcome of one purchase. */
    public interface MRGSBankPurchaseResult {
        String getProductIdentifier();

        MRGSBillingProduct getPurchaseItem();

        MRGSBankTransaction getTransaction();

        MRGSError getError();

        String getDeveloperPayload();
    }

    /** The store's record of a purchase. */
    public interface MRGSBankTransaction {
        String getTransactionIdentifier();

        String getRawPurchaseResult();

        String getSignature();
    }
}
