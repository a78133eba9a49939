package games.my.mrgs.support.internal.providers

import games.my.mrgs.support.internal.common.CredentialsProvider
import games.my.support.MGCentrifugeCredentialProvider

/**
 * The credentials of the support's notification channel (new answers, the unread-ticket count):
 * the project, the user and the user's signed-in networks.
 */
internal class CentrifugeCredentialProvider(
    private val projectId: String,
    private val userId: () -> String?,
    private val credentialsProvider: CredentialsProvider
) : MGCentrifugeCredentialProvider {

    override fun getCentrifugeCredentials(): Map<String, String> =
        userCredentials(projectId, userId(), credentialsProvider)
}
