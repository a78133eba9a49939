/*
 * Stand-in for Facebook Cloud Gaming's in-app purchase library (com.facebook.gamingservices, not
 * served): the cloud player's payment dialog. It shows the product and its price and answers "not
 * paid" when closed (paid only when a test set the library to paid).
 */
package com.facebook.gamingservices.cloudgaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.facebook.FacebookRequestError;

import org.json.JSONObject;

/**
 * Unlike a real payment dialog, this takes no money: closing it answers NOT_PAID unless a test set
 * the library to paid. When paid, the ids come from a process-wide counter, so the first purchase
 * is FB-1, fb-token-1 and signed-1.
 */
public class PaymentActivity extends Activity {
    private static int payments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaemonRequest.Callback callback = InAppPurchaseLibrary.pending.remove(getIntent().getIntExtra("request", 0));
        JSONObject product;
        JSONObject parameters;
        try {
            parameters = new JSONObject(getIntent().getStringExtra("parameters"));
            product = InAppPurchaseLibrary.product(parameters.optString("productID"));
        } catch (Exception e) {
            parameters = new JSONObject();
            product = null;
        }
        if (product == null) {
            InAppPurchaseLibrary.answer(callback, null, null,
                    new FacebookRequestError(InAppPurchaseLibrary.UNKNOWN_PRODUCT, "unknown product: " + parameters.optString("productID")));
            finish();
            return;
        }
        boolean paid = InAppPurchaseLibrary.paid;
        JSONObject bought = product;
        JSONObject request = parameters;
        new AlertDialog.Builder(this).setTitle("Facebook payment")
                .setMessage(product.optString("title") + " " + product.optString("price") + "\n"
                        + (paid ? "Paid." : "The payment was not made."))
                .setPositiveButton("OK", (d, w) -> {
                    answer(callback, bought, request, paid);
                    finish();
                })
                .setCancelable(false).show();
    }

    private static void answer(DaemonRequest.Callback callback, JSONObject product, JSONObject request, boolean paid) {
        if (!paid) {
            InAppPurchaseLibrary.answer(callback, null, null,
                    new FacebookRequestError(InAppPurchaseLibrary.NOT_PAID, "The payment was not made."));
            return;
        }
        try {
            int n;
            synchronized (PaymentActivity.class) {
                n = ++payments;
            }
            JSONObject purchase = new JSONObject()
                    .put("productID", product.getString("productID"))
                    .put("paymentID", "FB-" + n)
                    .put("purchaseToken", "fb-token-" + n)
                    .put("signedRequest", "signed-" + n)
                    .put("developerPayload", request.optString("developerPayload"))
                    .put("purchaseTime", System.currentTimeMillis() / 1000)
                    .put("price", String.valueOf(product.getDouble("priceAmount")))
                    .put("currency", product.getString("priceCurrencyCode"))
                    .put("isConsumed", false);
            synchronized (InAppPurchaseLibrary.purchases) {
                InAppPurchaseLibrary.purchases.add(purchase);
            }
            InAppPurchaseLibrary.answer(callback, new JSONObject(purchase.toString()), null, null);
        } catch (Exception e) {
            InAppPurchaseLibrary.answer(callback, null, null, new FacebookRequestError(InAppPurchaseLibrary.NOT_PAID, e.toString()));
        }
    }
}
