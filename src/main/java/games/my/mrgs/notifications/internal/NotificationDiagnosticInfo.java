package games.my.mrgs.notifications.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The notifications module's part of the integration check: whether a push token went to the
 * server.
 */
public class NotificationDiagnosticInfo extends DiagnosticInfo {
    private volatile boolean pushTokenSent;

    private NotificationDiagnosticInfo() {
    }

    void sendPushTokenToServer() {
        pushTokenSent = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSNotifications: push token sent to server: " + pushTokenSent;
    }
}
