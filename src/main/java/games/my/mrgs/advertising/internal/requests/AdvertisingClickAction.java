package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/** The server's record of a click on a campaign; kept and sent again until the server has it. */
public final class AdvertisingClickAction {
    public static final String ACTION = "iuas_click_campaign";

    private AdvertisingClickAction() {
    }

    public static MRGSMap createRequest(String campaignId, String subId, String userAgent) {
        MRGSMap post = new MRGSMap();
        post.put("campaign_id", campaignId);
        post.put("sub_id", subId);
        post.put("user_agent", userAgent);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("persistent", true));
        return request;
    }
}
