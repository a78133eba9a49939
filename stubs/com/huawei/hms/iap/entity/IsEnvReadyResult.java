/* Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): see IapClient. */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class IsEnvReadyResult {
    private final int returnCode;
    private final Status status;
    private final String carrierId;

    public IsEnvReadyResult(int returnCode, Status status, String carrierId) {
        this.returnCode = returnCode;
        this.status = status;
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Status getStatus() {
        return status;
    }

    public String getCarrierId() {
        return carrierId;
    }
}
