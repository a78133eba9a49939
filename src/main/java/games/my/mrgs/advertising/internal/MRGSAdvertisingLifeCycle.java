/*
 * Tracks one advertising campaign's display and reports its events: a click, a show (plain or
 * video) and a loading failure. Click and show reports are each queued at most once per instance
 * through MRGSTransferManager's sending buffer, guarded by two flags, and a first show also
 * records the campaign in AdvertHistoryManager. For video, onStartVideo and onPauseVideo gather
 * the start time and pause count that sendShowVideoCampaignEvent puts into its request, so they
 * must be called before it for those values to reach the report.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction;
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.optional.Optional;

public class MRGSAdvertisingLifeCycle {
    private final MRGSAdvertisingCampaign campaign;
    /**
     * Payload text sent with show events; an empty Optional is sent as an empty string.
     */
    private Optional<String> payload;
    /**
     * Both show methods share showEventAlreadySent, so whichever of the plain or video show is
     * called first is the only one ever queued.
     */
    private boolean showEventAlreadySent, clickEventAlreadySent;
    /**
     * -1 marks that playback has not started; set only once, by the first onStartVideo.
     */
    private long timeWhenUserStartedWatchingVideo = -1;
    private int numberOfTimesUserPausedVideo = 0;

    public MRGSAdvertisingLifeCycle(MRGSAdvertisingCampaign campaign, Optional<String> payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    public long getStartedWatchingVideo() {
        // Before any onStartVideo the current time is returned instead, so a video show sent
        // without a start reports a start time equal to the moment of sending.
        return timeWhenUserStartedWatchingVideo == -1 ? System.currentTimeMillis() : timeWhenUserStartedWatchingVideo;
    }

    public void onPauseVideo() {
        numberOfTimesUserPausedVideo++;
    }

    public void onStartVideo() {
        // Later starts, such as resuming after a pause, keep the first start time.
        if (timeWhenUserStartedWatchingVideo == -1) {
            timeWhenUserStartedWatchingVideo = System.currentTimeMillis();
        }
    }

    public void sendAdvertisingClicked(Context context) {
        if (!clickEventAlreadySent) {
            // Raised before queueing so every later call takes the logging branch below.
            clickEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked id: " + campaign.getId());
            // A missing user agent is sent as an empty string; the request is still queued.
            String userAgent = MRGSAdvertisingUtils.getUserAgent(context).orElse("");
            MRGSTransferManager.addToSendingBuffer(
                    AdvertisingClickAction.createRequest(campaign.getId(), campaign.getSubId(), userAgent)
            );
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked already sent id: " + campaign.getId());
        }
    }

    public void sendCampaignFailed(String cause) {
        // Failures are not de-duplicated: each call logs and reports a loading error metric.
        MRGSLog.error("MRGSAdvertising campaign not loaded: " + campaign.getId() + " " + cause);
        AdvertisingMetrics.contentLoadingError(campaign.getId());
    }

    public void sendShowCampaignEvent(Context context) {
        if (!showEventAlreadySent) {
            showEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getId());
            String userAgent = MRGSAdvertisingUtils.getUserAgent(context).orElse("");
            MRGSTransferManager.addToSendingBuffer(
                    AdvertisingCompleteRequest.createRequest(campaign.getId(), campaign.getSubId(), false,
                            payload.orElse(""), userAgent)
            );
            // History is saved only with the first show, alongside the queued request.
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getId());
        }
    }

    public void sendShowVideoCampaignEvent(Context context, long currentVideoTime, boolean fromTimer) {
        if (!showEventAlreadySent) {
            showEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getId());
            MRGSLog.vp("MRGSAdvertisingLifeCycle currentVideoTime: " + currentVideoTime);
            MRGSLog.vp("MRGSAdvertisingLifeCycle fromTimer: " + fromTimer);
            String userAgent = MRGSAdvertisingUtils.getUserAgent(context).orElse("");
            // Unlike the plain show, no sub id is passed; the request carries playback position,
            // whether a timer triggered it, the queueing time, the start time from
            // getStartedWatchingVideo and the pauses counted so far.
            MRGSTransferManager.addToSendingBuffer(
                    AdvertisingCompleteRequest
                            .createVideoRequest(campaign.getId(), false, payload.orElse(""))
                            .setWatchedTill(currentVideoTime)
                            .sentByTimer(fromTimer)
                            .queueAddingDate(System.currentTimeMillis())
                            .startWatchTime(getStartedWatchingVideo())
                            .numberOfPauses(numberOfTimesUserPausedVideo)
                            .withUserAgent(userAgent)
                            .build()
            );
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getId());
        }
    }
}
