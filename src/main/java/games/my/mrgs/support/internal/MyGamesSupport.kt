/*
 * Adapts the MRGS support interface to the MGSupport library. The constructor seeds the library's
 * user id, registers widget and centrifuge credential providers, and builds library params from
 * service params, settings and the latest remote config before initializing. The user id sent to
 * the library is the custom id if it is non-empty, else the MRGS user id. Account deletion and
 * cancel calls share in-flight requests: callers queue callbacks, only the first sends to the API,
 * and the SupportApiResultListener overrides drain the queue onto the UI thread. Notification data
 * is held until a listener is set.
 */
package games.my.mrgs.support.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSMetrics
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.support.MRGSMyGamesSupport
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener
import games.my.mrgs.support.MRGSMyGamesSupportParams
import games.my.mrgs.support.MRGSMyGamesSupportTicket
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage
import games.my.mrgs.support.internal.api.MRGSSupportApi
import games.my.mrgs.support.internal.api.MRGSSupportApiImpl
import games.my.mrgs.support.internal.api.SupportApiResultListener
import games.my.mrgs.support.internal.common.CredentialsProvider
import games.my.mrgs.support.internal.providers.CentrifugeCredentialProvider
import games.my.mrgs.support.internal.providers.WidgetCredentialProvider
import games.my.mrgs.support.internal.utils.LocalizationUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import games.my.support.MGException
import games.my.support.MGSupport
import games.my.support.MGSupportErrors
import games.my.support.MGSupportLocalization
import games.my.support.MGSupportParams
import games.my.support.MGSupportWidgetConfig
import games.my.support.MGSupportWidgetPage

private const val TAG = "MRGSMyGamesSupport"

/** @suppress */
internal class MyGamesSupport(
    context: Context,
    projectId: String,
    host: MRGSHost,
    serviceParams: MRGServiceParams,
    settings: MRGSMyGamesSupportParams?
) : MRGSMyGamesSupport(), SupportApiResultListener {

    /**
     * Set through setCustomUserId. When non-empty it takes precedence over the MRGS user id in
     * currentUserId.
     */
    private var customUserId: String? = null
    private val api: MRGSSupportApi = MRGSSupportApiImpl(projectId, host)
    private var notificationListener: MRGSMyGamesSupportNotificationListener? = null
    private var notificationData: MRGSMap? = null

    /**
     * Callbacks waiting on one deletion request. A non-empty list means a request has already been
     * sent. It is guarded by its own monitor.
     */
    private val deleteProfileCallbacks = ArrayList<BiConsumer<MRGSMyGamesSupportTicket?, MRGSError?>>()
    /**
     * One callback queue per ticket. A drained queue is cleared, not removed, so getOrPut later
     * reuses the empty list and sends a new request.
     */
    private val cancelProfileDeletionCallbacks = HashMap<Long, MutableList<Consumer<MRGSError?>>>()

    private val widgetCredentialProvider: WidgetCredentialProvider

    /**
     * Example: a custom id of "" with MRGS user "42" gives "42". A custom id of "a" gives "a".
     */
    val currentUserId: String?
        get() {
            val userId = getCustomUserId()
            return if (!userId.isNullOrEmpty()) {
                userId
            } else {
                MRGSUsers.getInstance().currentUserId
            }
        }

    init {
        val credentialsProvider = CredentialsProvider.newProvider()
        val support = MGSupport.getInstance()
        var lastUserId = support.userId
        // Only seeds the library when it holds no user id, so an id it already has is kept.
        if (lastUserId == null) {
            MRGSUsers.getInstance().currentUserId?.takeIf { it.isNotEmpty() }?.let { support.setUserId(it) }
        }

        // Both providers read the user id lazily through lambdas, so later setUserId calls reach
        // them without registering again. A failed registration is only logged.
        widgetCredentialProvider = WidgetCredentialProvider(
            context,
            projectId,
            { support.userId },
            credentialsProvider
        )
        if (!support.registerProvider(widgetCredentialProvider)) {
            MRGSLog.warning("${TAG}#init couldn't register MGWidgetCredentialProvider")
        }
        if (!support.registerProvider(
                CentrifugeCredentialProvider(
                    projectId,
                    { support.userId },
                    credentialsProvider
                )
            )
        ) {
            MRGSLog.warning("${TAG}#init couldn't register MGCentrifugeCredentialProvider")
        }

        val remoteConfig = MRGSRemoteConfig.getInstance().latestConfig
        val mgParams = MGSupportParams()
        mgParams.isDebuggable = serviceParams.isDebuggable
        settings?.host?.takeIf { it.isNotEmpty() }?.let { mgParams.setHost(it) }
        // Without a remote config, the library's own centrifuge defaults stay in place.
        if (remoteConfig != null) {
            mgParams.isCentrifugeEnabled = remoteConfig.isSupportCentrifugeEnable
            mgParams.setCanResetConnectionAttemptsToCentrifuge(remoteConfig.canRestAttemptsOnSubscribe())
        }
        support
            .initialize(context, projectId, mgParams)
    }

    override fun setCustomUserId(customUserId: String?) {
        MRGSLog.function()
        this.customUserId = customUserId
        // Pushes the resolved id, not the argument, so passing null or "" falls back to the MRGS
        // user id.
        MGSupport.getInstance().setUserId(currentUserId)
    }

    override fun getCustomUserId(): String? {
        MRGSLog.function()
        return customUserId
    }

    /**
     * Re-syncs the library with the resolved id. While a non-empty custom id is set, that id still
     * wins.
     */
    fun onMrgsUserIdChanged() {
        MGSupport.getInstance().setUserId(currentUserId)
    }

    override fun show(activity: Activity) {
        show(activity, null, null)
    }

    override fun show(activity: Activity, config: MRGSMyGamesSupportWidgetConfig?) {
        show(activity, config, null)
    }

    override fun show(activity: Activity, callback: Consumer<MRGSError?>) {
        show(activity, null, callback)
    }

    override fun show(activity: Activity, config: MRGSMyGamesSupportWidgetConfig?, callback: Consumer<MRGSError?>?) {
        val theConfig = config ?: MRGSMyGamesSupportWidgetConfig.newInstance()
        showInternal(activity, theConfig, callback)
    }

    private fun showInternal(
        activity: Activity,
        config: MRGSMyGamesSupportWidgetConfig,
        callback: Consumer<MRGSError?>?
    ) {
        MRGSLog.d("${TAG}#shoe activity: $activity, config: $config, callback: $callback")
        // With no user, the widget is not opened, and a non-null callback gets ERROR_USER_NOT_SET
        // on the UI thread.
        if (currentUserId.isNullOrEmpty()) {
            callback?.let {
                ThreadUtils.runOnUiThread {
                    callback.accept(MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."))
                }
            }
            return
        }
        // Hands the same config to the widget credential provider before the widget is opened.
        widgetCredentialProvider.setWidgetConfig(config)

        val mgConfig = MGSupportWidgetConfig()
        mgConfig.setAuthCode(config.authCode)
        mgConfig.setFullscreen(config.isFullscreen)
        mgConfig.setPage(MGSupportWidgetPage.makeCustomPath(config.page.path))
        // With no localization in the config, null is passed to setLocalization.
        val localization = config.localization?.let { localization ->
            MGSupportLocalization().also {
                it.setWritePermissionRationaleDialogParams(
                    localization.writePermissionRationaleTitle,
                    localization.writePermissionRationaleMessage,
                    localization.writePermissionRationaleOkButton,
                    localization.writePermissionRationaleCancelButton
                )
                it.setWritePermissionSettingsDialogParams(
                    localization.writePermissionSettingsTitle,
                    localization.writePermissionSettingsMessage,
                    localization.writePermissionSettingsSettingsButton,
                    localization.writePermissionSettingsCancelButton
                )
            }
        }
        mgConfig.setLocalization(localization)
        // On completion, a WEB_VIEW_ERROR also records a metric. The dialog appears only if the
        // config asks for it. The callback gets the library error wrapped under the
        // "game.my.support" domain with its code and message, or null on success.
        MGSupport.getInstance().show(activity, mgConfig) { exception ->
            if (exception != null && exception.code == MGSupportErrors.WEB_VIEW_ERROR.code) {
                MRGSMetrics.addMetric(-18, 0, 0, 1)
            }
            if (exception != null && config.isShowErrorDialog) {
                showErrorDialog(activity, config, exception)
            }
            callback?.accept(exception?.let { MRGSError("game.my.support", it.code, it.message) })
        }
    }

    private fun showErrorDialog(
        activity: Activity,
        config: MRGSMyGamesSupportWidgetConfig,
        error: MGException
    ) {
        MRGSLog.error("${TAG}#showErrorDialog with error: $error")
        // A finishing or destroyed activity cannot host the dialog, so the error is only logged.
        if (activity.isFinishing || activity.isDestroyed) {
            MRGSLog.error("${TAG}#showErrorDialog couldn't show dialog because activity is null or destroyed")
            return
        }
        AlertDialog.Builder(activity).let { builder ->
            builder.setTitle(LocalizationUtils.getErrorDialogTitle(activity, config.localization))
            builder.setMessage(LocalizationUtils.getErrorDialogMessage(activity, config.localization))
            builder.setPositiveButton(
                LocalizationUtils.getErrorDialogButton(activity, config.localization)
            ) { dialog, _ ->
                dialog?.dismiss()
            }
            builder.create()
        }.show()
    }

    override fun checkTickets(callback: BiConsumer<Int?, MRGSError?>) {
        MRGSLog.function()
        // Always answers on the UI thread. With no user it reports a count of -1 together with the
        // error.
        MRGSThreadUtil.runOnUiThread {
            if (currentUserId.isNullOrEmpty()) {
                callback.accept(-1, MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."))
            } else {
                callback.accept(MGSupport.getInstance().unreadTicketsCount, null)
            }
        }
    }

    override fun requestAccountDeletion(callback: BiConsumer<MRGSMyGamesSupportTicket?, MRGSError?>) {
        MRGSLog.function()
        // Reads the MRGS user id directly, so a custom id plays no part in deletion.
        val userId = MRGSUsers.getInstance().currentUserId
        if (userId.isNullOrEmpty()) {
            // This error is delivered at once on the caller's thread, unlike checkTickets.
            callback.accept(null, MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."))
            return
        }
        // The request is sent only after the OpenUDID lookup completes asynchronously.
        MRGSDevice.getInstance().getOpenUDID { openUDID ->
            requestAccountDeletion(userId, openUDID, callback)
        }
    }

    private fun requestAccountDeletion(
        userId: String?,
        openUDID: String,
        callback: BiConsumer<MRGSMyGamesSupportTicket?, MRGSError?>
    ) = synchronized(deleteProfileCallbacks) {
        // The first caller sends the request. Callers that arrive while it is pending just join
        // the queue, and all of them receive the same result.
        if (deleteProfileCallbacks.isEmpty()) {
            deleteProfileCallbacks.add(callback)
            api.deleteProfile(userId, openUDID)
        } else {
            deleteProfileCallbacks.add(callback)
        }
    }

    override fun cancelAccountDeletionRequest(ticketId: Long, callback: Consumer<MRGSError?>) {
        MRGSLog.function()
        val userId = MRGSUsers.getInstance().currentUserId
        if (userId.isNullOrEmpty()) {
            callback.accept(MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."))
            return
        }
        // For example, a ticketId of 0 or -5 is rejected before anything is queued or sent.
        if (ticketId <= 0) {
            callback.accept(MRGSError(MRGSMyGamesSupport.INVALID_PARAMS, "ticketId cannot be zero or negative."))
            return
        }
        synchronized(cancelProfileDeletionCallbacks) {
            // Requests are shared per ticket only: two different tickets each get their own API
            // call.
            val callbacks = cancelProfileDeletionCallbacks.getOrPut(ticketId) { ArrayList() }
            if (callbacks.isEmpty()) {
                callbacks.add(callback)
                api.cancelProfileDeletion(userId, ticketId)
            } else {
                callbacks.add(callback)
            }
        }
    }

    override fun setSupportNotificationListener(listener: MRGSMyGamesSupportNotificationListener?) {
        notificationListener = listener
        // A notification saved while there was no listener is delivered now. Passing null just
        // stores the null listener.
        notificationData?.let {
            sendOrSaveNotificationData(it)
        }
    }

    override fun onRequestAccountDeletion(ticket: MRGSMyGamesSupportTicket?, error: MRGSError?) {
        // Snapshots and clears the queue under the lock, then invokes callbacks outside it. A
        // callback that starts a new deletion therefore finds an empty list and sends a fresh
        // request.
        val callbacks = synchronized(deleteProfileCallbacks) {
            val callbacksCopy = deleteProfileCallbacks.toList()
            deleteProfileCallbacks.clear()
            callbacksCopy
        }
        MRGSThreadUtil.runOnUiThread {
            callbacks.forEach {
                it.accept(ticket, error)
            }
        }
    }

    override fun onCancelAccountDeletion(ticketId: Long, error: MRGSError?) {
        val callbacks = synchronized(cancelProfileDeletionCallbacks) {
            // A result for an unknown ticket, or one whose queue is empty, delivers nothing.
            cancelProfileDeletionCallbacks[ticketId]?.takeIf { it.isNotEmpty() }?.let { callbacks ->
                callbacks.toList().also {
                    callbacks.clear()
                }
            }
        }
        callbacks?.let {
            MRGSThreadUtil.runOnUiThread {
                callbacks.forEach {
                    it.accept(error)
                }
            }
        }
    }

    fun clickOnNotification(data: MRGSMap) {
        sendOrSaveNotificationData(data)
    }

    private fun sendOrSaveNotificationData(data: MRGSMap) {
        // With no listener, only the latest data is kept; each call overwrites the previous one.
        if (notificationListener == null) {
            notificationData = data
            return
        }
        val url = getUrlNotificationData(data)
        MRGSLog.d("MyGamesSupport send page url: $url")
        val widgetPage = MRGSMyGamesSupportWidgetPage.makeCustomPath(url)
        // The saved data is cleared after delivery, so a later setSupportNotificationListener does
        // not deliver it again.
        notificationListener?.onReceiveShowIntentForPage(widgetPage)
        notificationData = null
    }

    private fun getUrlNotificationData(data: MRGSMap): String {
        // Every "/#" is removed, so "a/#/b" becomes "a/b". A URL without it is returned unchanged.
        val url = data["url"].toString()
        if (url.contains("/#")) {
            return url.replace("/#", "")
        }
        return url
    }
}
