/*
 * Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): the store's screen, a dialog over
 * a blank activity. A purchase shows the product and its price and answers "not paid" (paid only
 * when a test set the store to paid); "manage" shows the owned subscriptions.
 */
package com.huawei.hms.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.iap.entity.ProductInfo;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PayActivity extends Activity {
    private static int orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of "manage" is checked, so every type shows the same list; HMS opens
        // either the subscription manager or the editing page for one subscription.
        if (getIntent().hasExtra("manage")) {
            StringBuilder subs = new StringBuilder();
            synchronized (IapClient.owned) {
                for (JSONObject purchase : IapClient.owned) {
                    if (purchase.optInt("kind") == 2) {
                        subs.append(purchase.optString("productId")).append('\n');
                    }
                }
            }
            new AlertDialog.Builder(this).setTitle("HUAWEI IAP: subscriptions")
                    .setMessage(subs.length() > 0 ? subs.toString().trim() : "No subscriptions.")
                    .setPositiveButton("OK", (d, w) -> finish()).setCancelable(false).show();
            return;
        }
        String productId = getIntent().getStringExtra("productId");
        int priceType = getIntent().getIntExtra("priceType", 0);
        ProductInfo product = IapClient.find(productId, priceType);
        boolean paid = IapClient.paid && product != null;
        new AlertDialog.Builder(this).setTitle("HUAWEI IAP")
                .setMessage((product != null ? product.getProductName() + " " + product.getPrice() : productId) + "\n"
                        + (paid ? "Paid." : "The payment was not made."))
                .setPositiveButton("OK", (d, w) -> answer(product, paid))
                .setCancelable(false).show();
    }

    private void answer(ProductInfo product, boolean paid) {
        Intent data = new Intent();
        if (paid) {
            try {
                int order;
                synchronized (PayActivity.class) {
                    order = ++orders;
                }
                // The purchase data carries only these fields; HMS purchase data also has, among
                // others, the purchase time, the app's package name and, for subscriptions, the
                // expiry.
                JSONObject purchase = new JSONObject()
                        .put("orderId", "HW-" + order)
                        .put("productId", product.getProductId())
                        .put("purchaseToken", "token-" + order)
                        .put("purchaseState", 0)
                        .put("kind", product.getPriceType())
                        .put("price", product.getMicrosPrice())
                        .put("currency", product.getCurrency())
                        .put("developerPayload", getIntent().getStringExtra("developerPayload"));
                synchronized (IapClient.owned) {
                    IapClient.owned.add(purchase);
                }
                data.putExtra("returnCode", 0)
                        .putExtra("inAppPurchaseData", purchase.toString())
                        .putExtra("inAppDataSignature", sign(purchase.toString()));
            } catch (Exception e) {
                data.putExtra("returnCode", IapClient.NOT_PAID).putExtra("errMsg", e.toString());
            }
        } else {
            data.putExtra("returnCode", IapClient.NOT_PAID).putExtra("errMsg", "The payment was not made.");
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /** The store's signature of a purchase's data (a SHA-256 digest here). */
    static String sign(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
