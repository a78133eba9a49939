package games.my.mrgs.billing;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

/** The billing's own settings from the module params and the server's config. */
final class BillingParamsBuilder {

    private BillingParamsBuilder() {
    }

    /** The Samsung billing params, explicit or from the config; null when Samsung is off. */
    static MRGSExternalSDKParams.SamsungBillingParams build(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
            Map<String, JSONObject> settings) {
        return BillingUtils.findSamsungParams(params, settings);
    }
}
