/* Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): see IapClient. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
