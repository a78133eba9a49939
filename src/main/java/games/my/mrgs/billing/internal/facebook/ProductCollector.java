/*
 * Fetches the cloud player's whole catalog with InAppPurchaseLibrary.getCatalog. For each
 * requested item it keeps the first catalog entry whose productID matches, wrapped as a Product
 * that carries the item's requested type. Results and errors reach the caller only through the
 * ResultCallback given to collect.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The requested products that the cloud player's catalog holds, each with its requested type. */
public final class ProductCollector implements Collector<List<Product>> {
    private final Context context;
    private final MRGSBillingEntities.MRGSBankProductsRequest request;

    public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Product>> callback) {
        // collect returns at once, and the callback fires later from this response handler.
        InAppPurchaseLibrary.getCatalog(context, null, response -> {
            FacebookRequestError error = response.getError();
            JSONArray catalog = response.getJSONArray();
            if (error != null || catalog == null) {
                // A request error takes precedence over a missing array. With no error and no
                // array, the failure uses code 1 and a fixed message.
                callback.onFailed(error != null ? MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage())
                        : MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getCatalog: no catalog"));
                return;
            }
            List<Product> found = new ArrayList<>();
            // Output follows the request's order, not the catalog's. Requested ids absent from the
            // catalog are skipped, so the list can be shorter than the request or empty.
            for (MRGSPair<String, String> item : request.getItems()) {
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject json = catalog.optJSONObject(i);
                    if (json != null && item.first.equals(json.optString("productID"))) {
                        found.add(new Product(json, item.second));
                        // Stops at the first match, so a productID listed twice in the catalog
                        // yields one Product per request item, while an item requested twice
                        // yields two.
                        break;
                    }
                }
            }
            callback.onSuccess(found);
        });
    }
}
