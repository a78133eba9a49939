package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.optional.Optional;

/**
 * The show event of a showcase campaign (action "iuas_complete_campaign"), with the slider it was
 * shown in; kept until sent.
 */
public final class AdvertisingCompleteRequest extends MRGSRequest {

    private AdvertisingCompleteRequest(String campaignId, Optional<String> pageId, String userAgent) {
        super("iuas_complete_campaign");
        post.put("campaignId", campaignId);
        if (pageId.isPresent()) {
            post.put("pageId", pageId.get());
        }
        post.put("userAgent", userAgent);
        sendingParams.put("persistent", true);
    }

    public static AdvertisingCompleteRequest newRequest(String campaignId, Optional<String> pageId, String userAgent) {
        return new AdvertisingCompleteRequest(campaignId, pageId, userAgent);
    }
}
