/*
 * Builds the request maps that report a finished campaign. Both entry points start from post,
 * which fills campaign_id, payload and skipped as 1 or 0. createRequest adds sub_id and user_agent
 * and wraps the map at once, while createVideoRequest returns a Builder that collects the video
 * fields before build wraps them. request puts the action under GET and the fields under POST, and
 * sets persistent under SENDING_PARAMS.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/**
 * The server's record of a campaign shown; a video's also tells how it was watched. Kept and sent
 * again until the server has it.
 */
public final class AdvertisingCompleteRequest {
    public static final String ACTION = "iuas_complete_campaign";

    private AdvertisingCompleteRequest() {
    }

    public static MRGSMap createRequest(String campaignId, String subId, boolean skipped, String payload, String userAgent) {
        // The shared fields come first, then sub_id and user_agent, which the video path sets only
        // through withUserAgent.
        MRGSMap post = post(campaignId, skipped, payload);
        post.put("sub_id", subId);
        post.put("user_agent", userAgent);
        return request(post);
    }

    public static Builder createVideoRequest(String campaignId, boolean skipped, String payload) {
        return new Builder(post(campaignId, skipped, payload));
    }

    private static MRGSMap post(String campaignId, boolean skipped, String payload) {
        MRGSMap post = new MRGSMap();
        post.put("campaign_id", campaignId);
        post.put("skipped", skipped ? 1 : 0);
        post.put("payload", payload);
        return post;
    }

    private static MRGSMap request(MRGSMap post) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("persistent", true));
        return request;
    }

    public static final class Builder {
        /**
         * Each setter writes one field into this map and returns the builder, so calls chain;
         * nothing is wrapped until build.
         */
        private final MRGSMap post;

        private Builder(MRGSMap post) {
            this.post = post;
        }

        public Builder setWatchedTill(long watchedTill) {
            post.put("watched_till", watchedTill);
            return this;
        }

        public Builder sentByTimer(boolean byTimer) {
            // The flag is written as 1 or 0, the same way post writes skipped.
            post.put("by_timer", byTimer ? 1 : 0);
            return this;
        }

        public Builder queueAddingDate(long millis) {
            post.put("queue_date", millis);
            return this;
        }

        public Builder startWatchTime(long millis) {
            post.put("start_watch", millis);
            return this;
        }

        public Builder numberOfPauses(int pauses) {
            post.put("pauses", pauses);
            return this;
        }

        public Builder withUserAgent(String userAgent) {
            post.put("user_agent", userAgent);
            return this;
        }

        public MRGSMap build() {
            return request(post);
        }
    }
}
