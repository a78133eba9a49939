/*
 * Wraps one purchase JSON object from the cloud player and reads a field from it on every getter
 * call, so the wrapped object is the only state.
 */
package games.my.mrgs.billing.internal.facebook;

import org.json.JSONObject;

/** A purchase as the cloud player's daemon reports it. */
public final class Purchase {
    private final JSONObject json;

    private Purchase(JSONObject json) {
        this.json = json;
    }

    public static Purchase from(JSONObject json) {
        return new Purchase(json);
    }

    /**
     * Every string getter uses optString, so a missing key gives an empty string rather than null
     * or an exception.
     */
    public String getSku() {
        return json.optString("productID");
    }

    public String getPaymentId() {
        return json.optString("paymentID");
    }

    /**
     * Returns the wrapped field itself, so changes made through it show in every getter.
     */
    public JSONObject getOriginalPurchase() {
        return json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignedRequest() {
        return json.optString("signedRequest");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getCurrency() {
        return json.optString("currency");
    }

    /**
     * optBoolean gives false when the key is absent.
     */
    public boolean isConsumed() {
        return json.optBoolean("isConsumed");
    }
}
