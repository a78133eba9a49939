/*
 * Translates raw purchase responses into the billing types. It rewrites a server purchase JSON
 * into the Purchase format, maps a status JSON to an OperationResult, and reads the result code,
 * message and purchase data back out of an Intent's extras Bundle. The EXTRA_* constants are
 * package-visible Bundle keys, and retrieveResult and retrievePurchases read them here. Every
 * method is static. Missing or malformed input is answered with null, an empty string or an
 * OperationResult with code 6, and is logged through MRGSLog.d.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingHelper {

    static final String EXTRA_INAPP_PURCHASE_DATA = "inapp_purchase_data";
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_RESPONSE_MESSAGE = "response_message";

    private static final String J_STATUS = "status";
    private static final String J_DETAIL = "detail";

    private static final String STATUS_SUCCESS = "successfulPurchase";
    private static final String STATUS_FAILED = "failedPurchase";

    private BillingHelper() {
    }

    /**
     * Converts the purchase result to the {@link Purchase.PurchaseState#PURCHASED} format.
     *
     * @param productData The set of parameters required for the purchase operation .
     * @param purchaseResult The result of the purchase in JSON format.
     *
     * @return A string representation of the JSON object with {@link Purchase.PurchaseState}
     *
     * {@code
     * {
     * "purchaseState":1,
     * "orderId":"MG9626BD-11620457",
     * "productId":"fruits",
     * "developerPayload":"testDeveloperPayload"
     * }
     * } or {@code null}
     */
    public static String createPurchaseResultJson(@Nullable Bundle productData, @Nullable String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }

        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }

        JSONObject json;
        try {
            json = new JSONObject(purchaseResult);
            // Example: {"status":"successfulPurchase","orderId":"A1"} with product_id "gold" in
            // productData gains purchaseState 1, productId "gold" and developerPayload, and loses
            // status. Any other status, including a missing one, gives purchaseState 0.
            json.put(Purchase.J_PURCHASE_STATE, STATUS_SUCCESS.equals(json.optString(J_STATUS))
                    ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.UNSPECIFIED_STATE);
            // Product id and payload come from the request Bundle, not from the server JSON, so
            // the result describes the product that was asked for.
            json.put(Purchase.J_PRODUCT_ID, productData.getString("product_id"));
            json.put(Purchase.J_DEVELOPER_PAYLOAD, productData.getString("developer_payload"));
            // status is dropped once it has been turned into purchaseState, so the returned JSON
            // matches the Purchase format.
            json.remove(J_STATUS);
            return json.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
        }

        return null;
    }

    /**
     * Processes the result of the purchase operation.
     *
     * @param purchaseData The purchase result in JSON format.
     * @return {@link OperationResult} as a result of the of the purchase operation.
     * <p>
     * {@code status} valid statuses: "successfulPurchase" or "failedPurchase".
     * <p>
     * {@code detail} error description.
     * <p>
     * {@code
     * {
     * "status": "failedPurchase",
     * "detail": "You already have this product."
     * }
     * }
     */
    @NonNull
    public static OperationResult purchaseOperationResult(@Nullable String purchaseData) {
        // Codes used here: 0 for a successfulPurchase status, 5 for failedPurchase, and 6 for
        // empty, malformed or unrecognised data.
        if (purchaseData == null || purchaseData.length() == 0) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Purchase result is empty.")
                    .build();
        }

        final String responseMessage;
        JSONObject json;
        try {
            json = new JSONObject(purchaseData);
            if (STATUS_SUCCESS.equals(json.optString(J_STATUS))) {
                return OperationResult.newBuilder()
                        .setResponseCode(0)
                        .setResponseMessage("OK")
                        .build();
            } else if (STATUS_FAILED.equals(json.optString(J_STATUS))) {
                // optString returns an empty string for a missing detail, so the length check
                // below triggers the generic fallback message.
                responseMessage = json.optString(J_DETAIL);
                return OperationResult.newBuilder()
                        .setResponseCode(5)
                        .setResponseMessage(responseMessage == null || responseMessage.length() == 0
                                ? "An internal error occurred." : responseMessage)
                        .build();
            }

            // A parseable JSON whose status is neither known value, e.g. {"status":"pending"},
            // lands here with code 6.
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseData);
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    /**
     * Collects the purchase data from the result bundle.
     *
     * @param bundle The result of the purchased product.
     * @return The list of purchases or {@code null}.
     */
    @Nullable
    public static List<Purchase> retrievePurchases(@Nullable Bundle bundle) {
        // Wraps the single purchase stored under EXTRA_INAPP_PURCHASE_DATA in a one-element
        // immutable list. A missing, empty or unparsable entry gives null, never an empty list.
        if (bundle == null) {
            return null;
        }

        String purchaseData = bundle.getString(EXTRA_INAPP_PURCHASE_DATA);
        Purchase purchase = toPurchase(purchaseData);
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }

        return Collections.singletonList(purchase);
    }

    @NonNull
    public static OperationResult retrieveResult(@Nullable Intent intent) {
        // Without an Intent there are no extras to read, so a code-6 result is built directly.
        if (intent == null) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        }

        // getExtras() is called twice, and each helper handles a null Bundle on its own.
        return OperationResult.newBuilder()
                .setResponseCode(retrieveResultCode(intent.getExtras()))
                .setResponseMessage(retrieveResultMessage(intent.getExtras()))
                .build();
    }

    private static int retrieveResultCode(@Nullable Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }

        // An absent response code counts as 0, the same code purchaseOperationResult uses for
        // success. Only an Integer value is accepted; any other type gives 6.
        Object code = bundle.get(BillingHelper.EXTRA_RESPONSE_CODE);
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (int) code;
        } else {
            String error = "Unexpected type for bundle response code: " + code.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + error);
            return 6;
        }
    }

    @NonNull
    public static String retrieveResultMessage(@Nullable Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }

        // Mirrors retrieveResultCode but never signals failure. An absent or non-String message
        // yields an empty string, which matches the OperationResult builder's default message.
        Object message = bundle.get(BillingHelper.EXTRA_RESPONSE_MESSAGE);
        if (message == null) {
            return "";
        } else if (message instanceof String) {
            return (String) message;
        } else {
            String error = "Unexpected type for message: " + message.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + error);
            return "";
        }
    }

    @Nullable
    private static Purchase toPurchase(String purchaseData) {
        // Purchase's constructor only parses JSON, so any syntactically valid object, even {},
        // becomes a Purchase here.
        if (purchaseData == null || purchaseData.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }

        try {
            return new Purchase(purchaseData);
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData);
        }

        return null;
    }
}
