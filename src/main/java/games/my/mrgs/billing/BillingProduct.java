/*
 * A plain product record whose public fields the billing backends write directly. Six of those
 * fields are exposed through the MRGSBillingProduct getters; the purchase fields and dictionary
 * are read only as fields.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * A product with the fields the backends fill: the store's details and, once bought, the
 * purchase's transaction id, raw data, token and payload.
 */
public class BillingProduct implements MRGSBillingProduct {
    public String sku;
    public String type;
    public String price;
    public String currency;
    public String title;
    public String description;
    public String transactionId;
    public String rawPurchaseInfo;
    public String purchaseToken;
    public String developerPayload;
    /**
     * There is no getter for this map, so it can be reached only through the field.
     */
    public MRGSMap dictionary;

    public BillingProduct() {
    }

    /**
     * Only the sku is set; every other field stays null until a backend fills it.
     */
    public BillingProduct(String sku) {
        this.sku = sku;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // Uses the getters for sku, price, currency and title, so a subclass that overrides them
        // prints its own values under its own class name. A bare new BillingProduct("x") prints
        // BillingProduct{sku=x, type=null, price=null null, title=null}.
        return getClass().getSimpleName() + "{sku=" + getSku() + ", type=" + type + ", price=" + getPrice()
                + " " + getCurrency() + ", title=" + getTitle() + "}";
    }
}
