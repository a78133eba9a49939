/*
 * Stand-in for Facebook Cloud Gaming's in-app purchase library (com.facebook.gamingservices, not
 * served): the cloud player's daemon on this device. The catalog comes from a file (property
 * "fb.cloud.catalog", default stubs/com/facebook/gamingservices/cloudgaming/products.json); a
 * purchase shows the player's payment dialog (PaymentActivity), which takes no money and answers
 * with an error. Only tests may set it to paid (setPaid): then the purchase is recorded, unconsumed
 * until consumePurchase. Answers come on the main thread.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imitates the cloud-gaming purchase calls on the device itself, where the SDK class forwards each
 * call to the cloud game daemon. The catalog is read again from a local JSON file on every call. A
 * purchase is handed to PaymentActivity through the pending map, keyed by a counter id. Paid
 * purchases live only in the shared purchases list until setPaid clears it. Every answer is posted
 * to the main looper.
 */
public final class InAppPurchaseLibrary {
    public static final int NOT_PAID = 1;
    public static final int UNKNOWN_PRODUCT = 2;

    private static final Handler main = new Handler(Looper.getMainLooper());
    static final List<JSONObject> purchases = new ArrayList<>();
    static final Map<Integer, DaemonRequest.Callback> pending = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    static volatile boolean paid;

    private InAppPurchaseLibrary() {
    }

    /** For tests only: the payment dialog takes the money. */
    public static void setPaid(boolean value) {
        paid = value;
        synchronized (purchases) {
            purchases.clear();
        }
    }

    public static void onReady(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new JSONObject(), null, null);
    }

    public static void getCatalog(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        try {
            answer(callback, null, catalog(), null);
        } catch (Exception e) {
            answer(callback, null, null, new FacebookRequestError(UNKNOWN_PRODUCT, "no catalog: " + e));
        }
    }

    public static void getPurchases(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        JSONArray array = new JSONArray();
        synchronized (purchases) {
            for (JSONObject purchase : purchases) {
                array.put(purchase);
            }
        }
        answer(callback, null, array, null);
    }

    /** Shows the payment dialog; its answer comes when the user closes it. */
    public static void purchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        int id = ids.incrementAndGet();
        pending.put(id, callback);
        context.startActivity(new Intent().setClassName(context, PaymentActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("request", id)
                .putExtra("parameters", parameters.toString()));
    }

    public static void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        String token = parameters.optString("purchaseToken");
        synchronized (purchases) {
            for (JSONObject purchase : purchases) {
                if (purchase.optString("purchaseToken").equals(token) && !purchase.optBoolean("isConsumed")) {
                    try {
                        purchase.put("isConsumed", true);
                        answer(callback, new JSONObject().put("success", true), null, null);
                    } catch (Exception e) {
                        answer(callback, null, null, new FacebookRequestError(UNKNOWN_PRODUCT, e.toString()));
                    }
                    return;
                }
            }
        }
        answer(callback, null, null, new FacebookRequestError(UNKNOWN_PRODUCT, "no unconsumed purchase with this token"));
    }

    private static JSONArray catalog() throws Exception {
        File file = new File(System.getProperty("fb.cloud.catalog", "stubs/com/facebook/gamingservices/cloudgaming/products.json"));
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static JSONObject product(String productId) throws Exception {
        JSONArray catalog = catalog();
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getString("productID").equals(productId)) {
                return catalog.getJSONObject(i);
            }
        }
        return null;
    }

    static void answer(DaemonRequest.Callback callback, JSONObject object, JSONArray array, FacebookRequestError error) {
        String raw = error != null ? null : object != null ? object.toString() : array != null ? array.toString() : null;
        GraphResponse response = new GraphResponse(raw, object, array, error);
        main.post(() -> callback.onCompleted(response));
    }
}
