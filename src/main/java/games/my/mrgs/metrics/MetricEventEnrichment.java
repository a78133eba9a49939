/*
 * Copies a metric event with the device id, the current user id and the session id added, and
 * hands the copy to the callback only from inside the device-id lookup's callback, so nothing is
 * delivered until that lookup answers.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Adds the device, user and session to a metric event before it is queued.
 */
final class MetricEventEnrichment {
    private MetricEventEnrichment() {
    }

    static void enrich(@NonNull MetricEvent event, @NonNull Consumer<MetricEvent> callback) {
        // The user and session ids are read when the device id arrives, not when enrich is called.
        MRGSDevice.getInstance().getOpenUDID(udid -> callback.accept(event.newBuilder()
                .putOpt("deviceId", udid)
                .putOpt("userId", MRGSUsers.getInstance().getCurrentUserId())
                .putOpt("sessionId", MRGSApplicationImpl.getInstance().getSessionId())
                .build()));
    }
}
