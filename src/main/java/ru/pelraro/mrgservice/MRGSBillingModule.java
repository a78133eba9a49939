/*
 * Connects the billing subsystem to the service. init flags billing in the integration check and
 * registers for BankCheckReceipt replies. It then creates the MRGSBilling instance from the
 * billing option, reads Samsung SDK parameters, and starts the store client matching the billing
 * name: google, huawei, or samsung when the Samsung SDK is enabled. Activity start and stop reach
 * the billing instance as resume and pause. Receipt-check replies become requestSuccess or
 * requestFail calls on that instance, with code 5 for errors the server reports and code 6 for
 * network failures.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String TAG = "MRGSBilling";

    /**
     * Collects the parameters stored in sdkParams under its SDK name; its enabled flag and
     * operation mode decide whether and how Samsung IAP is initialized.
     */
    private MRGSSamsungSDK mSamsungSDK = new MRGSSamsungSDK();

    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams) {
        MRGSIntegrationCheck.getInstance().bankEnabled();

        service.registerTransferManagerDelegate("BankCheckReceipt", this);

        // The non-short-circuit & makes the SDK params get read even when the options check fails;
        // init reports true only if both steps succeed.
        boolean result = updateOptions(optionsParams) & updateSdkParams(sdkParams);

        // These checks read the billing name that updateOptions passed to
        // MRGSBilling.createInstance.
        if (MRGSBilling.instance().getBillingName().equals("google")) {
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
        }
        if (MRGSBilling.instance().getBillingName().equals("samsung") && mSamsungSDK.isEnable()) {
            MRGSSamsungIAP.instance().init(MRGService.getAppContext(), mSamsungSDK.getOperationMode());
        }

        if (MRGSBilling.instance().getBillingName().equals("huawei")) {
            MRGSHuaweiBilling.instance().init(MRGService.getAppContext());
        }

        return result;
    }


    @Override
    public String getBuild() {
        return MRGSBillingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSBillingModule";
    }

    @Override
    public String getVersion() {
        return MRGSBillingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return String.format("%s:%s", getVersion(), getBuild());
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {
        // The billing instance may not exist yet, for example when the options lacked a billing
        // key, so lifecycle events are forwarded only once it has been created.
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onResume();
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onPause();
        }
    }

   boolean updateOptions(Bundle optionsParams) {
        MRGSLog.function();

        if (optionsParams == null || optionsParams.isEmpty()) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams is null or empty");
            MRGSLog.error(TAG + "optionsParams is null or empty");
            return false;
        }

        String billingName = "";
        if (optionsParams.containsKey("billing")) {
            billingName = (String) optionsParams.get("billing");
        } else {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams does not contain a \"billing\" param");
            MRGSLog.error(TAG + "optionsParams does not contain a \"billing\" param");
            return false;
        }

        MRGSBilling.createInstance(billingName);

        return true;
    }

    boolean updateSdkParams(Bundle sdkParams) {
        MRGSLog.function();

        // Only the bundle stored under the Samsung SDK name is read, and each of its entries is
        // copied into the Samsung SDK settings as a string.
        Bundle params = sdkParams.getBundle(mSamsungSDK.getSdkName());
        if (params != null) {
            for (String key : params.keySet()) {
                mSamsungSDK.setParam(key, params.getString(key));
            }
        }
        return true;
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap sendingParams) {
        MRGSLog.v("MRGSBillingModule uploadFinished");
        MRGSMap answerMap = MRGSJson.mapWithString(loadData);
        if (answerMap != null) {
            Object action = answerMap.valueForKey("action");
            if (action != null){
                if (MRGSBilling.isInstantiated()) {

                    // When PAYMENT_STAT_ONLY is true the reply is not passed to the billing
                    // instance; a missing flag counts as false.
                    Object flag = sendingParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");

                    if (flag == null || !(Boolean)flag) {

                        Object errorText = answerMap.valueForKey("errorText");
                        Object sq = answerMap.valueForKey("sq");

                        // Example: a reply with errorText "bad receipt" and no sq becomes
                        // requestFail(5, "[SrvAns]bad receipt", "", sendingParams).
                        if (errorText != null) {
                            if (sq == null) sq = "";
                            MRGSBilling.instance().requestFail(5, "[SrvAns]" + errorText.toString(), sq.toString(), sendingParams);
                        } else {
                            if (sq == null) sq = "";
                            MRGSBilling.instance().requestSuccess(answerMap.valueForKey("response").toString(), sq.toString(), sendingParams);
                        }
                    }
                } else {
                    MRGSLog.v("MRGSBillingModule no billing instance");
                }
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap result, String error, MRGSMap sendingParams) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // The failed request's action is read from result.params.GET; if any of these levels is
        // missing, nothing is reported to the billing instance.
        if(result != null) {
            MRGSMap params = (MRGSMap) result.valueForKey("params");
            if(params != null) {
                MRGSMap get = (MRGSMap) params.valueForKey("GET");
                if(get != null) {
                    String action = (String) get.valueForKey("action");
                    if (MRGSBilling.isInstantiated()) {
                        MRGSPayLog.log("uploadFailed", action + " - " + error);
                        // A null error text appears as "unknown" in the message, and no sq is
                        // passed.
                        if (error != null)
                            MRGSBilling.instance().requestFail(6, "[NetProblem] " + action + " - " + error, null, sendingParams);
                        else
                            MRGSBilling.instance().requestFail(6, "[NetProblem] " + action + " - unknown", null, sendingParams);
                    }
                }
            }
        }
    }
}
