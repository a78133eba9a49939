/* Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): see IapClient. */
package com.huawei.hms.iap.entity;

/** The store screen's answer to a purchase. */
public class PurchaseResultInfo {
    private int returnCode;
    private String errMsg;
    private String inAppPurchaseData;
    private String inAppDataSignature;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public void setInAppPurchaseData(String inAppPurchaseData) {
        this.inAppPurchaseData = inAppPurchaseData;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }

    public void setInAppDataSignature(String inAppDataSignature) {
        this.inAppDataSignature = inAppDataSignature;
    }
}
