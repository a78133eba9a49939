package games.my.mrgs.billing;

import android.content.Context;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;

/**
 * The platform's billing: Huawei IAP on Huawei, Facebook Cloud Gaming's purchases on Facebook
 * Cloud. The Google, Samsung and Amazon billings are not in this build: they get the stub.
 */
final class BillingFactory {

    private BillingFactory() {
    }

    static MRGSBilling create(Context context, MRGServiceParams params,
                              MRGSExternalSDKParams.SamsungBillingParams samsungParams) {
        switch (params.getPlatform()) {
            case HUAWEI:
                return HuaweiBilling.newInstance();
            case FACEBOOK_CLOUD:
                return new FacebookCloudBilling(context);
            default:
                MRGSLog.d("MRGSBilling: no " + params.getPlatform().billingName + " billing in this build"
                        + (samsungParams != null ? " (Samsung billing " + samsungParams.getOperationMode() + ")" : ""));
                return new BillingStub();
        }
    }
}
