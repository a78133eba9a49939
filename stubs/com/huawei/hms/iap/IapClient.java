/*
 * Stand-in for Huawei HMS IAP (com.huawei.hms.iap, not served): the store on this device. Its
 * products come from a catalog file (property "hms.iap.catalog", default
 * stubs/com/huawei/hms/iap/products.json); a purchase opens the store's screen (PayActivity),
 * which takes no money and answers "not paid". Only tests may set the store to paid (setPaid):
 * then a purchase is recorded as owned until it is consumed.
 */
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IapClient {
    public static final int NOT_PAID = -1;
    public static final int CANCELED = 60000;
    public static final int PRODUCT_NOT_FOUND = 60003;

    /**
     * Owned purchases live only in this process's memory, so a restart or setPaid forgets them;
     * HMS keeps them on its servers.
     */
    static final List<JSONObject> owned = new ArrayList<>();
    static volatile boolean paid;

    private final Context context;

    IapClient(Context context) {
        this.context = context;
    }

    /** For tests only: the store's screen takes the money. */
    public static void setPaid(boolean value) {
        paid = value;
        synchronized (owned) {
            owned.clear();
        }
    }

    static List<ProductInfo> catalog() {
        List<ProductInfo> out = new ArrayList<>();
        try {
            File file = new File(System.getProperty("hms.iap.catalog", "stubs/com/huawei/hms/iap/products.json"));
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.getJSONObject(i);
                out.add(new ProductInfo(p.getString("productId"), p.getString("productName"), p.getString("productDesc"),
                        p.getInt("priceType"), p.getLong("microsPrice"), p.getString("price"), p.getString("currency")));
            }
        } catch (Exception e) {
            System.out.println("[hms-iap] no catalog: " + e);
        }
        return out;
    }

    static ProductInfo find(String productId, int priceType) {
        for (ProductInfo p : catalog()) {
            if (p.getProductId().equals(productId) && p.getPriceType() == priceType) {
                return p;
            }
        }
        return null;
    }

    public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
        // This stub always answers ready, whereas HMS IAP fails here when no HUAWEI ID is signed
        // in.
        return Task.forResult(new IsEnvReadyResult(0, new Status(0, "success", null), ""));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (String id : req.getProductIds()) {
            ProductInfo p = find(id, req.getPriceType());
            if (p != null) {
                found.add(p);
            }
        }
        return Task.forResult(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        // HMS refuses to sell a product that is already owned and not yet consumed; this stub
        // makes no such check, so a second paid purchase is added beside the first.
        if (find(req.getProductId(), req.getPriceType()) == null) {
            return Task.forException(new IapApiException(new Status(PRODUCT_NOT_FOUND, "product not found: " + req.getProductId(), null)));
        }
        Intent pay = new Intent().setClassName(context, PayActivity.class.getName())
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return Task.forResult(new PurchaseIntentResult(new Status(0, "success", pay)));
    }

    /**
     * All matches come back at once with no continuation token, whereas HMS pages the owned
     * purchases and expects the caller to pass the token back.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> items = new ArrayList<>();
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        synchronized (owned) {
            for (JSONObject purchase : owned) {
                if (purchase.optInt("kind") == req.getPriceType()) {
                    items.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    signatures.add(PayActivity.sign(purchase.toString()));
                }
            }
        }
        return Task.forResult(new OwnedPurchasesResult(items, data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (owned) {
            for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
                if (it.next().optString("purchaseToken").equals(req.getPurchaseToken())) {
                    it.remove();
                    return Task.forResult(new ConsumeOwnedPurchaseResult());
                }
            }
        }
        return Task.forException(new IapApiException(new Status(PRODUCT_NOT_FOUND, "no purchase with this token", null)));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return Task.forResult(new StartIapActivityResult(new Intent().setClassName(context, PayActivity.class.getName())
                .putExtra("manage", req.getType())));
    }

    /** The store screen's answer; no answer is a cancel. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        if (data == null) {
            info.setReturnCode(CANCELED);
            info.setErrMsg("canceled");
            return info;
        }
        info.setReturnCode(data.getIntExtra("returnCode", CANCELED));
        info.setErrMsg(data.getStringExtra("errMsg"));
        info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
        return info;
    }

}
