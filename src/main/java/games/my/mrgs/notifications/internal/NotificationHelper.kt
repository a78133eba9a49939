package games.my.mrgs.notifications.internal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import games.my.mrgs.MRGSLog
import games.my.mrgs.notifications.internal.utils.ResourcesUtils
import games.my.mrgs.notifications.internal.utils.Utils

/**
 * Builds the notifications to show: a local one from its alarm's intent, a remote one from a push
 * message's data ("id", "title", "message", "icon"; all of it kept for the click). A click opens the
 * app with the notification's click extras, which the module reads when the activity starts.
 */
object NotificationHelper {
    private const val TAG = "NotificationHelper"
    private const val CHANNEL_ID = "mrgs_notifications"
    private const val META_DATA_SMALL_ICON = "games.my.mrgs.notifications.small_notification_icon"

    const val EXTRA_CLICK_ID = "mrgs.notification.click.id"
    const val EXTRA_CLICK_TITLE = "mrgs.notification.click.title"
    const val EXTRA_CLICK_MESSAGE = "mrgs.notification.click.message"
    const val EXTRA_CLICK_LOCAL = "mrgs.notification.click.local"
    const val EXTRA_CLICK_DATA = "mrgs.notification.click.data"

    /** Null when the intent has no message or notifications are not allowed. */
    fun makeLocal(context: Context, intent: Intent): Notification? {
        val message = intent.getStringExtra("MRGSNotificationMessage") ?: return null
        return make(
            context, intent.getIntExtra("MRGSNotificationId", 0).toLong(),
            intent.getStringExtra("MRGSNotificationTitle"), message,
            intent.getStringExtra("mrgs.notification.icon_small"), true
        )
    }

    /** Null when the data has no message (not a notification) or notifications are not allowed. */
    fun makeRemote(context: Context, data: Map<String, String>): Notification? {
        val message = data["message"] ?: return null
        return make(context, data["id"]?.toLongOrNull() ?: 0L, data["title"], message, data["icon"], false, data)
    }

    private fun make(context: Context, id: Long, title: String?, message: String, icon: String?, local: Boolean, data: Map<String, String>? = null): Notification? {
        if (!Utils.isPostNotificationsGranted(context)) {
            MRGSLog.d("$TAG notifications are not allowed, $id is not shown")
            return null
        }
        return Notification(context, id, title, message, icon, local, data)
    }

    /** The push icon's resource name: the manifest's meta-data, else the app's icon. */
    fun defaultIcon(context: Context): String {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return appInfo.metaData?.getString(META_DATA_SMALL_ICON) ?: context.resources.getResourceEntryName(appInfo.icon)
    }

    class Notification internal constructor(
        private val context: Context,
        val notificationId: Long,
        private val title: String?,
        private val message: String,
        private val icon: String?,
        private val local: Boolean,
        private val data: Map<String, String>?
    ) {
        /** Throws when the icon is not found. */
        fun show() {
            val iconName = icon ?: defaultIcon(context)
            val iconId = ResourcesUtils.getDrawableOrMipmapId(context, iconName)
            check(iconId != ResourcesUtils.ID_NULL) { "no notification icon: $iconName" }
            val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(appName).build()
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setContentTitle(title ?: appName)
                .setContentText(message)
                .setAutoCancel(true)
            val click = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (click != null) {
                click.putExtra(EXTRA_CLICK_ID, notificationId)
                    .putExtra(EXTRA_CLICK_TITLE, title)
                    .putExtra(EXTRA_CLICK_MESSAGE, message)
                    .putExtra(EXTRA_CLICK_LOCAL, local)
                data?.let { click.putExtra(EXTRA_CLICK_DATA, HashMap(it)) }
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        context, notificationId.toInt(), click,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            manager.notify(notificationId.toInt(), builder.build())
            MRGSLog.d("$TAG shown: $notificationId")
        }
    }
}
