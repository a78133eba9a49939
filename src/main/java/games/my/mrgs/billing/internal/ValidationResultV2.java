/*
 * Wraps the server's JSON acceptance of a receipt and reads the request id and product sku from
 * it. Each getter returns null when its field is absent.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONObject;

/**
 * The server's acceptance of a receipt: {"action":"BankCheckReceipt","sq":...,"response":{...}}
 * where the response may name the product's sku and the transaction.
 */
public final class ValidationResultV2 {
    private final JSONObject answer;
    /**
     * Stored as passed in and only returned by isPaymentStatOnly.
     */
    private final boolean paymentStatOnly;

    public ValidationResultV2(JSONObject answer, boolean paymentStatOnly) {
        this.answer = answer;
        this.paymentStatOnly = paymentStatOnly;
    }

    public String getRequestId() {
        // Returns null when "sq" is absent, rather than the empty string that optString would
        // give.
        return answer.has("sq") ? answer.optString("sq") : null;
    }

    public String getProductSku() {
        JSONObject response = answer.optJSONObject("response");
        // Returns null when "response" is missing, is not an object, or lacks "productSku".
        return response != null && response.has("productSku") ? response.optString("productSku") : null;
    }

    public boolean isPaymentStatOnly() {
        return paymentStatOnly;
    }

    @Override
    public String toString() {
        return answer.toString();
    }
}
