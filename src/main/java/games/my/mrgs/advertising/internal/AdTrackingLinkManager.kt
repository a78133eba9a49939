/*
 * Queues ad tracking URLs and sends each one as an HTTP GET on a single background executor,
 * retrying failures and persisting whatever is still pending. Links come in through addLinks, or
 * are restored from storage once by prepare. runExecutor then works through a snapshot of the
 * shared readyLinks list for as long as the manager is not shut down. onStart allows sending, and
 * onStop halts it and writes the pending links out. Atomic flags coordinate the callers with the
 * one worker.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.LazyThreadSafetyMode
import org.json.JSONObject

class AdTrackingLinkManager internal constructor(
    private val client: RestClient,
    private val executor: ExecutorService,
    private val storage: AdTrackingLinkStorage,
    private val readyLinks: MutableList<AdTrackingLink>
) {

    private val isRunning = AtomicBoolean(false)
    /**
     * Starts true, so nothing is sent until onStart is called, even if links were added earlier.
     */
    private val isShutDown = AtomicBoolean(true)
    private val isPrepared = AtomicBoolean(false)
    /**
     * Set when links are added, so a pass that is already running triggers another pass for links
     * that missed its snapshot.
     */
    private val hasUpdates = AtomicBoolean(false)

    private constructor() : this(
        client = RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor())
            .build(),
        executor = Executors.newSingleThreadExecutor(),
        storage = AdTrackingLinkStorage(),
        readyLinks = Collections.synchronizedList(mutableListOf<AdTrackingLink>())
    )

    fun addLinks(context: Context, links: List<String>) {
        MRGSLog.d("MRGSAdvertising(LinkManager) add links: ${links.size}")
        links.forEach { link ->
            readyLinks.add(AdTrackingLink(link))
        }
        hasUpdates.set(true)
        runExecutor(context.applicationContext)
    }

    fun prepare(context: Context) {
        // compareAndSet makes the restore run at most once per instance, however often prepare is
        // called.
        if (isPrepared.compareAndSet(false, true)) {
            executor.submit {
                synchronized(readyLinks) {
                    val restoredLinks = storage.read(context)
                    MRGSLog.d("MRGSAdvertising(LinkManager) restored links: ${restoredLinks.size}")
                    readyLinks.addAll(restoredLinks)
                }
                runExecutor(context.applicationContext)
            }
        }
    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        runExecutor(context.applicationContext)
    }

    fun onStop(context: Context) {
        // A running loop checks this flag before each link, so it stops after the request in
        // progress and then saves.
        isShutDown.set(true)
        saveLinks(context.applicationContext)
    }

    private fun saveLinks(context: Context) {
        val timeStart = System.currentTimeMillis()
        synchronized(readyLinks) {
            MRGSLog.d("MRGSAdvertising(LinkManager) save links: ${readyLinks.size}")
            storage.write(context, readyLinks)
        }
        MRGSLog.d("MRGSAdvertising(LinkManager) save ended: ${System.currentTimeMillis() - timeStart}ms")
    }

    fun runExecutor(context: Context) {
        // getAndSet claims the running flag, so at most one pass is in flight. Callers that lose
        // the race return early and rely on hasUpdates to get a later pass.
        if (readyLinks.isEmpty() || isShutDown.get() || isRunning.getAndSet(true)) {
            return
        }

        executor.submit {
            val runningQueue = LinkedBlockingQueue<AdTrackingLink>()
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready links: ${readyLinks.size}")
                // Links added after this copy are not sent in this pass; they wait in readyLinks
                // for the next one.
                runningQueue.addAll(readyLinks)
            }
            while (!isShutDown.get()) {
                if (runningQueue.isEmpty()) break
                MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${runningQueue.size}")
                val nextLink = runningQueue.poll()
                try {
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${nextLink!!.link}")
                    val request = HttpRequest.Builder().apply {
                        url(nextLink.link)
                        get()
                    }.build()
                    val response: HttpResponse = client.newCall(request).execute()
                    // A failed response with code 0 neither throws nor counts an attempt. The link
                    // stays in readyLinks and is tried again on a later pass.
                    if (response.isSuccessful) {
                        readyLinks.remove(nextLink)
                    } else if (response.code() != 0) {
                        throw IOException("code: ${response.code()}, message: ${response.message()}")
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $e")
                    // Each pass tries a link at most once. Failures 1 through 10 keep it, and the
                    // 11th removes it and reports it through the tracker.
                    if (nextLink != null && nextLink.attempts.incrementAndGet() > 10) {
                        readyLinks.remove(nextLink)
                        trackFailedSending(nextLink, e.message ?: "Unknown io exception.")
                    }
                }
            }

            // isRunning is cleared before hasUpdates is checked, so the follow-up runExecutor call
            // is not rejected by its own running check.
            saveLinks(context)
            isRunning.set(false)
            if (hasUpdates.compareAndSet(true, false)) {
                runExecutor(context)
            }
        }
    }

    private fun trackFailedSending(link: AdTrackingLink, errorMessage: String = "") {
        val eventParams = mutableMapOf(
            "customString1" to "advertising_tracking_error",
            "customParams" to JSONObject(
                mapOf(
                    "link" to link.link,
                    "errorMessage" to errorMessage
                )
            ).toString()
        )
        MRGSTracker.trackEvent("advertising_tracking_error", eventParams)
    }

    companion object {
        /**
         * Built on the first getInstance call, with 30-second connect and read timeouts and a
         * single-thread executor.
         */
        private val INSTANCE: AdTrackingLinkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AdTrackingLinkManager()
        }

        @JvmStatic
        fun getInstance(): AdTrackingLinkManager = INSTANCE
    }
}
