/*
 * Advertising module plugged into the MRGS service lifecycle. init stores the instance in a static
 * field and prepares the price and tracking-link helpers. It also clears stored DSP ads and
 * registers the module for campaign transfer replies. Cross-promo replies are routed to one
 * registered MRGSAdvertImpl, chosen by the advertisingid index in the sending params. That advert
 * then processes the content check or a loading error. Ad load and open events keep
 * MRGSPriceKeeper in step by adding and removing prices keyed by impression URL.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements
        MRGSTransferManager.MRGSTransferManagerDelegate,
        MRGSAdvertisingProvider {

    /**
     * Stays null until init runs, so isInitialized returns false and getInstance returns null
     * before then.
     */
    private static MRGSAdvertisingModule self = null;

    /**
     * The list position is the id used by getAdvertising and by advertisingid in requests; every
     * access goes through a synchronized method of this instance.
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }


    synchronized void addAdvertising(MRGSAdvertImpl instance) {
        _mrgsAdverts.add(instance);
    }

    /**
     * An id outside 0 to count minus 1 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    synchronized MRGSAdvertImpl getAdvertising(int id) {
        return _mrgsAdverts.get(id);
    }

    synchronized int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public boolean init(
            MRGService mrgService,
            MRGServiceParams params,
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
            Map<String, JSONObject> moduleSettings) {
        // Assigned before the helpers and the factory run, so code reached from init already sees
        // isInitialized as true.
        self = this;

        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);

        MRGServiceImpl service = (MRGServiceImpl) mrgService;
        Context context = service.getContext();

        MRGSPriceKeeper.getInstance().prepare(context);
        AdTrackingLinkManager.getInstance().prepare(context);
        MRGSAdvertisingUtils.removeAllDspAds(context);

        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        // Both campaign request types share this handler. The online handler ignores its argument
        // and reruns the tracking-link executor with the context captured here.
        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);
        service.registerTransferManagerDelegate("online", new OnlineActionHandler(b -> {
            AdTrackingLinkManager.getInstance().runExecutor(context);
        }));

        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.getInstance().onStart(activity);
        }
    }

    @Override
    public void onAppStop(Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.getInstance().onStop(activity);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }


    @Override
    public void uploadFinished(String answer, MRGSMap requestData) {

        // Replies without a cross_promo entry under SENDING_PARAMS are ignored, so only
        // cross-promo traffic reaches the adverts.
        if (!isCrossPromoRequest(requestData)) {
            return;
        }

        MRGSMap parsedData = MRGSJson.mapWithString(answer);

        if (parsedData == null) {
            // A parse failure goes through uploadFailed, so the selected advert still receives
            // onLoadingError.
            uploadFailed(null, "invalid loadData: " + (answer == null ? "null" : answer), requestData);
            return;
        }

        if (!parsedData.containsKey("response")) {
            uploadFailed(parsedData, "response is null", requestData);
            return;
        }

        MRGSAdvertImpl impl = selectAdvert(requestData);
        if (impl != null) {

            // A roller reply is turned into a failure; a reply whose response is not a map is
            // dropped with no callback to the advert.
            if (parsedData.containsKey("response_type") && "roller".equals(parsedData.get("response_type"))) {
                uploadFailed(parsedData, "roller not supported anymore", requestData);
            } else if (parsedData.get("response") instanceof MRGSMap) {
                impl.processContentCheck((MRGSMap) parsedData.get("response"));
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap sendingParams) {
        if (!isCrossPromoRequest(sendingParams)) {
            return;
        }

        MRGSLog.d("MRGSAdvertisingModule: " + error);

        MRGSAdvertImpl impl = selectAdvert(sendingParams);
        if (impl != null) {
            impl.onLoadingError();
        }

    }

    private boolean isCrossPromoRequest(MRGSMap requestData) {
        return requestData != null
                && requestData.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }

    /**
     * Falls back to the first advert when advertisingid is missing, is not an Integer, or is not
     * below the count. Example: with 3 adverts, id 2 selects index 2, while id 5 or a Long value
     * selects index 0.
     */
    private synchronized MRGSAdvertImpl selectAdvert(MRGSMap requestData) {
        if (_mrgsAdverts.size() == 0) {
            return null;
        }
        MRGSAdvertImpl impl = _mrgsAdverts.get(0);
        Object adIdObj = requestData.getFromPath("SENDING_PARAMS", "advertisingid");
        if (adIdObj instanceof Integer && ((Integer) adIdObj) < _mrgsAdverts.size()) {
            impl = _mrgsAdverts.get((Integer) adIdObj);
        }
        return impl;
    }


    @Override
    public void onAdLoaded(double price, String currency, String impressionUrl) {
        // Each price is stored under its impression URL, so onAdOpen can remove the same entry
        // later.
        MRGSPriceKeeper.getInstance().addPrice(price, currency, impressionUrl);
    }

    @Override
    public void onAdOpen(String impressionUrl) {
        MRGSPriceKeeper.getInstance().removePrice(impressionUrl);
    }
}
