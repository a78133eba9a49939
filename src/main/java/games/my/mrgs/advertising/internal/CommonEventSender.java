package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The events of a static or playable campaign's show: the show and the click go to the server
 * (each once, see MRGSAdvertisingLifeCycle) and to the campaign's tracking links of "impression"
 * and "click" (each event's links once).
 */
public class CommonEventSender {
    protected final MRGSAdvertisingCampaign campaign;
    protected final MRGSAdvertisingLifeCycle lifeCycle;
    private final Set<String> trackedEvents = new HashSet<>();

    public CommonEventSender(MRGSAdvertisingCampaign campaign, String payload) {
        this.campaign = campaign;
        this.lifeCycle = new MRGSAdvertisingLifeCycle(campaign, Optional.ofNullable(payload));
    }

    public void onShow(Context context) {
        lifeCycle.sendShowCampaignEvent(context);
        track("impression");
    }

    public void onClick(Context context) {
        lifeCycle.sendAdvertisingClicked(context);
        track("click");
    }

    /** Queues the event's tracking links, the first time the event happens. */
    protected synchronized void track(String event) {
        if (!trackedEvents.add(event)) {
            return;
        }
        List<String> links = campaign.getTrackingLinks(event);
        if (!links.isEmpty()) {
            AdTrackingLinkManager.getInstance().addLinks(MRGService.getAppContext(), links);
        }
    }
}
