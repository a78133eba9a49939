package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the details of a device-specific in-app product available for purchase in purchases.
 * This includes name, price, description, type for that SKU by the given context.
 *
 * Sample format:
 *
 * <pre>
 * {@code
 * {
 *   "title": "Gold",
 *   "description":"Gold Description",
 *   "productId":"Berry",
 *   "priceAmount":87.14,
 *   "priceCurrency":"RUB",
 *   "localizedPrice":"87 RUB"
 * }
 * }
 * </pre>
 */
public final class Product {

    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_PRODUCT_ID = "productId";
    private static final String J_PRICE_AMOUNT = "priceAmount";
    private static final String J_PRICE_CURRENCY = "priceCurrency";
    private static final String J_LOCALIZED_PRICE = "localizedPrice";
    private static final String J_MARKET_LINK = "linkToMarket";

    @NonNull
    private final JSONObject originalJson;

    /**
     * Creates a product instance from json.
     *
     * @param productJson The string representation of the product in json.
     * @throws JSONException if there is a problem with the format of the json.
     */
    Product(@NonNull String productJson) throws JSONException {
        // Malformed JSON throws JSONException. Valid JSON with no productId, or an empty one,
        // throws IllegalArgumentException instead.
        originalJson = new JSONObject(productJson);
        if (TextUtils.isEmpty(originalJson.optString(J_PRODUCT_ID))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Product)) return false;
        Product product = (Product) obj;
        // Equality compares the serialized JSON, so the same fields in a different key order may
        // not be equal. hashCode uses the same string, which keeps the two consistent.
        return TextUtils.equals(getOriginalJson(), product.getOriginalJson());
    }

    /**
     * @return The product description.
     */
    @NonNull
    public String getDescription() {
        return originalJson.optString(J_DESCRIPTION);
    }

    /**
     * Details about the product offer on the MyGames gallery website.
     *
     * @return The product market link.
     */
    @NonNull
    final String getMarketLink() {
        return originalJson.optString(J_MARKET_LINK);
    }

    /**
     * The original JSON that was used to create this Product instance as a string.
     *
     * @return The product representation as a JSON.
     */
    @NonNull
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * @return Formatted prices of the item, including its currency sign. The price does not include tax.
     */
    @NonNull
    public String getPrice() {
        return originalJson.optString(J_LOCALIZED_PRICE);
    }

    /**
     * @return Price in micro-units (product value multiplied by 1,000,000), where
     * 1,000,000 micro-units equal one monetary unit. For example, if priceAmountMicros equals
     * "990000000" or "99" rubles.
     */
    public long getPriceAmountMicros() {
        // optDouble gives NaN when the key is missing, and the cast turns NaN into 0. The cast
        // truncates, for example 87.14 becomes 87140000, and a double rounding error can make this
        // one micro low.
        return (long) (originalJson.optDouble(J_PRICE_AMOUNT) * 1_000_000d);
    }

    /**
     * Currency code.
     *
     * @return ISO 4217 currency code for price and original price.
     */
    @NonNull
    public String getPriceCurrencyCode() {
        return originalJson.optString(J_PRICE_CURRENCY);
    }

    /**
     * @return The product ID of the item.
     */
    @NonNull
    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    /**
     * @return The display name of the item as displayed in the markets.
     */
    @NonNull
    public String getTitle() {
        return originalJson.optString(J_TITLE);
    }

    @Override
    public int hashCode() {
        return getOriginalJson().hashCode();
    }

    @Override
    public String toString() {
        return "Product: " + originalJson.toString();
    }
}
