/*
 * Produces subscription links for the Telegram and email CRM networks, opens them for the user,
 * queries subscription status and keeps watching pending subscriptions until the listener is told
 * about them. Public calls launch work on a private supervisor coroutine scope off the main thread
 * and deliver results through Main-thread callbacks. Email links are built locally when
 * attachEmailSupport has stored settings with a client id; otherwise they come from the CRM server
 * API, as Telegram links always do. State shared across threads is held in volatile fields, and
 * the watcher reads the providers and the listener each time it uses them, so later changes take
 * effect.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri

import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthenticationError
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import games.my.mrgs.authentication.crm.internal.api.CrmServerApiImpl
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLinkRequest
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.utils.isWebViewAvailable
import games.my.mrgs.authentication.mygames.internal.OnSubscribeCallback
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.getDeviceId
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal implementation of [MRGSCRM].
 *
 * Provides subscription link generation, subscription status checking
 * and watching of pending subscriptions.
 *
 * Call [attachEmailSupport] to enable local email subscription link generation.
 */
internal class CRM(private val projectId: String) : MRGSCRM() {

    /** Lazy CrmServerApiImpl — created on first use. */
    private val crmApi: CrmServerApi by lazy {
        // The cast throws ClassCastException if the service singleton is not an MRGServiceImpl,
        // and the host is read once, on the first API use.
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        CrmServerApiImpl(projectId = projectId, host = host)
    }

    /**
     * Non-null only after [attachEmailSupport] is called.
     */
    @Volatile private var emailSettings: MRGSMyGamesAuthParams? = null

    /**
     * Null until attachEmailSupport runs; its token is added to email links only when it is not
     * expired and its access token is non-empty.
     */
    @Volatile private var accessTokenProvider: (() -> MRGSAccessToken?)? = null

    /**
     * An empty user id from this provider is treated as no known user everywhere it is read.
     */
    @Volatile internal var currentUserProvider: (() -> MRGSUser?)? = null

    /**
     * Called with the session token of an email link, before the email session check is started.
     */
    @Volatile private var onEmailSessionToken: ((sessionToken: String) -> Unit)? = null

    /**
     * Invoked only for the email network, after the session token has been handed over.
     */
    @Volatile private var onStartEmailSessionCheck: (() -> Unit)? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others or the scope, so later
     * requests still run after an error.
     */
    private val coroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSCRM"))

    /**
     * The watcher's callback reads this field at the moment a subscription is found, so setting a
     * new listener also affects watches that are already running.
     */
    @Volatile private var listener: OnSubscribedListener? = null

    // Watcher gets the API, the device language, the current known user id and the subscribed callback.
    private val watcher: SubscriptionWatcher by lazy {
        // Each lambda is re-evaluated on every call, so language, known user and listener reflect
        // their current values rather than those at creation.
        SubscriptionWatcher(
            crmApi,
            { MRGSDevice.getInstance().language },
            { currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() } },
            { subscription -> listener?.onSubscribed(subscription) },
        )
    }

    /**
     * Enables email subscription link generation.
     *
     * Once attached, [requestSubscriptionUrl] with
     * [games.my.mrgs.authentication.crm.MRGSCRMNetwork.MY_GAMES_EMAIL] constructs
     * subscription URLs locally via [buildLocalEmailSubscriptionUrl] when a client id is set.
     *
     * @param settings credentials of the auth instance
     * @param accessTokenProvider returns the current token for URL parameters, or null
     * @param currentUserProvider returns the current user for subscription checks
     * @param onSessionToken called with the session token of an email subscription URL
     * @param onStartSessionCheck called when the email session check should start
     */
    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit,
    ) {
        // Each field is written separately; a request that reads them afterwards on another thread
        // sees the values because every field is volatile.
        this.emailSettings = settings
        this.accessTokenProvider = accessTokenProvider
        this.currentUserProvider = currentUserProvider
        this.onEmailSessionToken = onSessionToken
        this.onStartEmailSessionCheck = onStartSessionCheck
    }

    /**
     * Restores saved subscription watches and starts checking them in the background.
     */
    fun restoreAndRunChecking() {
        // Runs in the background, so saved watches may still be restoring when this method
        // returns.
        coroutineScope.launch {
            watcher.restoreAndRun()
        }
    }

    override fun setOnSubscribedListener(listener: OnSubscribedListener?) {
        MRGSLog.function()
        this.listener = listener
    }

    override fun requestSubscriptionUrl(
        params: SubscriptionUrlParams,
        callback: BiConsumer<String, MRGSError>,
    ) {
        coroutineScope.launch {
            try {
                // Steps run in order: fetch the link, hand over the email session token, start the
                // email session check, then add a watch. Any exception skips the remaining steps
                // and the callback receives a null URL with an error.
                val result = fetchSubscriptionUrl(params.network, params.userId, params.email)
                startEmailSessionToken(params.network, result)
                startEmailSessionCheck(params.network)
                startCrmWatch(params.network, result)
                withContext(Dispatchers.Main) { callback.accept(result.url, null) }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#requestSubscriptionUrl failed, cause: ", e)
                withContext(Dispatchers.Main) { callback.accept(null, toError(e)) }
            }
        }
    }

    override fun subscribe(activity: Activity, params: SubscribeParams) {
        subscribe(activity, params, null)
    }

    override fun subscribe(
        activity: Activity,
        params: SubscribeParams,
        callback: Consumer<MRGSError>?,
    ) {
        coroutineScope.launch {
            try {
                // Only the fetch runs in the background; opening the link moves to Main, where
                // activities and intents must be started.
                val result = fetchSubscriptionUrl(params.network, params.userId, params.email)
                withContext(Dispatchers.Main) {
                    openSubscription(activity, params.network, result, callback)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#subscribe failed, cause: ", e)
                withContext(Dispatchers.Main) { callback?.accept(toError(e)) }
            }
        }
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>) {
        isSubscribed(null, callback)
    }

    override fun isSubscribed(
        userId: String?,
        callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>,
    ) {
        coroutineScope.launch {
            try {
                // error() throws IllegalStateException with this exact message, which toError
                // turns into an API error carrying the same text.
                val uid = resolveUserId(userId)
                    ?: error("userId is required.")
                val knownUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }
                val subscriptions = crmApi.getSubscriptions(uid, MRGSDevice.getInstance().language, knownUserId)
                withContext(Dispatchers.Main) {
                    callback.accept(subscriptions, null)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#isSubscribed failed, cause: ", e)
                withContext(Dispatchers.Main) { callback.accept(null, toError(e)) }
            }
        }
    }

    /**
     * Generates a subscription URL for [network] and [userId].
     *
     * - [MRGSCRMNetwork.TELEGRAM]: requests a deep link from the API.
     * - [MRGSCRMNetwork.MY_GAMES_EMAIL]: creates a new session token, then uses [buildLocalEmailSubscriptionUrl]
     *   when [CRM.attachEmailSupport] was called; otherwise requests a deep link from the API with
     *   **email** and **session_token** fields.
     */
    private suspend fun fetchSubscriptionUrl(
        network: MRGSCRMNetwork,
        userId: String?,
        email: String?,
    ): SubscriptionUrlResult {
        // An explicit non-empty userId takes priority over the signed-in user; if neither is
        // present the exception reaches the caller's catch block.
        val uid = resolveUserId(userId) ?: error("userId is required.")
        val knownUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }

        return when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                val langCode = MRGSDevice.getInstance().language
                val request = SocialDeepLinkRequest(
                    network = MRGSCRMNetwork.TELEGRAM,
                    userId = uid,
                    lang = langCode,
                    knownUserId = knownUserId
                )
                fetchSocialDeepLink(request)
            }
            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                // A fresh session token is created on every request, even when the local URL is
                // used, so two requests never share a token.
                val token = newSessionToken(uid)
                val localUrl = buildLocalEmailSubscriptionUrl(uid, email, token)
                if (localUrl != null) {
                    // A locally built link has no server expiry and no known subscription state,
                    // so expiresAt is 0 and subscribed is false, which means a watch is always
                    // added for it.
                    SubscriptionUrlResult(localUrl, uid, token, 0L, false)
                } else {
                    val request = emailSocialDeepLinkRequest(uid, email, token, knownUserId)
                    fetchSocialDeepLink(request)
                }
            }
        }
    }

    private suspend fun fetchSocialDeepLink(request: SocialDeepLinkRequest): SubscriptionUrlResult {
        val response = crmApi.createSocialDeepLink(request)
        // The user id and session token come from the request, not the response, so the watch and
        // the session token match what was sent.
        return SubscriptionUrlResult(response.url, request.userId, request.sessionToken, response.expiresAt, response.subscribed)
    }

    /**
     * Builds a subscription URL locally without a network call for [MRGSCRMNetwork.MY_GAMES_EMAIL].
     *
     * Returns **null** if [attachEmailSupport] was not called or the client id is absent or empty —
     * the caller then falls back to the API request.
     *
     * [sessionToken] is passed as the **session_token** query parameter.
     */
    private fun buildLocalEmailSubscriptionUrl(userId: String, email: String?, sessionToken: String): String? {
        // Either missing condition returns null, which makes fetchSubscriptionUrl fall back to the
        // server deep link request.
        val settings = emailSettings ?: return null

        val clientId = settings.clientId
        if (clientId.isNullOrEmpty()) return null

        val authHost = resolveAuthHost(settings)
        val uri = Uri.parse("https://$authHost").buildUpon()
            .path("/subscription/")
            .appendQueryParameter("client_id", settings.clientId)
            .appendQueryParameter("ingame_id", userId)
            .appendQueryParameter("lang", emailLocale())
            .appendQueryParameter("country", MRGSDevice.getInstance().country)
            .appendQueryParameter("language", MRGSDevice.getInstance().language)
            .appendQueryParameter("platform", "Android")
            .appendQueryParameter("session_token", sessionToken)

        if (!email.isNullOrEmpty()) {
            uri.appendQueryParameter("email", email)
        }

        // An expired token is left out entirely rather than sent, so the page receives no
        // access_token parameter.
        val token = accessTokenProvider?.invoke()?.takeIf { !AuthUtils.isExpired(it) }
        val accessToken = token?.accessToken?.takeIf { it.isNotEmpty() }
        if (accessToken != null) {
            uri.appendQueryParameter("access_token", accessToken)
        }
        return uri.build().toString()
    }

    private fun resolveAuthHost(settings: MRGSMyGamesAuthParams): String {
        val host = settings.host
        val backendUrl = if (!host.isNullOrEmpty() && (host.startsWith("http://") || host.startsWith("https://")))  {
            Uri.parse(host)
        } else null

        if (backendUrl != null) return checkNotNull(backendUrl.host)

        val defaultMyGamesProductionHost = "account.my.games"

        // Examples: a null or empty host gives "account.my.games"; "example.com" gives
        // "account.example.com", and in the dev environment "account.dev-example.com".
        val authDomain = if (host.isNullOrEmpty()) defaultMyGamesProductionHost else "account.$host"
        if (!settings.isDevEnvironment) return authDomain

        return authDomain.replace("account.", "account.dev-")
    }

    private fun emailLocale(): String {
        // The !! throws NullPointerException if the device language is null; an empty language
        // becomes "en".
        val lang = MRGSDevice.getInstance().language!!.ifEmpty { "en" }
        // Examples: "en" gives "en_US", "de" gives "de_DE", "fr" gives "fr_FR".
        if (lang == "en") return "en_US"
        return "${lang}_${lang.uppercase(Locale.getDefault())}"
    }

    private fun resolveUserId(explicit: String?): String? {
        // An empty explicit id is ignored in the same way as null, so the signed-in user id is
        // tried next.
        if (!explicit.isNullOrEmpty()) return explicit
        val authId = MRGSUsers.getInstance().currentUserId
        if (!authId.isNullOrEmpty()) return authId
        return null
    }

    /**
     * Used only when the link cannot be built locally; the server receives the same session token
     * and the same parameters as the local URL would carry.
     */
    private fun emailSocialDeepLinkRequest(userId: String, email: String?, sessionToken: String, sezamUserId: String?): SocialDeepLinkRequest {
        val device = MRGSDevice.getInstance()
        val token = accessTokenProvider?.invoke()?.takeIf { !AuthUtils.isExpired(it) }
        return SocialDeepLinkRequest(
            network = MRGSCRMNetwork.MY_GAMES_EMAIL,
            userId = userId,
            lang = device.language,
            email = email?.takeIf { it.isNotEmpty() },
            accessToken = token?.accessToken,
            country = device.country,
            language = device.language,
            platform = "Android",
            sessionToken = sessionToken,
            host = emailSettings?.host?.takeIf { it.isNotEmpty() },
            knownUserId = sezamUserId
        )
    }

    private suspend fun newSessionToken(userId: String): String {
        // Format: "<deviceId>-<uuid>-<userId>", or "<uuid>-<userId>" when no device id is
        // available; a random UUID keeps each token unique.
        val token = StringBuilder()
        val deviceId = MRGSDevice.getInstance().getDeviceId()
        if (!deviceId.isNullOrEmpty()) {
            token.append(deviceId).append("-")
        }
        val uuid = UUID.randomUUID().toString()
        token.append(uuid).append("-").append(userId)
        return token.toString()
    }

    /**
     * Opens [result] in the appropriate UI layer for [network].
     *
     * - [MRGSCRMNetwork.TELEGRAM]: opens the URL with an ACTION_VIEW intent and adds a watch.
     * - [MRGSCRMNetwork.MY_GAMES_EMAIL]: opens the URL in [MyGamesSubscriptionActivity]; the session token
     *   is handed over and a watch is added when [MyGamesSubscriptionActivity.OnSubscriptionEvent.onContinuePressed] fires.
     */
    private fun openSubscription(
        activity: Activity,
        network: MRGSCRMNetwork,
        result: SubscriptionUrlResult,
        callback: Consumer<MRGSError>?
    ) {
        // Runs on Main; only Telegram adds its watch at once, because the email flow waits until
        // the user presses continue.
        when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                try {
                    // startActivity throws if no app can handle the URL; the exception is caught,
                    // so no watch is added and the callback gets an API error.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result.url))
                    activity.startActivity(intent)
                    startCrmWatch(network, result)
                    callback?.accept(null)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSCRM couldn't open subscription url, cause: ", e)
                    callback?.accept(AuthErrors.apiError(e.message))
                }
            }
            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                // Without WebView the in-app page cannot render, so the request fails at once and
                // nothing is watched.
                if (!activity.isWebViewAvailable()) {
                    callback?.accept(AuthErrors.apiError("WebView is not available."))
                } else {
                    MyGamesSubscriptionActivity.start(
                        context = activity,
                        url = result.url,
                        callback = object : MyGamesSubscriptionActivity.OnSubscriptionEvent {
                            // Per-window state that records whether the session token was handed
                            // over, so the session check starts only after continue.
                            var wasContinuePressed = false

                            override fun onContinuePressed() {
                                wasContinuePressed = true
                                // The session token and the watch start only once the user
                                // confirms, not when the page opens.
                                startEmailSessionToken(network, result)
                                startCrmWatch(network, result)
                            }

                            override fun onClosedByUser() {
                                if (wasContinuePressed) {
                                    startEmailSessionCheck(network)
                                }
                                // A user-initiated close always reports canceled, even after
                                // continue was pressed.
                                callback?.accept(AuthErrors.canceled())
                            }

                            override fun onClosed() {
                                if (wasContinuePressed) {
                                    startEmailSessionCheck(network)
                                }
                                // An OnSubscribeCallback gets a user-canceled error for a plain
                                // close, while any other callback gets null, which means success.
                                if (callback is OnSubscribeCallback) {
                                    callback.accept(MRGSError(MRGSAuthenticationError.USER_CANCELED.code, "User close window."))
                                }
                                else {
                                    callback?.accept(null)
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * For [MRGSCRMNetwork.MY_GAMES_EMAIL]
     *
     * Passes the **session_token** of [result] to [onEmailSessionToken].
     */
    private fun startEmailSessionToken(network: MRGSCRMNetwork, result: SubscriptionUrlResult) {
        if (network == MRGSCRMNetwork.MY_GAMES_EMAIL) {
            // A null session token (possible for server results) is skipped silently.
            result.sessionToken?.let {
                onEmailSessionToken?.invoke(it)
            }
        }
    }

    private fun startEmailSessionCheck(network: MRGSCRMNetwork) {
        if (network == MRGSCRMNetwork.MY_GAMES_EMAIL) {
            onStartEmailSessionCheck?.invoke()
        }
    }

    private fun startCrmWatch(network: MRGSCRMNetwork, result: SubscriptionUrlResult) {
        // Links the server already reports as subscribed need no watch.
        if (result.subscribed) return
        watcher.addWatch(network, result.userId, result.expiresAt)
        // Each added watch launches a new run on the scope; the watcher decides how concurrent
        // runs interact.
        coroutineScope.launch {
            watcher.run()
        }
    }

    /**
     * expiresAt comes from the server response, or 0 for locally built links.
     */
    private class SubscriptionUrlResult(val url: String, val userId: String, val sessionToken: String?, val expiresAt: Long, val subscribed: Boolean)

    private fun toError(e: Exception): MRGSError {
        /**
         * Matches on message text, so the literal passed to error() must stay identical to this
         * constant.
         */
        if (e is IllegalStateException && e.message == ERROR_USER_ID_REQUIRED) {
            return requireNotNull(AuthErrors.apiError(ERROR_USER_ID_REQUIRED))
        }

        return requireNotNull(AuthErrors.apiError(e.message))
    }

    private companion object {
        /**
         * The deprecation marker does not change the value, which toError still compares against.
         */
        @Deprecated("")
        const val ERROR_USER_ID_REQUIRED = "userId is required."
    }
}
