package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.billing.BillingProduct;

import org.json.JSONObject;

/** A product of the cloud player's catalog ({productID, title, description, price, priceCurrencyCode}). */
public final class Product extends BillingProduct {

    Product(JSONObject json, String type) {
        super(json.optString("productID"));
        this.type = type;
        this.title = json.optString("title");
        this.description = json.optString("description");
        this.price = json.optString("price");
        this.currency = json.optString("priceCurrencyCode");
    }
}
