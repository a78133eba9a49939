/*
 * Asks the Facebook in-app purchase library for the user's purchases and keeps only those that
 * match a known product and are still owned. It reports through the Collector callback, either the
 * filtered list or a facebook-domain error.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's purchases of the known products that are still owned: every non-consumable, and the
 * consumables not yet consumed.
 */
public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {
    private final Context context;
    /**
     * The map is kept, not copied, so products added to it before collect runs are taken into
     * account.
     */
    private final Map<String, Product> products;

    public OwnedPurchasesCollector(Context context, Map<String, Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Purchase>> callback) {
        InAppPurchaseLibrary.getPurchases(context, null, response -> {
            FacebookRequestError error = response.getError();
            JSONArray array = response.getJSONArray();
            // A library error is passed on with its own code and message. A missing array with no
            // error becomes code 1.
            if (error != null || array == null) {
                callback.onFailed(error != null ? MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage())
                        : MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases: no purchases"));
                return;
            }
            List<Purchase> owned = new ArrayList<>();
            // Null entries, entries that don't parse, and purchases of skus not in the map are all
            // skipped.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                Purchase purchase = json != null ? Purchase.from(json) : null;
                Product product = purchase != null ? products.get(purchase.getSku()) : null;
                // Non-consumables are kept whether or not they are marked consumed. A "cons"
                // product is kept only while unconsumed: an unconsumed one stays, a consumed one
                // is dropped.
                if (product != null && (!"cons".equals(product.getType()) || !purchase.isConsumed())) {
                    owned.add(purchase);
                }
            }
            // Success is reported even when nothing is owned, in which case the list is empty.
            callback.onSuccess(owned);
        });
    }
}
