/*
 * Builds an action request from three maps: get starts with the action name, post gathers form
 * fields and sendingParams holds delivery options for the transfer manager. build() nests them
 * under "GET", "POST" and "SENDING_PARAMS". BankCheckReceipt fills post through chained setters
 * that skip null values, and it marks itself persistent.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * An action request for the SDK's server, built into the map that MRGSTransferManager sends:
 * {"GET": {"action": ...}, "POST": {...}, "SENDING_PARAMS": {...}}.
 */
public abstract class MRGSRequest {
    protected final MRGSMap get;
    protected final MRGSMap post = new MRGSMap();
    protected final MRGSMap sendingParams = new MRGSMap();

    protected MRGSRequest(String action) {
        get = new MRGSMap("action", action);
    }

    /**
     * For example, a BankCheckReceipt(true) with a SKU gives {"GET": {"action":
     * "BankCheckReceipt"}, "POST": {"productSku": ...}, "SENDING_PARAMS": {"PAYMENT_STAT_ONLY":
     * true, "persistent": true}}.
     */
    public MRGSMap build() {
        return new MRGSMap("GET", get).addObject("POST", post).addObject("SENDING_PARAMS", sendingParams);
    }

    @Override
    public String toString() {
        return build().toString();
    }

    /** A purchase receipt for the server's bank to check (action "BankCheckReceipt"). */
    public static class BankCheckReceipt extends MRGSRequest {

        /** @param paymentStatOnly the answer is only statistics: no billing callback follows */
        public BankCheckReceipt(boolean paymentStatOnly) {
            super("BankCheckReceipt");
            sendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
            // When persistent is true, MRGSTransferManager keeps the request if it can't be sent
            // and submits it again before the next request it queues.
            sendingParams.put("persistent", true);
        }

        private BankCheckReceipt set(String key, Object value) {
            // A null value adds nothing, so the form body has no empty keys, and a setter given
            // null leaves any value set earlier for that key.
            if (value != null) {
                post.put(key, value);
            }
            return this;
        }

        /**
         * Both overloads write the same "price" key; this one also adds "currency" unless it is
         * null.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            return set("price", price).set("currency", currency);
        }

        public BankCheckReceipt setPrice(String price) {
            return set("price", price);
        }

        public BankCheckReceipt setProductDescription(String description) {
            return set("productDescription", description);
        }

        public BankCheckReceipt setProductTitle(String title) {
            return set("productTitle", title);
        }

        public BankCheckReceipt setProductSku(String sku) {
            return set("productSku", sku);
        }

        public BankCheckReceipt setProductType(String type) {
            return set("productType", type);
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return set("transactionReceipt", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return set("transactionId", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            return set("developerPayload", payload);
        }

        public BankCheckReceipt setBilling(String billing) {
            return set("billing", billing);
        }

        public BankCheckReceipt setUserId(String userId) {
            return set("userId", userId);
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            return set("carrierId", carrierId);
        }

        /**
         * The nested map itself is never null, so set always adds "huaweiPurchaseInfo", whatever
         * its fields hold.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String sku, String orderId, String type, int price, String currency) {
            return set("huaweiPurchaseInfo", new MRGSMap("sku", sku).addObject("orderId", orderId)
                    .addObject("type", type).addObject("price", price).addObject("currency", currency));
        }
    }
}
