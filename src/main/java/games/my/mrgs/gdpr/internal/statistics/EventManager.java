/*
 * Records an agreement being opened or accepted for an app, and resends the stored events that
 * have not been delivered yet.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;

/**
 * Sends the agreement's statistics.
 */
public interface EventManager {
    void sendOpenAgreementEvent(@NonNull String appId);

    void sendAcceptAgreementEvent(@NonNull String appId, boolean isDialog, @NonNull String country, boolean isNeedSendEmail);

    void resendUnsentEvents();
}
