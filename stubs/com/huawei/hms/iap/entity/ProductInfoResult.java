/* Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): see IapClient. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> productInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }
}
