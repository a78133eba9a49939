/*
 * Wires session token management and CRM email subscription into the account flow, and builds a
 * signed URL that opens a hub page in a browser. The constructor creates a SessionTokenManager on
 * a ServerApiImp. It also gives CRMWrapper callbacks that read the token and user from the
 * MyGamesWrapper singleton, store a new session token and restart checking. Restore and run calls
 * go to the manager on a background coroutine scope; stop is called directly. openHub gathers app,
 * user, device and page values into a key-sorted map. Once the device identifier arrives, it joins
 * them into a query, appends an MD5 hash and opens the URL.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.CRMWrapper
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.MRGSURLEncoder
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.TreeMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class MyGamesKt(
    projectId: String,
    private val settings: MRGSMyGamesAuthParams,
    onCredentialChanged: ((MRGSCredentials?) -> Unit)
) {

    internal val authHost: String
        get() {
            val host: String? = settings.host
            if (!host.isNullOrEmpty() &&
                (host.startsWith("http://") || host.startsWith("https://"))
            ) {
                return Uri.parse(host).host!!
            } else {
                var authHost = if (host.isNullOrEmpty()) {
                    "account.my.games"
                } else {
                    "account.$host"
                }
                if (settings.isDevEnvironment) {
                    authHost = authHost.replace("account.", "account.dev-")
                }
                return authHost
            }
        }
    /**
     * Receives authHost as a lambda, so each use reads the getter's current result rather than a
     * value fixed at construction.
     */
    private val sessionTokenManager: SessionTokenManager
    /**
     * With SupervisorJob, a failing child does not cancel the scope, so later restore or run calls
     * can still start; Dispatchers.Default keeps that work off the calling thread.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName(
            NAMESPACE
        )
    )

    init {
        // Both this cast and the CRMWrapper cast below throw ClassCastException at construction if
        // the singletons are other implementations.
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        val api: ServerApi = ServerApiImp(projectId, host)
        sessionTokenManager = SessionTokenManager(api, { authHost }, onCredentialChanged)
        val crmWrapper = MRGSCRM.getInstance() as CRMWrapper
        // The token and user lambdas read the MyGamesWrapper singleton at call time, not when this
        // object is built.
        crmWrapper.attachEmailSupport(
            settings,
            { (MRGSMyGames.getInstance() as MyGamesWrapper).accessToken },
            { (MRGSMyGames.getInstance() as MyGamesWrapper).currentUser },
            { token: String -> setSessionToken(token) }
        ) { this.runSessionTokenChecking() }
    }

    /**
     * Shows a newsletter subscription dialog.
     *
     * @param activity is used to start an `Activity` to handle the newsletter dialog.
     * @param email (optional) a default text which will be displayed in email address field.
     * @param callback will be invoked to notify a user about the subscription status.
     */
    fun subscribe(
        activity: Activity,
        email: String? = null,
        callback: ((MRGSError?) -> Unit)?
    ) {
        // The network is fixed to the email network; a null callback means the result is dropped.
        val params = MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL)
            .setEmail(email)
            .build()
        MRGSCRM.getInstance().subscribe(
            activity,
            params,
            Consumer { error: MRGSError? -> callback?.invoke(error) }
        )
    }

    /**
     * Requests a current subscription status.
     *
     * @param callback gets status after obtain.
     */
    fun isSubscribed(callback: BiConsumer<Boolean?, MRGSError?>) {
        // A null list counts as empty, and the error is passed on unchanged even when the flag is
        // true. Example: subscriptions on another network and on MY_GAMES_EMAIL give true.
        MRGSCRM.getInstance().isSubscribed { subscriptions: MutableList<MRGSCRMSubscription?>?, error: MRGSError? ->
            var isSubscribed = false
            for (each in subscriptions.orEmpty()) {
                // A user is subscribed if any subscription belongs to the MyGames email network.
                val eachSubscribed = each!!.network === MRGSCRMNetwork.MY_GAMES_EMAIL
                isSubscribed = isSubscribed or eachSubscribed
            }
            callback.accept(isSubscribed, error)
        }
    }

    fun setSessionToken(token: String?) {
        sessionTokenManager.setSessionToken(token)
    }

    fun restoreAndRunSessionTokenChecking() {
        // Returns at once; on the Default dispatcher, two quick calls may run concurrently.
        coroutineScope.launch { sessionTokenManager.restoreAndRunSessionTokenChecking() }
    }

    fun runSessionTokenChecking() {
        coroutineScope.launch { sessionTokenManager.runSessionTokenChecking() }
    }

    fun stopSessionTokenChecking() {
        // Runs on the caller's thread, not through the coroutine scope.
        sessionTokenManager.stopSessionTokenChecking()
    }

    @Suppress("unused")
    fun openHub(
        page: MRGSMyGamesHubPage?,
        user: MRGSUser?,
        accessToken: MRGSAccessToken?,
        placement: String?
    ) {
        // The sorted map fixes the key order of the query string and thus of the hash over it; for
        // example "appId" comes before "platform" and "t".
        val params: MutableMap<String, String> = TreeMap<String, String> { o1, o2 -> o1.compareTo(o2) }
        params[MRGS_MYGAMES_HUB_PARAM_TS] = MRGS.timeUnix().toString()
        params[MRGS_MYGAMES_HUB_PARAM_PLATFORM] = MRGS_MYGAMES_HUB_PLATFORM_ANDROID
        // The cookie comes from a JVM system property and is added only when that property is set
        // and non-empty.
        val mygamesCookie = System.getProperty(MRGS_MYGAMES_HUB_COOKIE_SYSTEM_PROPERTY)
        if (!mygamesCookie.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_COOKIE] = mygamesCookie
        }

        val app = MRGSApplication.getInstance()
        params[MRGS_MYGAMES_HUB_PARAM_APP_ID] = app.appId
        val appVersion = app.applicationVersion
        if (!appVersion.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_APP_VER] = appVersion
        }
        val build = app.applicationBuild
        if (!build.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_APP_BUILD] = build
        }

        val users = MRGSUsers.getInstance()
        val currentUserId = users.currentUserId
        if (!currentUserId.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_USER_ID] = currentUserId
        }
        val nickname = users.nickname
        if (!nickname.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_NICKNAME] = nickname
        }

        val device = MRGSDevice.getInstance()
        val country = device.country
        if (!country.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_COUNTRY] = country
        }
        val language = device.language
        if (!language.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_LANGUAGE] = language
        }

        val appsflyerId = DeviceUtils.getAppsFlyerId()
        if (!appsflyerId.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_APPSFLYER_ID] = appsflyerId
        }

        if (page != null) {
            var path: String? = ""
            // Page parameters are sorted and pairs with an empty key or value are skipped.
            // Example: {b=2, a=1, c=""} gives "a=1&b=2", which Uri.encode turns into
            // "a%3D1%26b%3D2" so the whole path travels as one parameter.
            for ((key, value) in page.params.toSortedMap()) {
                if (key.isNotEmpty() && value.toString().isNotEmpty()) {
                    if (path!!.isNotEmpty()) {
                        path += "&"
                    }
                    path += "$key=$value"
                }
            }
            // When no pair survives, the path parameter is left out entirely.
            if (path.isNullOrEmpty()) {
                path = null
            }
            if (path != null) {
                params[MRGS_MYGAMES_HUB_PARAM_PATH] = Uri.encode(path)
            }
        }
        if (!placement.isNullOrEmpty()) {
            // Only the path and placement are percent-encoded; every other value is put into the
            // query as given.
            params[MRGS_MYGAMES_HUB_PARAM_PLACEMENT] = MRGSURLEncoder.encodeUTF8(placement)
        }

        if (user != null) {
            val userId = user.userId
            if (!userId.isNullOrEmpty()) {
                params[MRGS_MYGAMES_HUB_PARAM_MYGAMES_USER_ID] = userId
            }
        }
        // The token is sent only while AuthUtils does not consider it expired.
        if (accessToken != null && !AuthUtils.isExpired(accessToken)) {
            params[MRGS_MYGAMES_HUB_PARAM_MYGAMES_ACCESS_TOKEN] = accessToken.accessToken
        }

        val storeCountryCode = DeviceUtils.getGPStoreCountryCode()
        if (!storeCountryCode.isNullOrEmpty()) {
            params[MRGS_MYGAMES_HUB_PARAM_STORE_COUNTRY_CODE] = storeCountryCode
        }

        if (!settings.host.isNullOrEmpty()) {
            var host = settings.host
            try {
                // A value without a scheme, such as "games.example.com", parses with a null host,
                // so the !! throws, the exception is swallowed, and the raw value is kept.
                host = Uri.parse(host).host!!
            } catch (_: Exception) {
            }
            params[MRGS_MYGAMES_HUB_PARAM_HOST] = host
        }

        // Everything after this point runs only when the device identifier is delivered; a null
        // identifier throws inside the callback and nothing is opened.
        device.getOpenUDID { deviceId: String? ->
            params[MRGS_MYGAMES_HUB_PARAM_DEVICE_ID] =
                deviceId!!

            var url: String? = ""
            // Pairs are joined in the map's key order without further encoding.
            for ((key, value) in params) {
                if (url!!.isNotEmpty()) {
                    url += "&"
                }
                url += "$key=$value"
            }

            // generate hash
            var hash = url + "&" +
                    MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" +
                    MRGSApplication.getInstance().appSecret
            hash = MRGS.md5(hash)
            // finally, append all
            url = (MRGService.getInstance() as MRGServiceImpl).host.mrgsHost +
                    "pub/mygamesHub.php?" + url +
                    "&" + "hash=" + hash

            try {
                MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub")

                val context = MRGService.getAppContext()
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK. A failure, such as having no handler for the URL, is
                // logged and not rethrown.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (ex: Exception) {
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", ex)
            }
        }
    }

    companion object {
        private const val NAMESPACE = "MRGSMyGamesAuth"

        // common params
        private const val MRGS_MYGAMES_HUB_COOKIE_SYSTEM_PROPERTY = "mrgs.mygames.operdev"

        private const val MRGS_MYGAMES_HUB_PARAM_TS = "t"
        private const val MRGS_MYGAMES_HUB_PARAM_PLATFORM = "platform"
        private const val MRGS_MYGAMES_HUB_PARAM_APP_ID = "appId"
        private const val MRGS_MYGAMES_HUB_PARAM_APP_VER = "appVersion"
        private const val MRGS_MYGAMES_HUB_PARAM_APP_BUILD = "appBuild"
        private const val MRGS_MYGAMES_HUB_PARAM_USER_ID = "userId"
        private const val MRGS_MYGAMES_HUB_PARAM_NICKNAME = "nickname"
        private const val MRGS_MYGAMES_HUB_PARAM_COUNTRY = "country"
        private const val MRGS_MYGAMES_HUB_PARAM_LANGUAGE = "language"
        private const val MRGS_MYGAMES_HUB_PARAM_APPSFLYER_ID = "appsflyerId"
        private const val MRGS_MYGAMES_HUB_PARAM_DEVICE_ID = "deviceId"
        private const val MRGS_MYGAMES_HUB_PARAM_PATH = "path"
        private const val MRGS_MYGAMES_HUB_PARAM_PLACEMENT = "placement"

        private const val MRGS_MYGAMES_HUB_PARAM_MYGAMES_USER_ID = "mygamesUserId"
        private const val MRGS_MYGAMES_HUB_PARAM_MYGAMES_ACCESS_TOKEN = "mygamesAccessToken"

        private const val MRGS_MYGAMES_HUB_PARAM_STORE_COUNTRY_CODE = "storeCountryCode"
        private const val MRGS_MYGAMES_HUB_PARAM_HOST = "host"

        private const val MRGS_MYGAMES_HUB_COOKIE = "cookie"

        // constant params
        private const val MRGS_MYGAMES_HUB_PLATFORM_ANDROID = "Android"
    }
}
