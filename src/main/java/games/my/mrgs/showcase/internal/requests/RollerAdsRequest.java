/*
 * The constructor posts the user agent and the history as the JSON string from
 * WatchHistory.toString. It sets the "showcase" sending parameter, not "persistent". The request
 * can only be built through newRequest.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

/**
 * Asks the server for the showcase's slider (action "iuas_check_campaign"), with the show history.
 */
public final class RollerAdsRequest extends MRGSRequest {

    private RollerAdsRequest(String userAgent, WatchHistory history) {
        super("iuas_check_campaign");
        post.put("userAgent", userAgent);
        post.put("history", history.toString());
        sendingParams.put("showcase", true);
    }

    public static RollerAdsRequest newRequest(String userAgent, WatchHistory history) {
        return new RollerAdsRequest(userAgent, history);
    }
}
