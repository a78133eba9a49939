/*
 * Builds the accepted-agreement event by naming each field it sends; every with-method puts one
 * key into the underlying Event.Builder. builder() starts an event with a new random id.
 * builder(event) copies a stored event's fields and keeps its id, so fields can be added later and
 * the copy still matches the stored event.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

/**
 * "The agreement was accepted" (action "mrgsgdpr"); the device id is added before it is sent.
 */
public final class AcceptedAgreementEvent {
    public static final String ACTION = "mrgsgdpr";

    /**
     * Only the static builder methods are offered; the class cannot be instantiated.
     */
    private AcceptedAgreementEvent() {
    }

    public static Builder builder() {
        return new Builder(new Event.Builder(ACTION));
    }

    /** A copy of a stored event, to add to. */
    public static Builder builder(@NonNull Event event) {
        // The copy keeps the stored event's id, so the event sent carries the same id as the
        // stored one.
        return new Builder(new Event.Builder(event));
    }

    public static final class Builder {
        private final Event.Builder event;

        Builder(Event.Builder event) {
            this.event = event;
        }

        /**
         * Setting a key again replaces its value, and passing null removes the key, as
         * JSONObject.put does.
         */
        public Builder withAppId(String v) {
            event.put("appId", v);
            return this;
        }

        public Builder withAppName(String v) {
            event.put("appName", v);
            return this;
        }

        public Builder withAppVersion(String v) {
            event.put("appVersion", v);
            return this;
        }

        public Builder withAgreementVersion(int v) {
            event.put("version", v);
            return this;
        }

        public Builder withCountry(String v) {
            event.put("country", v);
            return this;
        }

        public Builder withDialog(int v) {
            event.put("dialog", v);
            return this;
        }

        public Builder withHash(String v) {
            event.put("hash", v);
            return this;
        }

        public Builder withLanguage(String v) {
            event.put("language", v);
            return this;
        }

        public Builder withSendEmail(int v) {
            event.put("sendEmail", v);
            return this;
        }

        public Builder withTime(int v) {
            event.put("time", v);
            return this;
        }

        public Builder withUserAgent(String v) {
            event.put("userAgent", v);
            return this;
        }

        public Builder withIdfa(String v) {
            event.put("idfa", v);
            return this;
        }

        public Builder withOpenUdid(String v) {
            event.put("openUDID", v);
            return this;
        }

        /**
         * Every build wraps the same fields object, so building twice yields events that share
         * their fields.
         */
        public Event build() {
            return event.build();
        }
    }
}
