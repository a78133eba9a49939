/*
 * Stand-in for the support widget library (games.my.support, outside code that no registry
 * serves): its settings, widget config, pages, texts, errors and the credential providers that
 * the app registers. Only the members that the SDK's support module calls.
 */
package games.my.support

/** The library's settings; the host defaults to the system property "zbs.support.url". */
class MGSupportParams {
    var isDebuggable: Boolean = false
    var isCentrifugeEnabled: Boolean = true
    internal var host: String = System.getProperty(MGSupport.HOST_PROPERTY, MGSupport.DEFAULT_HOST)
    internal var canResetConnectionAttempts: Boolean = false

    fun setHost(host: String) {
        this.host = host.trimEnd('/')
    }

    fun setCanResetConnectionAttemptsToCentrifuge(canReset: Boolean) {
        canResetConnectionAttempts = canReset
    }
}

/** How the widget opens. */
class MGSupportWidgetConfig {
    internal var authCode: String? = null
    internal var fullscreen: Boolean = false
    internal var page: MGSupportWidgetPage = MGSupportWidgetPage.makeCustomPath("")
    internal var localization: MGSupportLocalization? = null

    fun setAuthCode(authCode: String?) {
        this.authCode = authCode
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun setPage(page: MGSupportWidgetPage) {
        this.page = page
    }

    fun setLocalization(localization: MGSupportLocalization?) {
        this.localization = localization
    }
}

/** A page of the widget, by its path under the widget ("" is the main page). */
class MGSupportWidgetPage private constructor(val path: String) {
    companion object {
        fun makeCustomPath(path: String): MGSupportWidgetPage = MGSupportWidgetPage(path)
    }
}

/** The texts of the widget's write-permission dialogs (attachments). */
class MGSupportLocalization {
    internal val texts = LinkedHashMap<String, String?>()

    fun setWritePermissionRationaleDialogParams(title: String?, message: String?, okButton: String?, cancelButton: String?) {
        texts["rationale_title"] = title
        texts["rationale_message"] = message
        texts["rationale_ok"] = okButton
        texts["rationale_cancel"] = cancelButton
    }

    fun setWritePermissionSettingsDialogParams(title: String?, message: String?, settingsButton: String?, cancelButton: String?) {
        texts["settings_title"] = title
        texts["settings_message"] = message
        texts["settings_button"] = settingsButton
        texts["settings_cancel"] = cancelButton
    }
}

enum class MGSupportErrors(val code: Int) {
    NOT_INITIALIZED(1),
    WEB_VIEW_ERROR(2)
}

class MGException(val code: Int, message: String?) : Exception(message) {
    override fun toString(): String = "MGException(code=$code, message=$message)"
}

/** A source of credentials that the app registers with MGSupport.registerProvider. */
interface MGCredentialProvider

/** The widget's credentials: query parameters of the widget page. */
interface MGWidgetCredentialProvider : MGCredentialProvider {
    fun getWidgetCredentials(): Map<String, String>
}

/** The credentials of the notification channel (the unread-ticket count). */
interface MGCentrifugeCredentialProvider : MGCredentialProvider {
    fun getCentrifugeCredentials(): Map<String, String>
}
