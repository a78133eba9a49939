/*
 * One process-wide object holds the center's state for the module, the public API and click
 * handling. The module calls initialize only while isInitialized is false, then sendStoredEvents.
 * addLocalPush turns each notification into an alarm keyed by its id. On activity start,
 * onNotificationClick reads the extras that a shown notification put on the launch intent, picks
 * the delegate by one flag and forwards data with a "url" key to the support.
 */
package games.my.mrgs.notifications.internal

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.notifications.MRGSNotificationCenter
import games.my.mrgs.notifications.MRGSPushNotification
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegate
import games.my.mrgs.support.MRGSMyGamesSupport
import games.my.mrgs.support.internal.MyGamesSupportWrapper
import java.util.Date

/**
 * The notification center: ready once it has its push icon and its push service's client.
 * Schedules local notifications with the alarm manager (their alarm fires
 * MRGSLocalNotificationReceiver), hands clicks to the delegates (and a support message's, whose
 * data has the page's "url", to the support), and sends the events stored
 * while the app id was unknown.
 */
object NotificationCenterImpl : MRGSNotificationCenter() {
    private const val TAG = "NotificationCenterImpl"

    /**
     * Set only at the end of a successful initialize, so it doubles as the ready flag and stays
     * null when any earlier step throws.
     */
    @Volatile
    private var pushIcon: String? = null

    /**
     * Volatile because the delegates may be set and read on different threads; null means that
     * kind of click reaches nobody.
     */
    @Volatile
    private var localDelegate: MRGSPushNotificationDelegate? = null

    @Volatile
    private var remoteDelegate: MRGSPushNotificationDelegate? = null

    val isInitialized: Boolean
        get() = pushIcon != null

    /** Needs the app's context; the push service is the platform's ("billing"). */
    @Synchronized
    fun initialize(): Boolean {
        // Without the app's context nothing is set up and the center stays not ready, so a later
        // call can try again.
        val context = MRGService.getAppContext() ?: return false
        return try {
            val billing = MRGServiceImpl.getInstance().params?.platform?.billingName
            MRGSPushMessaging.init(Bundle().apply { if (billing != null) putString("billing", billing) })
            MRGSPushMessaging.getInstance().initialize(context)
            pushIcon = NotificationHelper.defaultIcon(context)
            true
        } catch (t: Throwable) {
            MRGSLog.error("$TAG initialize failed", t)
            false
        }
    }

    override fun addLocalPush(notification: MRGSPushNotification) {
        val context = MRGService.getAppContext()
        // A date in the past but within the week is still scheduled; the alarm manager fires such
        // an alarm at once.
        if (NotificationUtils.isNotificationExpired(notification, System.currentTimeMillis())) {
            MRGSLog.error("$TAG local notification ${notification.id} is more than a week overdue, dropped")
            return
        }
        // The id is the request code, so with FLAG_UPDATE_CURRENT a later notification with the
        // same id and an equal intent reuses this PendingIntent, and set replaces its alarm.
        val alarm = PendingIntent.getBroadcast(
            context, notification.id, NotificationUtils.newLocalNotificationIntent(context, notification),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, notification.date.time, alarm)
        MRGSLog.d("$TAG local notification ${notification.id} scheduled for ${notification.date}")
    }

    override fun setLocalDelegate(delegate: MRGSPushNotificationDelegate?) {
        localDelegate = delegate
    }

    override fun setRemoteDelegate(delegate: MRGSPushNotificationDelegate?) {
        remoteDelegate = delegate
    }

    /** The app was opened by a click on a notification: tracks it and tells the delegate, once. */
    fun onNotificationClick(intent: Intent?) {
        if (intent == null || !intent.hasExtra(NotificationHelper.EXTRA_CLICK_ID)) {
            return
        }
        val id = intent.getLongExtra(NotificationHelper.EXTRA_CLICK_ID, 0)
        // Removing the id keeps the same activity intent, seen again on a later onStart, from
        // being tracked and delivered twice.
        intent.removeExtra(NotificationHelper.EXTRA_CLICK_ID)
        NotificationTracker.trackClick(id)
        // The intent carries no date, so the date is the click time; a missing message becomes "",
        // and the long id is narrowed, e.g. 4294967297 becomes 1.
        val notification = MRGSPushNotification(
            id.toInt(), intent.getStringExtra(NotificationHelper.EXTRA_CLICK_TITLE),
            intent.getStringExtra(NotificationHelper.EXTRA_CLICK_MESSAGE) ?: "", Date()
        )
        // Only notifications built as local set this flag true; a missing flag sends the click to
        // the remote delegate.
        val delegate = if (intent.getBooleanExtra(NotificationHelper.EXTRA_CLICK_LOCAL, false)) localDelegate else remoteDelegate
        delegate?.clickOnNotification(notification)
        (intent.getSerializableExtra(NotificationHelper.EXTRA_CLICK_DATA) as? Map<*, *>)?.takeIf { it.containsKey("url") }?.let {
            (MRGSMyGamesSupport.getInstance() as MyGamesSupportWrapper).clickOnNotification(MRGSMap(it))
        }
    }

    /** Sends the pending, click and show-error events that were stored while the app id was unknown. */
    fun sendStoredEvents(context: Context) {
        // Each stored item is removed before it is tracked, so a second call finds nothing to
        // resend.
        if (NotificationTracker.hasPendingNotification(context)) {
            val id = NotificationTracker.getPendingNotification(context)
            NotificationTracker.removePendingNotification(context)
            NotificationTracker.trackPending(context, id)
        }
        if (NotificationTracker.hasClickedNotification(context)) {
            val id = NotificationTracker.getClickedNotification(context)
            NotificationTracker.removeClickedNotificationAction(context)
            NotificationTracker.trackClick(id)
        }
        if (NotificationTracker.hasLocalNotificationShowError(context)) {
            val error = NotificationTracker.getLocalNotificationShowError(context)
            NotificationTracker.removeLocalNotificationShowError(context)
            NotificationTracker.trackLocalNotificationShowError(context, error)
        }
        if (NotificationTracker.hasRemoteNotificationShowError(context)) {
            val error = NotificationTracker.getRemoteNotificationShowError(context)
            NotificationTracker.removeRemoteNotificationShowError(context)
            NotificationTracker.trackRemoteNotificationShowError(context, error)
        }
    }
}
