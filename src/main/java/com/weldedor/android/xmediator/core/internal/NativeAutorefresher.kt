/*
 * Keeps a native ad loading in the background and hands a ready one to the presenter once the
 * refresh timer has fired. configure picks the mode: with autorefresh enabled it starts a timer
 * and the first load, otherwise it loads only when autoload is on. Each load result goes to the
 * backoff, whose retry builds a fresh NativeAd. After presentIfReady hands an ad over, the next
 * one starts loading at once. readyToPresent links timer and presentation, so an ad is handed over
 * only after the timer has elapsed and the current ad is ready.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.api.DefaultRefreshTimerFactory
import com.etermax.xmediator.core.domain.core.Either
import com.etermax.xmediator.core.domain.native_.NativeAd
import com.etermax.xmediator.core.utils.formatUuid
import com.etermax.xmediator.core.utils.logging.AdTypeLogger
import com.etermax.xmediator.core.utils.logging.Level
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class NativeAutorefresher(
    private val config: NativeAdConfig,
    private val timerFactory: DefaultRefreshTimerFactory,
    private val backoff: AutorefreshBackoff,
    private val logger: AdTypeLogger,
    private val autoloadEnabled: Boolean,
) {
    private val requestIds: UuidProvider = DefaultUuidProvider()

    private val contexts = CoroutineContexts()
    /**
     * Logs uncaught errors from coroutines in scope and in the timer's context at debug level
     * only.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        logger.log(level = Level.DEBUG) { "Autorefresh error. { error: $throwable }" }
    }
    /**
     * SupervisorJob lets one failed load fail alone without cancelling timer handling or other
     * loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + contexts.main.value + exceptionHandler)

    internal var presenter: AutorefreshAdPresenter? = null
    private var nativeAd: NativeAd? = null
    private var refreshTimer: RefreshTimer? = null

    /**
     * Set by the timer and cleared only when an ad is actually handed over, so an elapsed timer
     * waits for the ad to become ready.
     */
    private var readyToPresent = false

    internal fun configure(autorefreshTime: AutorefreshTime, visibilityCheckerHandler: VisibilityCheckerHandler) {
        logger.log(level = Level.DEBUG) { "Configure autorefresh. { autorefreshTime: $autorefreshTime }" }
        when (autorefreshTime) {
            is AutorefreshEnabled -> {
                // The timer runs on the background context, while its events move back to scope
                // through onEventCallback. The cast requires the handler to be a
                // DefaultVisibilityCheckerHandler and throws otherwise.
                val timer = timerFactory.create(
                    coroutineScope = SupervisorJob() + contexts.background.value + exceptionHandler,
                    adType = "Native-Autorefresh",
                    requestId = formatUuid(UUID.randomUUID()),
                    beingShownFlow = (visibilityCheckerHandler as DefaultVisibilityCheckerHandler).beingShownFlow,
                )
                refreshTimer = timer
                val onEventCallback: () -> Unit = { scope.launch { onTimerElapsed() } }
                // Delivers an event that was already pending before onEvent is attached.
                if (timer.hasPendingEvent) {
                    onEventCallback()
                }
                timer.onEvent = onEventCallback
                timer.start(ms = autorefreshTime.autorefreshTime)

                // The first ad is created and its load launched alongside the timer, so loading
                // starts before any timer event is handled.
                val newNativeAd = NativeAd(
                    UUID.randomUUID().toString(),
                    config.name,
                    config.placementId,
                    config.partnerConfigurations,
                    config.dependencies,
                )
                nativeAd = newNativeAd
                scope.launch { loadAd(newNativeAd) }
            }
            is AutorefreshDisabled, AutorefreshNotConfigured -> {
                // No timer in this mode; when autoload is off, no ad is loaded either.
                refreshTimer = null
                if (autoloadEnabled) {
                    logger.log(level = Level.DEBUG) { "Autoload." }
                    val newNativeAd = NativeAd(
                        UUID.randomUUID().toString(),
                        config.name,
                        config.placementId,
                        config.partnerConfigurations,
                        config.dependencies,
                    )
                    nativeAd = newNativeAd
                    scope.launch { loadAd(newNativeAd) }
                }
            }
        }
    }

    internal suspend fun presentIfReady() {
        if (readyToPresent) {
            nativeAd?.takeIf(NativeAd::isReady)?.let { nativeAd ->
                logger.log(level = Level.INFO) { "Refreshing ad." }
                // Flag and field are cleared before the presenter runs, so the same ad is never
                // handed over twice and the next timer event waits for its replacement.
                readyToPresent = false
                this.nativeAd = null
                presenter?.shouldPresentAd(nativeAd)
                // The replacement starts loading right after the hand-over, ready for the next
                // timer event.
                val newNativeAd = NativeAd(
                    UUID.randomUUID().toString(),
                    config.name,
                    config.placementId,
                    config.partnerConfigurations,
                    config.dependencies,
                )
                this.nativeAd = newNativeAd
                scope.launch { loadAd(newNativeAd) }
            }
        }
    }

    private suspend fun loadAd(nativeAd: NativeAd) {
        logger.log(level = Level.DEBUG) { "Loading autorefresh. { na_id: ${nativeAd.uuid} }" }
        when (val result = nativeAd.load()) {
            is Either.Success -> {
                logger.log(level = Level.DEBUG) { "Load autorefresh success { na_id: ${nativeAd.uuid} }" }
                // Success resets the retry timer and sets the retry delay back to zero.
                backoff.retryTimer.reset()
                backoff.retryDelay = 0L
            }
            is Either.Error -> {
                logger.log(level = Level.DEBUG) { "Load autorefresh failure. { na_id: ${nativeAd.uuid}, error: ${result.error} }" }
                // The retry replaces the failed ad with a new NativeAd and loads it through this
                // same method, so repeated failures keep passing through the backoff.
                backoff.scheduleRetry(
                    oldNa = true,
                    refreshForFailure = {
                        val newNativeAd = NativeAd(
                            UUID.randomUUID().toString(),
                            config.name,
                            config.placementId,
                            config.partnerConfigurations,
                            config.dependencies,
                        )
                        this.nativeAd = newNativeAd
                        scope.launch { loadAd(newNativeAd) }
                    }
                )
            }
        }
    }

    private suspend fun onTimerElapsed() {
        // Used only for the log; presentIfReady checks readiness itself.
        val isReady = nativeAd?.isReady() == true
        logger.log(level = Level.DEBUG) { "Autorefresh timer elapsed. { isReady: $isReady }" }
        // Set before checking, so if the ad is not ready yet the request stays pending for a later
        // presentIfReady call.
        readyToPresent = true
        presentIfReady()
    }
}
