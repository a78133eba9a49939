/* Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): see IapClient. */
package com.huawei.hms.iap.entity;

/** A product of the store: id, name, description, price type, price (micros and shown) and currency. */
public class ProductInfo {
    private final String productId;
    private final String productName;
    private final String productDesc;
    private final int priceType;
    private final long microsPrice;
    private final String price;
    private final String currency;

    public ProductInfo(String productId, String productName, String productDesc, int priceType, long microsPrice,
                       String price, String currency) {
        this.productId = productId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.priceType = priceType;
        this.microsPrice = microsPrice;
        this.price = price;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getPriceType() {
        return priceType;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
