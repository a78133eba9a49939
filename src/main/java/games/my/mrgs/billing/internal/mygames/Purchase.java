package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 *
 * <p>Sample format:
 *
 * <pre>{@code
 * {
 *      "purchaseState": 1,
 *      "orderId": "MG7879ED-18193113",
 *      "productId": "gold",
 *      "developerPayload": "12345"
 * }}</pre>
 */
public final class Purchase {

    static final String J_PURCHASE_STATE = "purchaseState";
    static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    static final String J_ORDER_ID = "orderId";
    static final String J_PRODUCT_ID = "productId";

    @NonNull
    private final JSONObject originalJson;

    /**
     * Creates a new Purchase instance.
     *
     * @param purchaseJson The string representation of the purchase in JSON format.
     * @throws JSONException if there is a problem with the format of the JSON.
     */
    Purchase(@NonNull String purchaseJson) throws JSONException {
        // No fields are required, so any valid JSON object becomes a Purchase; missing fields come
        // back as "" from the getters.
        this.originalJson = new JSONObject(purchaseJson);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Purchase)) return false;
        Purchase purchase = (Purchase) obj;
        // Compares the serialized JSON strings, matching hashCode below.
        return TextUtils.equals(originalJson.toString(), purchase.getOriginalJson());
    }

    /**
     * Application-specific data used as being a part of the payment request.
     *
     * @return The developerPayload associated with the purchase.
     */
    @NonNull
    public String getDeveloperPayload() {
        return originalJson.optString(J_DEVELOPER_PAYLOAD);
    }

    /**
     * The order ID of the purchase.
     *
     * @return The order ID of the purchase.
     */
    @NonNull
    public String getOrderId() {
        return originalJson.optString(J_ORDER_ID);
    }

    /**
     * The original JSON used to create this Purchase.
     *
     * @return The string representation of the purchase in JSON format.
     */
    @NonNull
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * The purchase state of the order. Possible values are
     * {@link PurchaseState#UNSPECIFIED_STATE}, {@link PurchaseState#PURCHASED}
     * and {@link PurchaseState#PENDING}.
     *
     * @return The purchase state of the order.
     */
    @PurchaseState
    public int getPurchaseState() {
        // A missing purchaseState defaults to PURCHASED, not UNSPECIFIED_STATE.
        return originalJson.optInt(J_PURCHASE_STATE, PurchaseState.PURCHASED);
    }

    /**
     * Value of the .productId in the JSON response for the purchase.
     *
     * @return The SKU ID associated with the purchase.
     */
    @NonNull
    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    @Override
    public int hashCode() {
        return originalJson.toString().hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson.toString();
    }

    /**
     * Source-only annotation that limits int values to these states for lint; the flag setting
     * lets lint accept combinations too.
     */
    @SuppressWarnings("WeakerAccess")
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {
                    PurchaseState.UNSPECIFIED_STATE,
                    PurchaseState.PURCHASED,
                    PurchaseState.PENDING
            })
    public @interface PurchaseState {
        /**
         * Purchase state is unspecified.
         */
        int UNSPECIFIED_STATE = 0;

        /**
         * The user has completed the purchase process.
         */
        int PURCHASED = 1;

        /**
         * The purchase process for a given product isn't complete yet.
         */
        int PENDING = 2;
    }
}
