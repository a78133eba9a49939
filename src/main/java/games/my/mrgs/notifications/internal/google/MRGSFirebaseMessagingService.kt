/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to NotificationHandler with this
 * service as context: each new registration token, tagged "google" and paired with the diagnostic
 * class to update, and each received message's data map.
 */
package games.my.mrgs.notifications.internal.google

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import games.my.mrgs.notifications.internal.NotificationDiagnosticInfo
import games.my.mrgs.notifications.internal.NotificationHandler
import games.my.mrgs.notifications.internal.PushTokenInfo

/**
 * Firebase Cloud Messaging's service for the app: new tokens and data messages.
 */
class MRGSFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        NotificationHandler.onNewToken(this, PushTokenInfo("google", token), NotificationDiagnosticInfo::class.java)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NotificationHandler.onRemoteMessageReceived(this, message.data)
    }
}
