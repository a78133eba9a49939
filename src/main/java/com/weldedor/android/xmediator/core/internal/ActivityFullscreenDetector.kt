/*
 * Tracks whether one activity leaves the foreground and comes back, to report when a fullscreen
 * view seems to have opened and then closed. start registers the detector as an application-wide
 * lifecycle listener and schedules the show callback after showDelay. A pause of the watched
 * activity cancels that pending callback and sets wasPaused. The resume that follows schedules the
 * close callback after closeDelay. Both jobs run in one scope, pass Stopwatch timings to their
 * callbacks, and checkMissing logs how late each fired; stop unregisters and drops the activity
 * and callbacks.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.etermax.xmediator.core.utils.XMediatorToggles
import com.etermax.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the pause and resume events of an activity.
 * A delayed job is launched when the detector is registered and cancelled if the activity pauses,
 * and another delayed job is launched when the activity resumes after having been paused.
 */
internal class ActivityFullscreenDetector(
    private val name: String,
    private val activity: Activity,
    private val contexts: CoroutineContexts,
    private val showDelay: Long,
    private val closeDelay: Long,
    private val logTag: String,
) : Application.ActivityLifecycleCallbacks {

    /**
     * Starts empty and is filled only by a successful start, so lifecycle events before then or
     * after stop match no activity. It is held weakly so the detector does not keep the activity
     * alive.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    /**
     * SupervisorJob keeps a failing show or close job from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + contexts.main.value)

    /**
     * Set by a pause of the watched activity and cleared by the next resume, so only a resume that
     * follows a pause schedules the close callback.
     */
    private var wasPaused = false
    /**
     * Guards against registering twice; a second start while registered only replaces the
     * callbacks and launches no new show job.
     */
    private var isRegistered = false

    private var showCallback: FullscreenShowCallback? = null
    private var closeCallback: FullscreenCloseCallback? = null

    // Jobs to track pending callbacks
    private var pauseJob: Job? = null
    private var resumeJob: Job? = null

    private val pauseStopwatch = Stopwatch()
    private val resumeStopwatch = Stopwatch()

    fun start(showCallback: FullscreenShowCallback, closeCallback: FullscreenCloseCallback) {
        // On an invalid state it returns before storing anything, so the earlier callbacks and
        // registration stay as they were.
        if (!canStart(activity)) {
            XMediatorLogger.warning(tag = logTag) { "$name Activity ${activity::class.java.name} is not in a valid state. Won't start detector." }
            return
        }

        this.activityRef = WeakReference(activity)
        this.closeCallback = closeCallback
        this.showCallback = showCallback

        if (!isRegistered) {
            try {
                // Removing first drops any earlier copy of this listener from the application, so
                // callbacks are not delivered twice.
                activity.application.unregisterActivityLifecycleCallbacks(this)
                activity.application.registerActivityLifecycleCallbacks(this)
                isRegistered = true
                XMediatorLogger.info(tag = logTag) { "$name Registered for ${activity::class.java.name} with close delay $closeDelay and show delay $showDelay" }

                // Read again inside the job: subtracting its elapsed value from showDelay shortens
                // the wait by time already passed, and a non-positive result makes delay return at
                // once.
                pauseStopwatch.startTime = pauseStopwatch.clock.now()
                // pauseDelayProcessed stops when the wait ends, while delayMeasurement keeps
                // running through the callback, so checkMissing can compare the wait with the
                // total time.
                val pauseDelayProcessed = Stopwatch()
                pauseDelayProcessed.startTime = pauseDelayProcessed.clock.now()
                val delayMeasurement = Stopwatch()
                delayMeasurement.startTime = delayMeasurement.clock.now()

                // Cancels any leftover job before replacing it, so at most one show job is
                // pending.
                pauseJob?.cancel()
                pauseJob = null

                pauseJob = scope.launch {
                    delay(showDelay - pauseStopwatch.elapsed())
                    pauseDelayProcessed.stop()

                    // Runs only if the job was not cancelled by a pause in the meantime
                    this@ActivityFullscreenDetector.showCallback?.onShowClose(pauseStopwatch.elapsed())
                    checkMissing(delayMeasurement, pauseDelayProcessed.elapsed(), showDelay, "show close callback")
                }
            } catch (e: Exception) {
                // Failures are only logged; isRegistered stays false, so a later start tries
                // again.
                XMediatorLogger.warning(tag = logTag) { "$name Failed to register: $e" }
            }
        }
    }

    internal fun canStart(activity: Activity): Boolean {
        // With validation switched off, any activity is accepted.
        if (!XMediatorToggles.fullscreenDetectorValidateActivity)
            return true
        // Only lifecycle-aware activities can be checked for RESUMED; others go straight to the
        // finishing and destroyed checks.
        if (activity is LifecycleOwner && activity.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            ).not()
        ) {
            XMediatorLogger.warning(tag = logTag) { "$name Activity is not resumed. Won't start detector." }
            return false
        }
        return activity.isFinishing.not() && activity.isDestroyed.not()
    }

    fun stop() {
        if (isRegistered) {
            try {
                // If the activity has already been collected, the unregister call is skipped but
                // isRegistered is still reset.
                activityRef.get()?.application?.unregisterActivityLifecycleCallbacks(this)
                isRegistered = false
                XMediatorLogger.debug(tag = logTag) { "$name Unregistered" }
            } catch (e: Exception) {
                XMediatorLogger.warning(tag = logTag) { "$name Failed to unregister: $e" }
            }
        }

        // A job still pending after this finds null callbacks and invokes nothing, though its
        // checkMissing still logs.
        activityRef.clear()
        closeCallback = null
        showCallback = null
    }

    override fun onActivityPaused(pausedActivity: Activity) {
        // The listener sees every activity of the application, so events for any other activity
        // are ignored.
        if (pausedActivity == activityRef.get()) {
            // Cancel the pending job launched on registration since the activity paused
            pauseJob?.cancel()
            pauseJob = null

            wasPaused = true
            XMediatorLogger.info(tag = logTag) { "$name onPause for ${pausedActivity::class.java.name}" }
        }
    }

    override fun onActivityResumed(resumedActivity: Activity) {
        if (resumedActivity == activityRef.get() && wasPaused) {
            XMediatorLogger.info(tag = logTag) { "$name onActivityResumed (was paused) for ${resumedActivity::class.java.name}" }
            // Same timing scheme as the show job in start, measured from this resume against
            // closeDelay.
            resumeStopwatch.startTime = resumeStopwatch.clock.now()

            val resumeDelayProcessed = Stopwatch()
            resumeDelayProcessed.startTime = resumeDelayProcessed.clock.now()
            val delayMeasurement = Stopwatch()
            delayMeasurement.startTime = delayMeasurement.clock.now()

            resumeJob?.cancel()
            resumeJob = null

            // Cleared before launching, so a later resume without a new pause schedules nothing.
            wasPaused = false
            resumeJob = scope.launch {
                delay(closeDelay - resumeStopwatch.elapsed())
                resumeDelayProcessed.stop()
                closeCallback?.onClosed(resumeStopwatch.elapsed())

                checkMissing(delayMeasurement, resumeDelayProcessed.elapsed(), closeDelay, "close callback")
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(destroyedActivity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    /**
     * Example: with definedDelay 1000, a total of 3000 ms exceeds it by 2000, above the 1500 ms
     * margin, and logs a warning; a total of 2000 ms exceeds it by 1000 and is logged only at
     * debug level.
     */
    private fun checkMissing(delayMeasurement: Stopwatch, callbackProcessedTimeMs: Long, definedDelay: Long, name: String) {
        val elapsedTimeMillis = delayMeasurement.elapsed()
        if (elapsedTimeMillis - definedDelay > 1500) {
            XMediatorLogger.warning(tag = logTag) {
                "${this.name} Missing $name detected after ${elapsedTimeMillis}ms " +
                        "(configured: ${definedDelay}ms, actually delayed: ${callbackProcessedTimeMs})"
            }
        } else {
            XMediatorLogger.debug(tag = logTag) { "${this.name} Missing $name detected after ${elapsedTimeMillis}ms (actually delayed: ${callbackProcessedTimeMs})" }
        }
    }
}
