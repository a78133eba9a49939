/*
 * Helpers for the billing module. findSamsungParams chooses Samsung billing parameters, preferring
 * an explicitly supplied params object over the "SamsungBilling" JSON settings block.
 * parseSamsungBilling turns that block into params only when it is enabled, and readOperationMode
 * maps its mode string. toTransaction copies a product's transaction id and raw purchase info into
 * a transaction.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class BillingUtils {

    private static final String J_SAMSUNG_BILLING = "SamsungBilling";
    private static final String J_SAMSUNG_BILLING_MODE = "mode";
    private static final String J_ENABLE = "enable";

    static MRGSExternalSDKParams.SamsungBillingParams findSamsungParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
            Map<String, JSONObject> settings) {

        // containsKey, not a null check, decides precedence: a key mapped to null returns null
        // without consulting the JSON settings.
        if (params.containsKey(MRGSExternalSDKParams.SamsungBillingParams.class)) {
            return (MRGSExternalSDKParams.SamsungBillingParams)
                    params.get(MRGSExternalSDKParams.SamsungBillingParams.class);
        }

        return parseSamsungBilling(settings.get(J_SAMSUNG_BILLING));
    }

    static MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(JSONObject params) {
        // A missing block, or an "enable" flag that is absent or false, gives null, meaning no
        // Samsung billing.
        if (params != null && params.optBoolean(J_ENABLE, false)) {
            return MRGSExternalSDKParams
                    .SamsungBillingParams.init(
                            readOperationMode(params.optString(J_SAMSUNG_BILLING_MODE))
                    );
        }

        return null;
    }

    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(String mode) {
        // optString yields an empty string for a missing mode, so an absent, empty or unmatched
        // mode (compared case-sensitively with each modeName) falls back to PRODUCTION.
        if(MRGSStringUtils.isNotEmpty(mode)){
            MRGSExternalSDKParams.SamsungBillingParams.OperationMode[] operationModes =
                    MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values();
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode operationMode : operationModes) {
                if (operationMode.modeName.equals(mode)){
                    return operationMode;
                }
            }
        }

        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION;
    }

    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingProduct billingProduct) {
        BankTransaction bankTransaction = null;
        // Any other MRGSBillingProduct type, or null, yields a null transaction.
        if (billingProduct instanceof BillingProduct) {
            BillingProduct bp = (BillingProduct) billingProduct;
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(bp.transactionId);
            bankTransaction.setRawPurchaseResult(bp.rawPurchaseInfo);
        }

        return bankTransaction;
    }

    private BillingUtils() {}
}
