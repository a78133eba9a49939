/*
 * The private constructor behind createRequest fills the post fields campaignId and userAgent and
 * sets "persistent" in the request's sending parameters.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The click event of a showcase campaign (action "iuas_click_campaign"); kept until sent.
 */
public final class AdvertisingClickAction extends MRGSRequest {

    private AdvertisingClickAction(String campaignId, String userAgent) {
        super("iuas_click_campaign");
        post.put("campaignId", campaignId);
        post.put("userAgent", userAgent);
        sendingParams.put("persistent", true);
    }

    public static AdvertisingClickAction createRequest(String campaignId, String userAgent) {
        return new AdvertisingClickAction(campaignId, userAgent);
    }
}
