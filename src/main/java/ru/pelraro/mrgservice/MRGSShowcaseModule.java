/*
 * Connects the showcase component to the service. init flags the showcase in the integration
 * check, takes the MRGSShowcase singleton and registers for the two campaign request names the
 * advertising module also uses. The first onAppStart triggers a content load. Server replies
 * marked as showcase requests are parsed and passed to the showcase, and malformed replies and
 * transfer errors go to its failure handler.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;

class MRGSShowcaseModule extends MRGSAdapterModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSShowcaseImpl showcase;
    /**
     * Guards the content load so it runs only on the first onAppStart for this module instance.
     */
    private boolean onAppStartCalled = false;

    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams) {
        MRGSIntegrationCheck.getInstance().showcaseEnabled();
        // The cast relies on getInstance returning the implementation class, whose
        // processContentCheck and onRequestFailure are called below.
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);
        return true;
    }

    @Override
    public String getBuild() {
        return MRGSShowcaseVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSShowcaseModule";
    }

    @Override
    public String getVersion() {
        return MRGSShowcaseVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return String.format("%s:%s", getVersion(), getBuild());
    }

    @Override
    public void onAppStart(Activity activity) {
        if (showcase != null && !onAppStartCalled) {
            showcase.loadContent(false);
            onAppStartCalled = true;
        }
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap sendingParams) {
        if (!isShowcaseRequest(sendingParams)) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(loadData);

        // A missing showcase is routed to uploadFailed too, but that method returns early when
        // showcase is null, so such a reply is only dropped.
        if (map == null || !map.containsKey("response") || showcase == null) {
            uploadFailed(null, "Response is null", sendingParams);
        } else {
            Object content = map.get("response");
            // A response that is not a map is ignored without reporting a failure.
            if (content instanceof MRGSMap) {
                showcase.processContentCheck((MRGSMap) content);
            }
        }
    }


    @Override
    public void uploadFailed(MRGSMap result, String error, MRGSMap sendingParams) {
        if (!isShowcaseRequest(sendingParams) || showcase == null) {
            return;
        }
        showcase.onRequestFailure(result, error, sendingParams);
    }

    private boolean isShowcaseRequest(@Nullable MRGSMap sendingParams) {
        return (sendingParams != null
                && sendingParams.getFromPath("SENDING_PARAMS", "showcase") != null);
    }
}
