/*
 * Tracks pending network subscriptions per user and polls the CRM server until each one is
 * confirmed or expires. addWatch records a watch and saves the list under a user-defaults key, and
 * restoreAndRun reloads that list and calls run. Each loop pass in run drops expired watches,
 * waits, polls, then drops confirmed watches, saving after each change. The wait doubles from 5 to
 * at most 3600 seconds. pollSubscriptions sends one request per distinct non-empty user id and
 * reports newly confirmed networks through onNetworksSubscribed; the copy-on-write list is shared
 * by callers and the loop.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps track of pending network subscriptions and polls the CRM API
 * until they are confirmed or expire.
 */
internal class SubscriptionWatcher(
    private val crmApi: CrmServerApi,
    private val langProvider: () -> String,
    private val sezamUserIdProvider: () -> String?,
    private val onNetworksSubscribed: (List<MRGSCRMSubscription>) -> Unit
) {

    /**
     * One pending subscription: timestamp is its creation time in Unix seconds, an expiresAt of 0
     * means no subscription expiry, and crmNotified is volatile because the poll loop sets it
     * while persist reads it.
     */
    private class Watch(
        val network: MRGSCRMNetwork,
        val userId: String,
        val timestamp: Int,
        val expiresAt: Long,
        @Volatile var crmNotified: Boolean
    ) {
        fun isExpired(now: Int): Boolean {
            // Watch expires after 24 hours or when subscription expires
            if (now - timestamp > 86400) return true
            // Example: with timestamp 1000 and now 87401 the age is 86401, over the 86400 limit,
            // so the watch expires even when expiresAt is 0.
            if (expiresAt > 0 && now >= expiresAt) return true
            return false
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("network", network.name)
                put("userId", userId)
                put("timestamp", timestamp)
                put("expiresAt", expiresAt)
                put("crmNotified", crmNotified)
            }
        }

        companion object {
            @Throws(JSONException::class)
            fun fromJson(json: JSONObject): Watch {
                // An unknown network name makes valueOf throw and a missing timestamp throws
                // JSONException; a missing userId gives an empty string, which polling skips.
                return Watch(
                    network = MRGSCRMNetwork.valueOf(json.getString("network")),
                    userId = json.optString("userId"),
                    timestamp = json.getInt("timestamp"),
                    expiresAt = json.optLong("expiresAt", 0L),
                    crmNotified = json.optBoolean("crmNotified", false)
                )
            }
        }
    }

    private val watches = CopyOnWriteArrayList<Watch>()

    @Volatile
    private var runningJob: Job? = null

    fun addWatch(network: MRGSCRMNetwork, userId: String, expiresAt: Long = 0L) {
        // Remove old watches for same user+network
        watches.removeAll { it.userId == userId && it.network == network }
        // The new watch starts unconfirmed with a fresh 24-hour window; adding does not start
        // polling, so run must be called.
        watches.add(Watch(network, userId, MRGS.timeUnix(), expiresAt, false))
        persist()
    }

    /**
     * Restores watches from persistent storage and starts the polling loop if needed.
     */
    suspend fun restoreAndRun() {
        try {
            val stored = MRGS.getUserDefaults("games.my.mrgs.auth.crm.subscription_watches", null)
            if (!stored.isNullOrEmpty()) {
                val array = JSONArray(stored)
                // Only when stored data exists, the in-memory list is replaced by it, dropping any
                // watch added before the restore.
                watches.clear()
                for (i in 0 until array.length()) {
                    try {
                        watches.add(Watch.fromJson(array.getJSONObject(i)))
                    } catch (e: Exception) {
                        MRGSLog.error("MRGSCRM couldn't parse subscription watch, cause: ", e)
                    }
                }
            }
            if (watches.isNotEmpty()) {
                run()
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSCRM couldn't restore subscription watches, cause: ", e)
        }
    }

    /**
     * Starts the polling loop. Idempotent — stops any running loop first.
     */
    suspend fun run() {
        stop()
        if (watches.isEmpty()) return

        // coroutineScope waits for the launched job, so run suspends until the loop ends or stop
        // cancels runningJob.
        coroutineScope {
            runningJob = launch {
                var waitTimeSec = 5L

                while (isActive && watches.isNotEmpty()) {
                    // Remove expired watches
                    val timeNow = MRGS.timeUnix()
                    watches.removeAll { it.isExpired(timeNow) }
                    persist()

                    if (watches.isEmpty()) break

                    // The delay comes before the poll, so the first request goes out about 5
                    // seconds after start.
                    delay(TimeUnit.SECONDS.toMillis(waitTimeSec))

                    try {
                        pollSubscriptions()
                        // If the poll throws partway, flagged watches stay in the list, but they
                        // are not reported again because pollSubscriptions checks crmNotified.
                        watches.removeAll { it.crmNotified }
                        persist()
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSCRM#run failed, cause: ${e.message}")
                        // Cancellation ends the loop; any other failure is only logged and retried
                        // on the next pass.
                        if (e is CancellationException) break
                    }

                    // The wait grows 5, 10, 20 … 2560 seconds, then is capped at 3600, whether or
                    // not the poll succeeded.
                    waitTimeSec = (waitTimeSec * 2).coerceAtMost(3600L)
                }
            }
        }
    }

    fun stop() {
        runningJob?.let {
            if (it.isActive) it.cancel()
        }
        runningJob = null
    }

    private suspend fun pollSubscriptions() {
        val lang = langProvider()
        val sezamUserId = sezamUserIdProvider()

        // One request per distinct non-empty user id
        val userIds = watches.map { it.userId }.filter { it.isNotEmpty() }.distinct()

        for (userId in userIds) {
            val serverSubscriptions = crmApi.getSubscriptions(userId, lang, sezamUserId)
            val newlySubscribed = mutableListOf<MRGSCRMSubscription>()

            for (watch in watches.filter { it.userId == userId }) {
                val serverInfo = serverSubscriptions.firstOrNull { it.network == watch.network }
                // Only the first server entry for the network is checked, and a positive
                // subscribedAt counts as confirmation.
                if (!watch.crmNotified && serverInfo != null && serverInfo.subscribedAt > 0) {
                    watch.crmNotified = true
                    newlySubscribed.add(Subscription(watch.network, serverInfo.subscribedAt))
                }
            }

            if (newlySubscribed.isNotEmpty()) {
                onNetworksSubscribed(newlySubscribed)
            }
        }
    }

    private fun persist() {
        if (watches.isEmpty()) {
            // An empty list clears the key instead of storing an empty array, so restoreAndRun
            // then finds nothing.
            MRGS.setUserDefaults("games.my.mrgs.auth.crm.subscription_watches", null)
        } else {
            val array = JSONArray()
            for (watch in watches) {
                array.put(watch.toJson())
            }
            MRGS.setUserDefaults("games.my.mrgs.auth.crm.subscription_watches", array.toString())
        }
    }
}
