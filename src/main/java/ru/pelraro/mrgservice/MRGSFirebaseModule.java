/*
 * Reports server-confirmed Google Play purchases to Firebase Analytics. init creates and
 * initializes MRGSFirebaseAnalytics and registers for the BankCheckReceipt replies the billing
 * module also handles; any throwable leaves the analytics reference null and makes init return
 * false. For each reply carrying an action and no errorText, isAlreadySent uses status and
 * isFirstClientValidation to skip purchases tracked before. checkGooglePurchaseParams then
 * requires the SKU, purchase data and signature from the request's SENDING_PARAMS. Only after both
 * checks is trackPurchase called with the server's payment amount and first-payment flag; failed
 * uploads are ignored.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSFirebaseModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Optional reply key; when present, its value decides isAlreadySent instead of status.
     */
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    private static final int STATUS_FIRST_VALIDATION = 0;
    private static final int STATUS_WAS_VALIDATED_BEFORE = 2;
    private static final int STATUS_WAS_NOT_CLOSED_YET = 1;

    private MRGSFirebaseAnalytics mrgsFirebaseAnalytics;

    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams) {
        MRGSIntegrationCheck.getInstance().firebaseEnabled();
        try {
            mrgsFirebaseAnalytics = MRGSFirebaseAnalytics.createInstance();
            mrgsFirebaseAnalytics.init(MRGService.getAppContext());
            // Registration follows analytics creation and init inside the try, so a throw in
            // either of them leaves the module unregistered.
            service.registerTransferManagerDelegate("BankCheckReceipt", this);
        } catch (Throwable e) {
            MRGSLog.d("MRGSFirebaseModule init failed: " + e);
            mrgsFirebaseAnalytics = null;
            return false;
        }
        return true;
    }


    @Override
    public String getBuild() {
        return MRGSFirebaseVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSFirebaseModule";
    }

    @Override
    public String getVersion() {
        return MRGSFirebaseVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return String.format("%s:%s", getVersion(), getBuild());
    }

    @Override
    public void onAppStart(Activity activity) {
        if (mrgsFirebaseAnalytics != null) {
            mrgsFirebaseAnalytics.onAppStart();
        }
    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void uploadFinished(String loadData, MRGSMap sendingParams) {
        if (sendingParams == null) {
            return;
        }
        MRGSMap answerMap = MRGSJson.mapWithString(loadData);

        if (answerMap != null && answerMap.valueForKey("action") != null) {
            if (answerMap.valueForKey("errorText") != null) {
                return;
            }
            // Skip purchases that were already tracked
            if (isAlreadySent(answerMap)) {
                MRGSLog.vp("MRGSFirebase trackPurchase was sent before: " + answerMap);
                return;
            }

            MRGSLog.v("MRGSFirebase trackPurchase " + answerMap);

            // The Google purchase fields live in the request's SENDING_PARAMS map, not in the
            // server reply.
            MRGSMap params = (MRGSMap) sendingParams.get("SENDING_PARAMS");
            if (params == null) {
                return;
            }

            String sku = (String) params.get("GOOGLE_ITEM");
            String purchaseData = (String) params.get("GOOGLE_DATA");
            String signature = (String) params.get("GOOGLE_SIGNATURE");

            if (checkGooglePurchaseParams(sku, purchaseData, signature)) {

                // A missing or non-numeric amount becomes 0, and an integer amount such as 199
                // becomes 199.0.
                Object priceObject = answerMap.get("paymentAmount", 0);
                double price = priceObject instanceof Number ? ((Number)priceObject).doubleValue() : 0;

                // Only a value of 1 marks the buyer's first payment; a missing field defaults to
                // 0.
                int isFirstPayment = (Integer) answerMap.get("firstPaymentUser", 0);

                mrgsFirebaseAnalytics.trackPurchase(sku, purchaseData, signature, price, isFirstPayment == 1);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap result, String error, MRGSMap sendingParams) {

    }

    private boolean isAlreadySent(@NonNull MRGSMap answerMap) {
        // A missing status defaults to -1, which counts as already sent.
        int status = (int) answerMap.get("status", -1);
        MRGSLog.vp("MRGSFirebase status: " + status);

        if (status < 0) {
            return true;
        } else if (answerMap.containsKey(J_FIRST_CLIENT_VALIDATION)) {
            boolean isFisrtClientValidation = (boolean) answerMap.get(
                    J_FIRST_CLIENT_VALIDATION, false);
            MRGSLog.vp("MRGSFirebase isFirstClientValidation: " + isFisrtClientValidation);

            return !isFisrtClientValidation;
        } else {
            // Without the flag, status 1 or 2 counts as already sent and only status 0 is tracked.
            return status != STATUS_FIRST_VALIDATION;
        }
    }

    /**
     * Rejects the purchase at the first value MRGSStringUtils.isEmpty reports as empty and logs
     * which one it was.
     */
    private boolean checkGooglePurchaseParams(String skuDetails, String dataPurchase, String signaturePurchase) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(dataPurchase)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(signaturePurchase)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }
}
