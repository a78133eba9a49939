/*
 * Builds the statistics event for the agreement being opened. builder() returns a Builder whose
 * setters add the app id, the agreement version and a hash to an Event.Builder made with ACTION,
 * and build() returns the finished event.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

/**
 * "The agreement was opened" (action "mrgsgdpr_open").
 */
public final class OpenAgreementEvent {
    public static final String ACTION = "mrgsgdpr_open";

    private OpenAgreementEvent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Each Builder owns its own Event.Builder, so fields set for one event never reach
         * another.
         */
        private final Event.Builder event = new Event.Builder(ACTION);

        public Builder withAppId(String appId) {
            event.put("appId", appId);
            return this;
        }

        public Builder withAgreementVersion(int version) {
            event.put("version", version);
            return this;
        }

        public Builder withHash(String hash) {
            event.put("hash", hash);
            return this;
        }

        public Event build() {
            return event.build();
        }
    }
}
