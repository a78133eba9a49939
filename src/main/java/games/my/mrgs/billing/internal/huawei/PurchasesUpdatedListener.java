package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

/** Hears how the store's purchase screen ended. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, PurchaseResultInfo purchaseResultInfo);
}
