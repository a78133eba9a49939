/*
 * Shows a scheduled local notification when its broadcast arrives. It first makes sure an app
 * context is recorded and the notifications module is initialized, and drops the broadcast with a
 * logged error if the module still is not ready. It then builds the notification from the intent's
 * extras with NotificationHelper and shows it. If building or showing throws, it copies those
 * extras into a JSON report with the error message and stack trace, and passes the report to
 * NotificationTracker.
 */
package games.my.mrgs.notifications.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import org.json.JSONObject

class MRGSLocalNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MRGSLog.d("MRGSLocalNotificationReceiver#onReceive")
        // The broadcast's context is stored only when no app context is recorded yet, so later
        // calls have one to use.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }
        // If the module is already initialized, this check passes at once. Otherwise initialize()
        // is tried, and both its result and the flag must then be true; if either is false, the
        // broadcast ends here with only a log entry.
        if (!NotificationCenterImpl.isInitialized && (!NotificationCenterImpl.initialize() || !NotificationCenterImpl.isInitialized)) {
            MRGSLog.error(
                "MRGSLocalNotificationReceiver a local push was received, but MRGSNotifications module is not ready."
            )
            return
        }
        try {
            // A null from makeLocal means nothing is shown and no error is reported.
            NotificationHelper.makeLocal(context, intent)?.show()
        } catch (e: Exception) {
            MRGSLog.error("MRGSLocalNotificationReceiver couldn't show local push notification, cause: ", e)
            val errorData = JSONObject().apply {
                // The value 2 marks a local notification in the report; the remote path in
                // NotificationHandler uses 3.
                put("notificationType", 2)
                // A missing id extra is written as -1.
                put("id", intent.getIntExtra("MRGSNotificationId", -1))
                // putOpt skips null values, so absent string extras are left out of the report.
                putOpt("title", intent.getStringExtra("MRGSNotificationTitle"))
                putOpt("message", intent.getStringExtra("MRGSNotificationMessage"))
                putOpt("channelId", intent.getStringExtra("MRGSLargeNotificationChannelId"))
                putOpt("channelName", intent.getStringExtra("MRGSLargeNotificationChannelName"))
                putOpt(
                    "channelGroupId",
                    intent.getStringExtra("MRGSLargeNotificationChannelGroupId")
                )
                putOpt(
                    "channelGroupName",
                    intent.getStringExtra("MRGSLargeNotificationChannelGroupName")
                )
                // Int extras are never null, so the visibility (default -1000) and the badge
                // (default 0) are always written.
                putOpt(
                    "visibility",
                    intent.getIntExtra("MRGSLargeNotificationChannelVisibility", -1000)
                )
                putOpt("badge", intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
                putOpt("smallIcon", intent.getStringExtra("mrgs.notification.icon_small"))
                putOpt("largeIcon", intent.getStringExtra("mrgs.notification.icon_large"))
                putOpt("sound", intent.getStringExtra("MRGSNotificationSound"))
                putOpt("groupTitle", intent.getStringExtra("MRGSNotificationGroupTitle"))
                putOpt("groupMessage", intent.getStringExtra("MRGSNotificationGroupMessage"))
                putOpt("customViewId", intent.getStringExtra("mrgs.notification.custom.view_id"))
                putOpt("customImage", intent.getStringExtra("mrgs.notification.custom.image"))
                putOpt("customText", intent.getStringExtra("mrgs.notification.custom.text"))
                putOpt(
                    "customTextStrings",
                    intent.getStringExtra("mrgs.notification.custom.text_strings")
                )
                putOpt(
                    "customGroupCounterId",
                    intent.getStringExtra("mrgs.notification.custom.group_counter_id")
                )
                putOpt(
                    "developerPayload",
                    intent.getStringExtra("MRGSNotificationDeveloperPayload")
                )
                // org.json removes the key when the value is null, so a null exception message
                // leaves errorMessage out.
                put("errorMessage", e.message)
                put("stackTrace", Log.getStackTraceString(e))
            }
            NotificationTracker.trackLocalNotificationShowError(context, errorData)
        }
    }
}
