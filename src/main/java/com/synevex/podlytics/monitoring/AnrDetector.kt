package com.synevex.podlytics.monitoring

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.synevex.podlytics.attributes.CustomAttributesManager
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.session.SessionManager
import com.synevex.podlytics.user.UserManager
import com.synevex.podlytics.utils.DeviceInfoCollector
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * ANR Detector using watchdog thread approach
 */
class AnrDetector(
    private val sessionManager: SessionManager?,
    private val deviceInfoCollector: DeviceInfoCollector,
    private val enableAnrReport: Boolean
) {

    // Configuration
    private val tag = SdkConstants.Logging.TAG

    // ANR Detection thresholds
    private val defaultAnrTimeoutMs = SdkConstants.AnrDetection.DEFAULT_ANR_TIMEOUT_MS

    private val pingIntervalMs = SdkConstants.AnrDetection.PING_INTERVAL_MS

    // ANR Reporting limits
    private val maxAnrReportsPerSession = SdkConstants.ErrorReporting.MAX_ANR_REPORTS_PER_SESSION
    private val minTimeBetweenAnrsMs = SdkConstants.ErrorReporting.MIN_TIME_BETWEEN_ANRS_MS // 30 seconds

    // Watchdog state
    private var watchdogThread: Thread? = null
    private val isRunning = AtomicBoolean(false)
    private val isPaused = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    // Ping-pong mechanism
    private val lastPingTime = AtomicLong(0)
    private val lastPongTime = AtomicLong(0)
    private val pingLock = ReentrantLock()

    // ANR tracking
    // State variables
    private var anrTimeoutMs: Long = defaultAnrTimeoutMs
    private var isDebugMode: Boolean = false
    private var anrReportsInSession: Int = 0
    private var lastAnrReportTime: Long = 0
    private var currentAnrStartTime: Long = 0
    private val isAnrInProgress = AtomicBoolean(false)

    // Callback for ANR events
    private var anrCallback: AnrCallback? = null

    /**
     * Callback interface for ANR events
     */
    interface AnrCallback {
        fun onAnrDetected(duration: Long, isForeground: Boolean, threadDump: String)
        fun onAnrResolved(totalDuration: Long)
    }

    /**
     * Set callback for ANR events
     */
    fun setAnrCallback(callback: AnrCallback?) {
        this.anrCallback = callback
    }

    /**
     * Configure ANR detector with timeout and debug mode
     */
    fun configure(timeoutMs: Long = defaultAnrTimeoutMs, debugMode: Boolean = false) {
        // Values below one ping interval are raised to 1000 ms, since checks only run once per
        // second. For example, configure(500) stores 1000.
        this.anrTimeoutMs = timeoutMs.coerceAtLeast(pingIntervalMs) // 1 second minimum safety
        this.isDebugMode = debugMode
    }

    /**
     * Start ANR monitoring (skipped in debug mode)
     */
    fun start() {
        if (isRunning.get()) {
            return
        }

        // Skip ANR monitoring in debug mode
        if (isDebugMode) {
            // isDebugMode is read only here, so configure() must be called before start() to take
            // effect.
            return
        }

        isRunning.set(true)
        isPaused.set(false)
        // Silence is measured from this moment, not from the epoch or an earlier run.
        lastPongTime.set(System.currentTimeMillis())
        // Report counters reset on every start, so the per-session limits count from the latest
        // start().
        anrReportsInSession = 0
        lastAnrReportTime = 0

        // Start watchdog thread
        watchdogThread = Thread({
            watchdogLoop()
        }, "AnrWatchdog").apply {
            // Daemon, so the watchdog never keeps the process alive on its own.
            isDaemon = true
            start()
        }
    }

    /**
     * Stop ANR monitoring
     */
    fun stop() {
        if (!isRunning.get()) {
            return
        }

        isRunning.set(false)
        watchdogThread?.let { thread ->
            thread.interrupt()
            try {
                // The interrupt wakes the loop from Thread.sleep. The join is still bounded so
                // stop() cannot block its caller for more than 2 seconds.
                thread.join(2000) // Wait up to 2 seconds
            } catch (e: InterruptedException) {
                // Restores the caller's interrupt flag, which catching InterruptedException
                // clears.
                Thread.currentThread().interrupt()
            }
        }
        // Cleared so a later start() creates a fresh thread.
        watchdogThread = null

        // Resolve any in-progress ANR
        if (isAnrInProgress.get()) {
            // Closes an open ANR so the callback still gets onAnrResolved after monitoring stops.
            resolveAnr()
        }
    }

    /**
     * Pause ANR monitoring temporarily
     */
    fun pause() {
        if (isRunning.get()) {
            isPaused.set(true)
        }
    }

    /**
     * Resume ANR monitoring after pause
     */
    fun resume() {
        if (isRunning.get()) {
            // The time spent paused is not silence, so measuring restarts from the resume.
            lastPongTime.set(System.currentTimeMillis())
            isPaused.set(false)
        }
    }

    /**
     * Main watchdog loop
     */
    private fun watchdogLoop() {
        // With reporting disabled the thread returns at once and no pings are ever posted.
        if (enableAnrReport) {
            try {
                while (isRunning.get() && !Thread.currentThread().isInterrupted) {
                    if (isPaused.get()) {
                        // While paused no pings are sent, but the loop keeps waking so stop() is
                        // noticed within one interval.
                        Thread.sleep(pingIntervalMs)
                        continue
                    }

                    // Send ping to main thread
                    val pingStartTime = System.currentTimeMillis()
                    // The ping is posted before the sleep, so the main thread has a full interval
                    // to answer before the check.
                    sendPingToMainThread(pingStartTime)

                    // Wait for ping interval
                    Thread.sleep(pingIntervalMs)

                    // Check if main thread responded
                    checkForAnr(pingStartTime)
                }
            } catch (e: InterruptedException) {
                // Thread was interrupted, exit gracefully
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                Log.e(tag, "ANR Report is disabled.")
            }
        }
    }

    /**
     * Send ping to main thread
     */
    private fun sendPingToMainThread(pingTime: Long) {
        pingLock.withLock {
            lastPingTime.set(pingTime)

            // This runnable runs only after the main looper drains earlier messages. While the
            // main thread is blocked, lastPongTime keeps its old value.
            mainHandler.post {
                pingLock.withLock {
                    lastPongTime.set(System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * Check if ANR condition is met
     */
    private fun checkForAnr(pingStartTime: Long) {
        val currentTime = System.currentTimeMillis()
        val lastPong = lastPongTime.get()
        val timeSinceLastPong = currentTime - lastPong
        // Any pong written at or after this ping's start counts as a reply, even one that answers
        // a later ping.
        val hasResponse = lastPong >= pingStartTime

        // Check if we haven't received a pong (response to our ping) and time since last pong is too long
        if (!hasResponse && timeSinceLastPong > anrTimeoutMs) {
            if (!isAnrInProgress.get()) {
                // New ANR detected
                handleAnrDetected(timeSinceLastPong)
            } else {
                // ANR already in progress and the main thread is still silent: it stays open
                // until the main thread answers.
            }
        } else if (isAnrInProgress.get() && hasResponse) {
            // ANR has been resolved
            resolveAnr()
        }
    }

    /**
     * Handle new ANR detection
     */
    private fun handleAnrDetected(anrDuration: Long) {

        // Suppressed ANRs never set isAnrInProgress, so they produce no onAnrResolved either.
        if (!shouldReportAnr()) {
            return
        }

        isAnrInProgress.set(true)
        // Backdated by the gap already observed, so the total includes the time before detection.
        // For example, a 5800 ms gap seen at t=20000 gives a start of 14200. Resolving at t=23000
        // then reports 8800 ms.
        currentAnrStartTime = System.currentTimeMillis() - anrDuration

        // Failures here skip the counter update, so a failed report does not use up the session
        // quota or start the 30 s spacing.
        try {
            // Capture comprehensive thread dump on background thread
            val threadDump = captureThreadDump()

            // Determine if app is in foreground
            val isForeground = isAppInForeground()

            // Report ANR immediately
            reportAnr(anrDuration, isForeground, threadDump)

            // Update reporting state
            anrReportsInSession++
            lastAnrReportTime = System.currentTimeMillis()
        } catch (e: Exception) {
            // Ignore ANR reporting errors
        }
    }

    /**
     * Resolve ANR when main thread responds
     */
    private fun resolveAnr() {
        if (!isAnrInProgress.get()) {
            return
        }

        val totalDuration = System.currentTimeMillis() - currentAnrStartTime
        isAnrInProgress.set(false)
        currentAnrStartTime = 0

        // Notify callback of resolution
        anrCallback?.onAnrResolved(totalDuration)
    }

    /**
     * Capture comprehensive thread dump including main thread and all other threads
     */
    private fun captureThreadDump(): String {
        return try {
            val threadDumpBuilder = StringBuilder()
            val currentTime = System.currentTimeMillis()

            // Add header information
            threadDumpBuilder.append("=== ANR Thread Dump ===\n")
            threadDumpBuilder.append("Timestamp: $currentTime\n")
            threadDumpBuilder.append("Process ID: ${android.os.Process.myPid()}\n")
            threadDumpBuilder.append("Thread ID: ${android.os.Process.myTid()}\n")
            threadDumpBuilder.append("ANR Timeout: ${anrTimeoutMs}ms\n\n")

            // Get all thread stack traces
            val allStackTraces = Thread.getAllStackTraces()
            // With 30 threads, the dump holds the main thread plus 20 others and ends with "... 9
            // more threads not shown" (30 - 1 - 20).
            val maxThreadsToCapture = SdkConstants.ErrorReporting.MAX_THREADS_IN_DUMP // Limit number of threads
            val maxStackTraceDepth = SdkConstants.ErrorReporting.MAX_STACK_TRACE_DEPTH // Limit stack trace depth

            // Find and add main thread information first
            val mainThread = Looper.getMainLooper().thread
            // The main thread section is written first and only if the thread appears in the
            // snapshot.
            allStackTraces[mainThread]?.let { stackTrace ->
                threadDumpBuilder.append("=== MAIN THREAD (${mainThread.name}) ===\n")
                threadDumpBuilder.append("State: ${mainThread.state}\n")
                threadDumpBuilder.append("Priority: ${mainThread.priority}\n")
                threadDumpBuilder.append("Is Alive: ${mainThread.isAlive}\n")
                threadDumpBuilder.append("Stack Trace:\n")

                // Limit stack trace depth
                stackTrace.take(maxStackTraceDepth).forEach { element ->
                    threadDumpBuilder.append("  at $element\n")
                }

                if (stackTrace.size > maxStackTraceDepth) {
                    // For example, a 40-frame stack prints 15 frames followed by "... 25 more
                    // frames".
                    threadDumpBuilder.append("  ... ${stackTrace.size - maxStackTraceDepth} more frames\n")
                }
                threadDumpBuilder.append("\n")
            }

            // Add other threads (limited count)
            var threadsProcessed = 0
            // Map iteration order is unspecified, so which 20 non-main threads are included is
            // arbitrary.
            allStackTraces.forEach { (thread, stackTrace) ->
                if (thread != mainThread && threadsProcessed < maxThreadsToCapture) {

                    threadDumpBuilder.append("=== THREAD (${thread.name}) ===\n")
                    threadDumpBuilder.append("State: ${thread.state}\n")
                    threadDumpBuilder.append("Priority: ${thread.priority}\n")
                    threadDumpBuilder.append("Is Daemon: ${thread.isDaemon}\n")
                    threadDumpBuilder.append("Stack Trace:\n")

                    // Limit stack trace depth
                    stackTrace.take(maxStackTraceDepth).forEach { element ->
                        threadDumpBuilder.append("  at $element\n")
                    }

                    if (stackTrace.size > maxStackTraceDepth) {
                        threadDumpBuilder.append("  ... ${stackTrace.size - maxStackTraceDepth} more frames\n")
                    }
                    threadDumpBuilder.append("\n")

                    threadsProcessed++
                }
            }

            // Add summary if there are more threads
            if (allStackTraces.size - 1 > maxThreadsToCapture) { // -1 for main thread
                threadDumpBuilder.append("... ${allStackTraces.size - 1 - maxThreadsToCapture} more threads not shown\n\n")
            }

            // Add memory information
            val runtime = Runtime.getRuntime()
            threadDumpBuilder.append("=== MEMORY INFO ===\n")
            // Integer division truncates. For example, 1,572,864 bytes prints as 1MB.
            threadDumpBuilder.append("Used Memory: ${(runtime.totalMemory() - runtime.freeMemory()) / SdkConstants.Storage.BYTES_IN_MB}MB\n")
            threadDumpBuilder.append("Free Memory: ${runtime.freeMemory() / SdkConstants.Storage.BYTES_IN_MB}MB\n")
            threadDumpBuilder.append("Total Memory: ${runtime.totalMemory() / SdkConstants.Storage.BYTES_IN_MB}MB\n")
            threadDumpBuilder.append("Max Memory: ${runtime.maxMemory() / SdkConstants.Storage.BYTES_IN_MB}MB\n")

            threadDumpBuilder.toString()
        } catch (e: Exception) {
            // Return error description instead of the dump
            "Error capturing thread dump: ${e.message}"
        }
    }


    /**
     * Check if app is in foreground
     */
    private fun isAppInForeground(): Boolean {
        // With no session manager, or if the check throws, the ANR is reported as background.
        return try {
            // An active session is treated as foreground
            sessionManager?.hasActiveSession() ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Record ANR attributes and notify callback
     */
    private fun reportAnr(duration: Long, isForeground: Boolean, threadDump: String) {

        try {
            // Set custom attributes
            CustomAttributesManager.setAttribute("anr_duration_ms", duration.toString())
            CustomAttributesManager.setAttribute("anr_foreground", isForeground.toString())
            CustomAttributesManager.setAttribute("anr_detection_method", "watchdog")
            CustomAttributesManager.setAttribute(
                "anr_thread_count", Thread.getAllStackTraces().size.toString()
            )

            // Add device info
            try {
                // A device-info failure is contained here, so the session, user and callback steps
                // below still run.
                val deviceInfo = deviceInfoCollector.collectBasicDeviceInfo()
                CustomAttributesManager.setAttribute("anr_device_model", deviceInfo.model)
                CustomAttributesManager.setAttribute("anr_os_version", deviceInfo.osVersion)

                // Add memory info
                val memoryInfo = deviceInfoCollector.collectMemoryInfo()
                CustomAttributesManager.setAttribute(
                    "anr_memory_used_mb", memoryInfo.usedMemoryMB.toString()
                )
                CustomAttributesManager.setAttribute(
                    "anr_memory_available_mb", memoryInfo.availableMemoryMB.toString()
                )
            } catch (e: Exception) {
                // Ignore device info errors
            }

            // Add session info
            sessionManager?.getCurrentSessionId()?.let { sessionId ->
                CustomAttributesManager.setAttribute("anr_session_id", sessionId)
            }

            // Add user info if available
            UserManager.getCurrentUserId()?.let { userId ->
                CustomAttributesManager.setAttribute(
                    "anr_user_id", userId.take(8) + "..."
                ) // Truncated
            }

            // Notify callback
            anrCallback?.onAnrDetected(duration, isForeground, threadDump)

        } catch (e: Exception) {
            // Passed on to handleAnrDetected, which then leaves the quota and spacing untouched
            throw e
        }
    }

    /**
     * Check if ANR should be reported based on rate limiting
     */
    private fun shouldReportAnr(): Boolean {
        // Disabled reporting makes every detection a no-op, even if a watchdog is somehow running.
        if (!enableAnrReport) {
            return false
        }
        val currentTime = System.currentTimeMillis()

        // Check session limit
        if (anrReportsInSession >= maxAnrReportsPerSession) {
            // At most 5 reports per start(). The sixth and later ANRs are dropped.
            return false
        }

        // Check rate limiting
        if (lastAnrReportTime > 0 && (currentTime - lastAnrReportTime) < minTimeBetweenAnrsMs) {
            // lastAnrReportTime of 0 means nothing has been reported yet. Otherwise reports must
            // be at least 30 s apart: after one at t=100000, the next is allowed from t=130000.
            return false
        }

        return true
    }


    /**
     * Clean up resources
     */
    fun cleanup() {
        // stop() runs before the callback is cleared, so an in-progress ANR is still resolved to
        // the listener.
        stop()
        anrCallback = null
    }
}
