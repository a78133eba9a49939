/*
 * Adapts Huawei's ProductInfo to the SDK's BillingProduct by copying its id, price, currency, name
 * and description into the base fields once, at construction, while keeping the ProductInfo
 * reachable through getProductInfo.
 */
package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

/** A product of Huawei IAP, with the store's ProductInfo. */
public final class HuaweiBillingProduct extends BillingProduct {
    private final ProductInfo productInfo;

    /**
     * Private, so instances come only from fromProductInfo. Later changes to the ProductInfo do
     * not reach the copied fields.
     */
    private HuaweiBillingProduct(ProductInfo productInfo) {
        super(productInfo.getProductId());
        this.productInfo = productInfo;
        this.price = productInfo.getPrice();
        this.currency = productInfo.getCurrency();
        this.title = productInfo.getProductName();
        this.description = productInfo.getProductDesc();
    }

    public static HuaweiBillingProduct fromProductInfo(ProductInfo productInfo) {
        return new HuaweiBillingProduct(productInfo);
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
