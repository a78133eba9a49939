/*
 * Differs from the regular slider request in posting the slider's int id under "campaignId"
 * instead of a user agent. It sends the same history string and "showcase" flag, and is built only
 * through newRequest.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

/**
 * Asks the server for one slider by its id, for testing (action "iuas_test_campaign").
 */
public final class RollerAdsTestRequest extends MRGSRequest {

    private RollerAdsTestRequest(int rollerAdsId, WatchHistory history) {
        super("iuas_test_campaign");
        post.put("campaignId", rollerAdsId);
        post.put("history", history.toString());
        sendingParams.put("showcase", true);
    }

    public static RollerAdsTestRequest newRequest(int rollerAdsId, WatchHistory history) {
        return new RollerAdsTestRequest(rollerAdsId, history);
    }
}
