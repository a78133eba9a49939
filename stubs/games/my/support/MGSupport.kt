/*
 * Stand-in for the support widget library (games.my.support, outside code that no registry
 * serves): the library's entry point. It keeps the user, the credential providers and the
 * unread-ticket count, which it asks the support server for (GET <host>/api/unread) with the
 * notification channel's credentials: while the channel ("centrifuge") is on, every second; else
 * at start, when the user changes and when the widget closes. show() opens the widget page
 * (<host>/widget<path>?<widget credentials>) in MGSupportActivity's web view.
 */
package games.my.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MGSupport private constructor() {

    companion object {
        const val HOST_PROPERTY = "zbs.support.url"
        const val DEFAULT_HOST = "https://support.example"

        private val instance = MGSupport()

        @JvmStatic
        fun getInstance(): MGSupport = instance
    }

    /** One opening of the widget; its callback hears once: null when the page loaded, else the error. */
    internal class Opening(val url: String, val fullscreen: Boolean, private val callback: (MGException?) -> Unit) {
        private var answered = false

        fun answer(error: MGException?) {
            if (!answered) {
                answered = true
                callback(error)
            }
        }
    }

    @Volatile
    private var currentUserId: String? = null
    private var widgetProvider: MGWidgetCredentialProvider? = null
    private var centrifugeProvider: MGCentrifugeCredentialProvider? = null
    private var projectId: String? = null
    private var params = MGSupportParams()
    private var channel: Thread? = null
    internal var opening: Opening? = null

    val userId: String?
        get() = currentUserId

    /** The user's unread tickets, as the server last told. */
    @Volatile
    var unreadTicketsCount: Int = 0
        private set

    fun setUserId(userId: String?) {
        currentUserId = userId
        unreadTicketsCount = 0
        refreshUnread()
    }

    /** Registers the provider for its kind, in place of an earlier one; false for an unknown kind. */
    @Synchronized
    fun registerProvider(provider: MGCredentialProvider): Boolean = when (provider) {
        is MGWidgetCredentialProvider -> true.also { widgetProvider = provider }
        is MGCentrifugeCredentialProvider -> true.also { centrifugeProvider = provider }
        else -> false
    }

    @Synchronized
    fun initialize(context: Context, projectId: String, params: MGSupportParams) {
        this.projectId = projectId
        this.params = params
        channel?.interrupt()
        channel = null
        if (params.isCentrifugeEnabled) {
            channel = Thread {
                try {
                    while (!Thread.currentThread().isInterrupted) {
                        askUnread()
                        Thread.sleep(1000)
                    }
                } catch (e: InterruptedException) {
                    // the channel is closed
                }
            }.apply { isDaemon = true; start() }
        } else {
            refreshUnread()
        }
    }

    fun show(activity: Activity, config: MGSupportWidgetConfig, callback: (MGException?) -> Unit) {
        val provider = widgetProvider
        if (projectId == null || provider == null) {
            callback(MGException(MGSupportErrors.NOT_INITIALIZED.code, "MGSupport wasn't initialized."))
            return
        }
        val path = config.page.path.let { if (it.isEmpty() || it.startsWith("/")) it else "/$it" }
        val url = Uri.parse(params.host + "/widget" + path).buildUpon()
        val credentials = provider.getWidgetCredentials()
        credentials.forEach { (key, value) -> url.appendQueryParameter(key, value) }
        config.authCode?.takeIf { !credentials.containsKey("auth_code") }?.let { url.appendQueryParameter("auth_code", it) }
        opening = Opening(url.build().toString(), config.fullscreen, callback)
        activity.startActivity(Intent(activity, MGSupportActivity::class.java))
    }

    /** The widget closed: the count may have changed. */
    internal fun onWidgetClosed() {
        opening = null
        if (channel == null) {
            refreshUnread()
        }
    }

    private fun refreshUnread() {
        if (projectId != null) {
            Thread { askUnread() }.apply { isDaemon = true; start() }
        }
    }

    private fun askUnread() {
        val provider = centrifugeProvider ?: return
        val credentials = provider.getCentrifugeCredentials()
        if (credentials["user_id"].isNullOrEmpty()) {
            return
        }
        try {
            val url = Uri.parse(params.host + "/api/unread").buildUpon()
            credentials.forEach { (key, value) -> url.appendQueryParameter(key, value) }
            val connection = URL(url.build().toString()).openConnection() as HttpURLConnection
            if (connection.responseCode == 200) {
                val count = JSONObject(connection.inputStream.bufferedReader().readText()).getInt("unread")
                Handler(Looper.getMainLooper()).post { unreadTicketsCount = count }
            }
        } catch (e: Exception) {
            // no answer: the count stays
        }
    }
}
