/*
 * Links push token delivery to token registration on the server and displays incoming remote
 * messages. runService fetches the current token on a background thread, falls back to a stored
 * token, clears the store and registers the token. onNewToken registers a token at once only while
 * the service is initialized and the app is active; otherwise it saves the token for a later
 * runService. Both registration paths lock on the MRGSPushNotificationHandler class, so they never
 * run at the same time. onRemoteMessageReceived builds and shows a remote message and reports any
 * failure.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.notifications.MRGSPushNotificationHandler
import org.json.JSONObject

object NotificationHandler {
    private const val TAG = "[MRGSPushNotificationHandler] "

    @JvmStatic
    fun runService(clazz: Class<out NotificationDiagnosticInfo>) {
        ThreadUtils.invokeInBackground {
            try {
                MRGSLog.d(TAG + "#runService")
                MRGSPushMessaging.getInstance().getToken { pushToken ->
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        MRGSLog.d(TAG + "#runService, received push token from service: " + pushToken)
                        val tokenInfo = pushToken ?: NotificationTokenStore.getPushToken().also {
                            MRGSLog.d(TAG + "#runService, received push token from storage: " + it)
                        }
                        // The store is cleared before sending, so a stored token is used at most
                        // once. If sending then fails, the token is not saved again.
                        NotificationTokenStore.clearPushToken()
                        if (tokenInfo != null) {
                            try {
                                // Only the "google" provider's token goes to CoreDispatcher, but
                                // tokens from every provider are registered.
                                if ("google" == tokenInfo.provider) {
                                    CoreDispatcher.dispatchFirebasePushToken(tokenInfo.token)
                                }
                                sendRegistrationToServer(tokenInfo.token, clazz)
                            } catch (t: Throwable) {
                                MRGSLog.d(TAG + "#runService couldn't send push token to server, cause: " + t)
                            }
                        } else {
                            MRGSLog.d(TAG + "#runService failed, cause: couldn't retrieve push token")
                        }
                    }
                }
            } catch (t: Throwable) {
                MRGSLog.d("$TAG#runService, failed: cause: couldn't get token from service: $t")
            }
        }
    }

    fun onNewToken(
        context: Context,
        pushToken: PushTokenInfo,
        clazz: Class<out NotificationDiagnosticInfo>
    ) {
        MRGSLog.d(TAG + "#onNewToken: " + pushToken)
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }
        val instance = MRGService.getInstance()
        // If either condition is false, the token is only saved, and a later runService picks it
        // up from the store.
        if (instance.isInitialized && instance.isAppActive) {
            // An empty google token is not dispatched, but it is still passed to
            // sendRegistrationToServer below.
            if ("google" == pushToken.provider && pushToken.token.isNotEmpty()) {
                CoreDispatcher.dispatchFirebasePushToken(pushToken.token)
            }
            ThreadUtils.invokeInBackground {
                try {
                    synchronized(MRGSPushNotificationHandler::class.java) { sendRegistrationToServer(pushToken.token, clazz) }
                } catch (e: Exception) {
                    MRGSLog.error("$TAG couldn't send push token to server, cause: ", e)
                }
            }
        } else {
            MRGSLog.d("$TAG token has been stored: $pushToken")
            NotificationTokenStore.savePushToken(pushToken)
        }
    }

    /**
     * Builds a request with the GET part set to action=deviceToken and a POST part holding the
     * token, time zone, test-device flag and language. It then hands the request to
     * MRGSTransferManager's sending buffer.
     */
    private fun sendRegistrationToServer(
        token: String,
        clazz: Class<out NotificationDiagnosticInfo>
    ) {
        val diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(clazz)
        diagnosticInfo.sendPushTokenToServer()
        val task = MRGSMap()
        task["GET"] = MRGSMap("action", "deviceToken")
        val post = MRGSMap()
        post["deviceToken"] = token
        post["timeZone"] = MRGSDevice.getInstance().getTimeZone()
        post["testDevice"] = DeviceUtils.isTestDevice()
        post["language"] = MRGSDevice.getInstance().getLanguage()
        task["POST"] = post
        MRGSTransferManager.addToSendingBuffer(task)
        MRGSLog.d(TAG + " push token has been sent to MRGS server")
    }

    fun onRemoteMessageReceived(context: Context, data: Map<String, String>) {
        try {
            val notification = NotificationHelper.makeRemote(context, data)
            if (notification != null) {
                // The notification is marked pending before show(), so the pending record exists
                // even if show() throws.
                NotificationTracker.trackPending(context, notification.notificationId)
                notification.show()
            }
        } catch (e: Exception) {
            MRGSLog.error("$TAG" + "couldn't show remote notification, cause: ", e)
            // The report starts from the remote payload's own keys, and 3 marks it as remote,
            // compared with 2 for local.
            val errorData = JSONObject(data).apply {
                put("notificationType", 3)
                put("errorMessage", e.message)
                put("stackTrace", Log.getStackTraceString(e))
            }
            NotificationTracker.trackRemoteNotificationShowError(context, errorData)
        }
    }
}
