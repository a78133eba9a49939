/*
 * Wires the billing module into the MRGS lifecycle. init records diagnostics and registers this
 * object as the transfer delegate for "BankCheckReceipt". It registers a billing listener on the
 * MyGames billing, then chooses the base implementation behind the shared BillingWrapper. onStart
 * forwards activity starts to that wrapper. uploadFailed and uploadFinished turn receipt-check
 * server replies into the wrapper's requestFail or requestSuccess. As integration interceptor, it
 * marks integration-check requests as using the MRGS bank.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements
        MRGSTransferManager.MRGSTransferManagerDelegate,
        OnIntegrationInterceptor {

    /**
     * Post parameter added with value 1 to every integration-check request this module intercepts.
     */
    private static final String IS_USING_MRGS_BANK = "is_using_mrgs_bank";

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extenstion,
                        Map<String, JSONObject> variables) {

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        // The BillingDiagnostic result is discarded. The core diagnostic is told billing is
        // enabled.
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).billingEnabled();

        final MRGServiceImpl impl = (MRGServiceImpl) service;
        // Routes transfer results for the "BankCheckReceipt" key to uploadFailed and
        // uploadFinished below.
        impl.registerTransferManagerDelegate("BankCheckReceipt", this);

        registerBillingListener();

        final BillingWrapper billingWrapper = (BillingWrapper) MRGSBilling.getInstance();
        // Any non-empty substitution returns early, without startConnection. Only "my-games" swaps
        // in the MyGames billing; other values leave the wrapper as it is.
        if (MRGSStringUtils.isNotEmpty(params.getBillingSubstitution())) {
            if (params.getBillingSubstitution().equals(MRGSMyGamesBilling.BILLING_MY_GAMES)) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
                billingWrapper.setBase(MRGSMyGamesBilling.getInstance());
            }
            return true;
        }

        // An already initialised billing is kept and not replaced.
        if (billingWrapper.isInitialised()) {
            MRGSLog.d("MRGSBilling: already have an initialized billing: " + billingWrapper.getBillingName());
            return true;
        }

        MRGSLog.d("MRGSBilling: use default billing behaviour.");
        // Default path: the factory builds billing from the context, params, and the
        // extension/variable-derived billing params. The connection starts only after setBase.
        billingWrapper.setBase(BillingFactory.create(impl.getContext(), params,
                BillingParamsBuilder.build(extenstion, variables)));
        billingWrapper.startConnection();

        return true;
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        request.addPostParam(IS_USING_MRGS_BANK, 1);
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
    }

    @Override
    public void onStart(Activity activity) {
        // Forwards each activity start to the wrapper.
        BillingWrapper billingWrapper = (BillingWrapper) MRGSBilling.getInstance();
        billingWrapper.onStart();
    }

    private void registerBillingListener() {
        ((MyGamesBillingImpl) MRGSMyGamesBilling.getInstance()).registerBillingListener(new BillingListener());
    }

    @Override
    public void uploadFailed(MRGSMap relatedData, String errorString, MRGSMap json) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorString);
        if (relatedData != null) {
            // Walks relatedData through "params" and "GET" to "action". If any level is missing,
            // no failure is reported. Code 6 is used; for action "check" and error "timeout" the
            // message is "[NetProblem] check - timeout". The server json is passed instead of
            // relatedData.
            final MRGSMap postData = (MRGSMap) relatedData.valueForKey("params");
            if (postData != null) {
                final MRGSMap getData = (MRGSMap) postData.valueForKey("GET");
                if (getData != null) {
                    final String action = (String) getData.valueForKey("action");
                    MRGSPayLog.log("uploadFailed", action + " - " + errorString);
                    String errorMsg;
                    if (errorString != null) {
                        errorMsg = "[NetProblem] " + action + " - " + errorString;
                    } else {
                        errorMsg = "[NetProblem] " + action + " - unknown";
                    }
                    final BillingWrapper billingWrapper = (BillingWrapper) MRGSBilling.getInstance();
                    billingWrapper.requestFail(6, errorMsg, null, json);
                }
            }
        }
    }

    @Override
    public void uploadFinished(String ansPayload, MRGSMap relatedData) {
        MRGSLog.d("MRGSBillingModule uploadFinished");

        final MRGSMap jAnswer = MRGSJson.mapWithString(ansPayload);
        // Only replies that parse to a map with an "action" key are handled. Anything else is
        // ignored.
        if (jAnswer != null && jAnswer.valueForKey("action") != null) {
            final Object paymentStatOnly = relatedData.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
            // A true PAYMENT_STAT_ONLY suppresses the wrapper callback. A missing or false flag
            // lets it through.
            boolean isNeedCheckCallback = !(paymentStatOnly != null && (Boolean) paymentStatOnly);
            if (isNeedCheckCallback) {
                final Object errorText = jAnswer.valueForKey("errorText");
                final Object sq = jAnswer.valueForKey("sq");
                String transactionID = "";
                // The server's "sq" becomes the transaction id, or an empty string when absent.
                if (sq != null) {
                    transactionID = sq.toString();
                }

                final BillingWrapper billingWrapper = (BillingWrapper) MRGSBilling.getInstance();
                if (errorText != null) {
                    // A server "errorText" fails with code 5 and the prefix "[SrvAns]".
                    billingWrapper.requestFail(5, "[SrvAns]" + errorText.toString(), transactionID, relatedData);
                } else {
                    try {
                        // The raw payload is parsed again as a JSONObject for ValidationResultV2.
                        // Any exception there fails with code 1 and the exception message.
                        final JSONObject jResult = new JSONObject(ansPayload);
                        final ValidationResultV2 result = new ValidationResultV2(jResult, false);

                        billingWrapper.requestSuccess(result, relatedData);
                    } catch (Exception e) {
                        billingWrapper.requestFail(1, e.getMessage(), transactionID, relatedData);
                    }
                }
            }
            return;
        }
    }
}
