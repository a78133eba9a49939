/*
 * Reports events for one campaign, fixed at construction. Clicks and slider impressions are queued
 * on the shared sending buffer with the device user agent. Load failures are logged and counted as
 * a metric.
 */
package games.my.mrgs.showcase.internal.metrics;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.requests.AdvertisingClickAction;
import games.my.mrgs.showcase.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.utils.optional.Optional;

public class AdsEvents {

    private final Campaign campaign;

    public AdsEvents(Campaign campaign) {
        this.campaign = campaign;
    }

    public void sendAdvertisingClicked(Context context) {
        MRGSLog.vp("AdsEvents advertisingClicked id: " + campaign.getId());
        String campaignId = campaign.getId();
        // A missing user agent is sent as an empty string, and the request is still queued.
        String userAgent = DeviceUtils.getUserAgent(context).orElse("");
        MRGSTransferManager.addToSendingBuffer(AdvertisingClickAction.createRequest(campaignId, userAgent));
    }

    public void sendCampaignFailed(String failReason) {
        MRGSLog.error("AdsEvents campaign not loaded: " + campaign.getId() + " " + failReason);
        // The campaign id is passed where AdsMetrics parses a page id as an int, so a non-numeric
        // id throws NumberFormatException.
        AdsMetrics.contentLoadingError(campaign.getId());
    }

    public void sendShowCampaignInSliderEvent(Context context, String pageId) {
        MRGSLog.d("AdsEvents sendCampaignShowAction " + pageId);
        // The campaign is saved to history before its impression request is queued.
        HistoryManager.getInstance().saveCampaign(campaign);
        String campaignId = campaign.getId();
        String userAgent = DeviceUtils.getUserAgent(context).orElse("");
        MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.newRequest(campaignId, Optional.of(pageId), userAgent));
    }

}
