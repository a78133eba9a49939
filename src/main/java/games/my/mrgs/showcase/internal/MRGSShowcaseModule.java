/*
 * Connects the showcase to the service lifecycle. init fetches the singleton implementation and
 * subscribes to transfer results for the two campaign request actions. The first onAppStart starts
 * a non-forced load. Upload results are filtered to showcase requests, parsed and forwarded to
 * MRGSShowcaseImpl, and config updates are passed straight through.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;

import java.util.Map;

import org.json.JSONObject;

final class MRGSShowcaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate,
        MRGSRemoteConfig.OnUpdateConfigListener {

    private MRGSShowcaseImpl showcase;

    /**
     * Makes sure only the first onAppStart after init triggers a load.
     */
    private boolean onAppStartCalled = false;

    /**
     * For example, params of {"SENDING_PARAMS": {"showcase": {...}}} match, while null params or a
     * missing key do not.
     */
    private boolean isShowcaseRequest(MRGSMap requestParams) {
        // Showcase request contains "SENDING_PARAMS" key in params
        // with "showcase" key in subobject
        return requestParams != null
                && requestParams.getFromPath("SENDING_PARAMS", "showcase") != null;
    }

    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @Override
    public String getName() {
        return MRGSModules.SHOWCASE.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.37.0:11437".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params,
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
            Map<String, JSONObject> modulesConfig) {

        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);

        // The cast expects getInstance to return MRGSShowcaseImpl; any other type throws
        // ClassCastException.
        this.showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();

        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        // Both the normal and the test campaign actions are routed here, and their results still
        // pass through isShowcaseRequest.
        serviceImpl.registerTransferManagerDelegate("iuas_check_campaign", this);
        serviceImpl.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        // If init has not set showcase, nothing happens and the flag stays false, so a later start
        // can still load.
        if (showcase != null && !onAppStartCalled) {
            showcase.loadContent(false);
            onAppStartCalled = true;
        }
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        showcase.onConfigUpdated(config);
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap request) {
        // Uploads that are not showcase requests are ignored.
        if (!isShowcaseRequest(request)) return;
        if (showcase != null) {
            showcase.onRequestFailure(response, error, request);
        }
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        if (!isShowcaseRequest(request)) return;

        JSONObject jsonResponse;

        try {
            jsonResponse = new JSONObject(response);
        } catch (Exception e) {
            // An unparseable body goes through the same failure path as a network error, so the
            // load cycle ends and delegates get an error.
            uploadFailed(null, "failed to parse json, cause: " + e.getMessage(), request);
            return;
        }

        // The payload must sit under the "response" key as an object; otherwise the upload is
        // treated as failed.
        JSONObject content = jsonResponse.optJSONObject("response");
        if (content == null) {
            uploadFailed(null, "no 'response' in " + response, request);
            return;
        }

        if (showcase != null) {
            showcase.processContentCheck(content);
        }
    }
}
