/*
 * Keeps an ordered list of MRGSAdvertImpl instances and routes server replies for the two campaign
 * check requests to one of them. init stores the module as the static singleton, flags advertising
 * in the integration check, calls the advertising factory and registers for both request names.
 * uploadFinished keeps only replies to requests marked as cross promo, parses the JSON and passes
 * the response map to the chosen advert. Malformed replies go to uploadFailed, which logs the
 * error and tells the chosen advert that loading failed. The advert is picked by the advertisingid
 * sending parameter and defaults to the first in the list.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Set only by init, so isInitialized and getInstance report no module until init has run.
     */
    private static MRGSAdvertisingModule self;

    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * Appends the advert and returns its index, the value uploadFinished and uploadFailed look up
     * through the advertisingid sending parameter; no code here removes entries, so returned
     * indices keep pointing at the same advert.
     */
    int addAdvertising(MRGSAdvertImpl mrgsAdvertising){
        _mrgsAdverts.add(mrgsAdvertising);
        return _mrgsAdverts.size() - 1;
    }

    MRGSAdvertImpl getAdvertising(int i){
        return _mrgsAdverts.get(i);
    }

    int getAdvertisingCount(){
        return _mrgsAdverts.size();
    }

    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams) {
        self = this;
        MRGSIntegrationCheck.getInstance().advertisingEnabled();

        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public String getBuild() {
        return MRGSAdvertisingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSAdvertisingModule";
    }

    @Override
    public String getVersion() {
        return MRGSAdvertisingVersion.FRAMEWORK_VERSION;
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

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void uploadFinished(String loadData, MRGSMap sendingParams) {
        // The showcase module registers the same request names, so replies without a cross_promo
        // marker are left to it.
        if (!isCrossPromoRequest(sendingParams)) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(loadData);

        if (map == null){
            uploadFailed(null, "invalid loadData: " + (loadData == null ? "null" : loadData), sendingParams);
        }else if (!map.containsKey("response")) {
            uploadFailed(map, "response is null", sendingParams);
        }else if (_mrgsAdverts.size() > 0) {
            // Example: with two adverts, advertisingid 1 selects the second, while a missing or
            // non-Integer id, or 5, keeps the first.
            MRGSAdvertImpl mrgsAdvertising = _mrgsAdverts.get(0);
            Object obj = sendingParams.getFromPath("SENDING_PARAMS", "advertisingid");
            if (obj instanceof Integer && ((int)obj) < _mrgsAdverts.size()){
                mrgsAdvertising = _mrgsAdverts.get((int)obj);
            }

            // A roller reply is reported as a failure instead of being processed, and a response
            // that is not a map is dropped without any report.
            boolean isRoller = map.containsKey("response_type") && "roller".equals(map.get("response_type"));

            if (isRoller) {
                uploadFailed(map, "roller not supported anymore", sendingParams);
            }else if (map.get("response") instanceof MRGSMap){
                mrgsAdvertising.processContentCheck((MRGSMap)map.get("response"));
            }
        }

    }

    @Override
    public void uploadFailed(MRGSMap result, String error, MRGSMap sendingParams) {
        if (!isCrossPromoRequest(sendingParams)) {
            return;
        }

        MRGSLog.error("MRGSAdvertisingModule: " + error);
        // With no adverts registered the error is only logged.
        if (_mrgsAdverts.size() > 0){
            MRGSAdvertImpl mrgsAdvertising = _mrgsAdverts.get(0);
            Object obj = sendingParams.getFromPath("SENDING_PARAMS", "advertisingid");
            if (obj instanceof Integer && ((int)obj) < _mrgsAdverts.size()){
                mrgsAdvertising = _mrgsAdverts.get((int)obj);
            }
            if (mrgsAdvertising != null) {
                mrgsAdvertising.onLoadingError();
            }
        }
    }

    private boolean isCrossPromoRequest(@Nullable MRGSMap sendingParams) {
        return (sendingParams != null
                && sendingParams.getFromPath("SENDING_PARAMS", "cross_promo") != null);
    }
}
