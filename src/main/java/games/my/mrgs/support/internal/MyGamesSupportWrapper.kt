/*
 * Stands in as the public support object and forwards each call to base once setBase has run.
 * Until then, each call through base() logs an error and the safe call skips the work. A callback
 * passed in is then never invoked, and getCustomUserId returns null. A later setBase replaces the
 * target.
 */
package games.my.mrgs.support.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.support.MRGSMyGamesSupport
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener
import games.my.mrgs.support.MRGSMyGamesSupportTicket
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * The instance that MRGSMyGamesSupport.getInstance() hands out: forwards every call to base, which
 * the support module sets when the SDK starts. Before that, calls only log that the module was
 * not initialized.
 */
internal class MyGamesSupportWrapper : MRGSMyGamesSupport() {

    /**
     * Null until setBase runs, and read on every call through base().
     */
    private var base: MRGSMyGamesSupport? = null

    fun setBase(base: MRGSMyGamesSupport) {
        this.base = base
    }

    /**
     * The error is logged on each call made while base is missing, so a burst of early calls logs
     * once per call.
     */
    private fun base(): MRGSMyGamesSupport? {
        if (base == null) {
            MRGSLog.error("MRGSMyGamesSupport wasn't initialized.")
        }
        return base
    }

    override fun show(activity: Activity) {
        base()?.show(activity)
    }

    override fun show(activity: Activity, config: MRGSMyGamesSupportWidgetConfig?) {
        base()?.show(activity, config)
    }

    override fun show(activity: Activity, callback: Consumer<MRGSError?>) {
        base()?.show(activity, callback)
    }

    override fun show(activity: Activity, config: MRGSMyGamesSupportWidgetConfig?, callback: Consumer<MRGSError?>?) {
        base()?.show(activity, config, callback)
    }

    override fun setCustomUserId(userId: String?) {
        base()?.setCustomUserId(userId)
    }

    /**
     * Returns null when base is missing, with the error logged by base().
     */
    override fun getCustomUserId(): String? = base()?.customUserId

    override fun setSupportNotificationListener(listener: MRGSMyGamesSupportNotificationListener?) {
        base()?.setSupportNotificationListener(listener)
    }

    /**
     * Without base, the callback receives neither a count nor an error.
     */
    override fun checkTickets(callback: BiConsumer<Int?, MRGSError?>) {
        base()?.checkTickets(callback)
    }

    /**
     * Without base, the callback receives neither a ticket nor an error.
     */
    override fun requestAccountDeletion(callback: BiConsumer<MRGSMyGamesSupportTicket?, MRGSError?>) {
        base()?.requestAccountDeletion(callback)
    }

    override fun cancelAccountDeletionRequest(ticketId: Long, callback: Consumer<MRGSError?>) {
        base()?.cancelAccountDeletionRequest(ticketId, callback)
    }

    /** A click on a support notification (its data has the page's "url"), from the notifications. */
    fun clickOnNotification(data: MRGSMap) {
        (base() as? MyGamesSupport)?.clickOnNotification(data)
    }
}
