/*
 * Checks a recommendation event, turns it into a request body and queues it through
 * MRGSTransferManager.addToSendingBuffer.
 */
package games.my.mrgs.recsys.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Sends each event to the SDK's server (action "recsys_event"), with the current user.
 */
public final class RecSysImpl extends MRGSRecommendations {
    public static final String ACTION = "recsys_event";

    @Override
    public void trackEvent(MRGSRecSysEvent event) {
        if (event == null || MRGSStringUtils.isEmpty(event.getName())) {
            MRGSLog.error(TAG + " trackEvent, failed: event or its name is empty");
            return;
        }
        // Params go as one JSON string under "params", not as nested fields; the name goes under
        // "event".
        MRGSMap post = new MRGSMap("event", event.getName())
                .addObject("params", MRGSJson.stringWithMap(event.getParams()));
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        // When there is no current user id, the request simply has no userId field.
        if (userId != null) {
            post.put("userId", userId);
        }
        MRGSLog.vp(TAG + " trackEvent: " + event);
        // The buffered item pairs the query part, which holds only the action, with the body under
        // "POST".
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", ACTION)).addObject("POST", post));
    }
}
