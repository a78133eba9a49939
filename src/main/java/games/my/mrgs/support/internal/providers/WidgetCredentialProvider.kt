package games.my.mrgs.support.internal.providers

import android.content.Context
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig
import games.my.mrgs.support.internal.common.CredentialsProvider
import games.my.mrgs.utils.MRGSJson
import games.my.support.MGWidgetCredentialProvider

/**
 * The support widget's credentials: the project, the user, the networks the user is signed in to
 * with their tokens, the auth code of the widget being opened and the device's language.
 */
internal class WidgetCredentialProvider(
    private val context: Context,
    private val projectId: String,
    private val userId: () -> String?,
    private val credentialsProvider: CredentialsProvider
) : MGWidgetCredentialProvider {

    @Volatile
    private var widgetConfig: MRGSMyGamesSupportWidgetConfig? = null

    fun setWidgetConfig(config: MRGSMyGamesSupportWidgetConfig) {
        widgetConfig = config
    }

    override fun getWidgetCredentials(): Map<String, String> {
        val credentials = userCredentials(projectId, userId(), credentialsProvider)
        widgetConfig?.authCode?.takeIf { it.isNotEmpty() }?.let { credentials["auth_code"] = it }
        credentials["lang"] = context.resources.configuration.locales[0].language
        return credentials
    }
}

/** The project, the user and the user's signed-in networks as JSON (see Credential.toMRGSMap). */
internal fun userCredentials(
    projectId: String,
    userId: String?,
    credentialsProvider: CredentialsProvider
): MutableMap<String, String> {
    val credentials = LinkedHashMap<String, String>()
    credentials["project_id"] = projectId
    userId?.let { credentials["user_id"] = it }
    credentials["credentials"] = MRGSJson.stringWithList(credentialsProvider.get().map { it.toMRGSMap() })
    return credentials
}
