package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the session token of an e-mail subscription (stored between starts) and asks the server
 * whether a MyGames account signed in with it; when one has, its credentials go to
 * [onCredentialChanged] and the token is dropped.
 */
internal class SessionTokenManager(
    private val api: ServerApi,
    private val authHostProvider: () -> String,
    private val onCredentialChanged: (MRGSCredentials?) -> Unit,
) {

    @Volatile
    private var sessionToken: String? = null

    @Volatile
    private var runningJob: Job? = null

    fun setSessionToken(token: String?) {
        sessionToken = token
        MRGS.setUserDefaults(KEY, token)
    }

    suspend fun restoreAndRunSessionTokenChecking() {
        sessionToken = MRGS.getUserDefaults(KEY, null)
        runSessionTokenChecking()
    }

    /** Asks every [INTERVAL_SEC] seconds for at most [CHECK_TIME_SEC] seconds; one run at a time. */
    suspend fun runSessionTokenChecking() {
        stopSessionTokenChecking()
        if (sessionToken.isNullOrEmpty()) return
        coroutineScope {
            runningJob = launch {
                val start = MRGS.timeUnix()
                while (isActive && MRGS.timeUnix() - start < CHECK_TIME_SEC) {
                    delay(TimeUnit.SECONDS.toMillis(INTERVAL_SEC))
                    val token = sessionToken ?: break
                    try {
                        val credentials = api.checkSessionToken(authHostProvider(), token)
                        if (credentials != null) {
                            setSessionToken(null)
                            onCredentialChanged(credentials)
                            break
                        }
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        MRGSLog.d("MRGSMyGames session token check failed, cause: ${e.message}")
                    }
                }
            }
        }
    }

    fun stopSessionTokenChecking() {
        runningJob?.cancel()
        runningJob = null
    }

    private companion object {
        const val KEY = "games.my.mrgs.auth.mygames.session_token"
        const val INTERVAL_SEC = 5L
        const val CHECK_TIME_SEC = 600
    }
}
