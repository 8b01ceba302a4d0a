package com.synevex.podlytics.storage

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.error.CrashReport
import com.synevex.podlytics.network.ApiResponse
import com.synevex.podlytics.network.ApiService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Drains the pending report queue from storage to the API. A handler thread handles scheduling and
 * battery checks, and an IO coroutine scope does the sending. Both sending paths share one
 * isProcessing flag, so at most one drain runs at a time.
 */
class ReportProcessor( 
    private val context: Context, 
    private val storage: CrashReportStorage, 
    private val apiService: ApiService 
) { 
    

    /** Tag for logging purposes */
    private val tag = SdkConstants.Logging.TAG
    
    /** Name of the background thread for processing operations */
    private val backgroundThreadName = SdkConstants.ReportProcessing.BACKGROUND_THREAD_NAME
    
    /** Interval for periodic report sending (5 minutes) */
    private val periodicSendIntervalMS = SdkConstants.ReportProcessing.PERIODIC_SEND_INTERVAL_MS // 5 minutes
    
    /** Threshold for immediate sending (number of reports) */
    private val immediateSendThreshold = SdkConstants.ReportProcessing.IMMEDIATE_SEND_THRESHOLD 
    
    /** Battery aware sending delay */
    private val batteryAwareDelayMS = SdkConstants.ReportProcessing.BATTERY_AWARE_DELAY_MS // 30 seconds delay when battery is low
    
    /** Maximum retry attempts for failed send operations */
    private val maxRetryAttempts = SdkConstants.Network.DEFAULT_MAX_RETRY_ATTEMPTS 
    
    /** Delay between retry attempts */
    private val retryDelayMS = SdkConstants.Network.DEFAULT_RETRY_DELAY_MS // 5 seconds between retries
    
    /** Battery level threshold for low battery mode */
    private val lowBatteryThreshold = SdkConstants.Network.LOW_BATTERY_THRESHOLD 
    
    /** Battery level threshold for critical battery mode */
    private val criticalBatteryThreshold = SdkConstants.Network.CRITICAL_BATTERY_THRESHOLD 
    
    /** Marker file for persistent network failures */
    private val persistentFailureFile = SdkConstants.Network.PERSISTENT_FAILURE_FILE 
    
    /** Background thread */
    private var backgroundThread: HandlerThread? = null 
    
    /** Background thread handler */
    private var backgroundHandler: Handler? = null 

    /** Coroutine scope for processing operations */
    private val processingScope = CoroutineScope(Dispatchers.IO + SupervisorJob()) 
    
    /** Flag to prevent concurrent processing */
    private val isProcessing = AtomicBoolean(false) 
    
    /** Flag to track if processor is started */
    private val isStarted = AtomicBoolean(false) 
    
    /** Time of the last processing run */
    private val lastProcessingTime = AtomicLong(0L) 

    /** JSON serialization configuration */
    private val json = Json { 
        // Fields in stored JSON that CrashReport does not declare are skipped instead of failing
        // the decode.
        ignoreUnknownKeys = true 
        encodeDefaults = true 
    } 

    /** Runnable for periodic report sending */
    private val periodicSendRunnable = object : Runnable { 
        override fun run() { 
            // stop() removes the callback, but a run already dequeued can still arrive, so it
            // exits before doing work or rescheduling itself.
            if (!isStarted.get()) { 
                return 
            } 

            logPurple("D", "⏰ PERIODIC_PROCESSING_TRIGGER - Periodic processing triggered") 

            // This only launches a coroutine and returns, so the next run is scheduled about 5
            // minutes (300000 ms) after this one starts, not after sending ends.
            processReportsWithBatteryAwareness() 

            // Schedule next run
            backgroundHandler?.postDelayed(this, periodicSendIntervalMS) 
        } 
    } 

    /**
     * Logs a message using the specified log level
     * 
     * @param logLevel The log level ("E" for Error, "I" for Info, "W" for Warn, "D" for Debug)
     * @param message The message to log
     */
    private fun logPurple(logLevel: String, message: String) { 
        when (logLevel) { 
            "E" -> Log.e(tag, message) 
            "I" -> Log.i(tag, message) 
            "W" -> Log.w(tag, message) 
            "D" -> Log.d(tag, message) 
        }
    }
    
    /**
     * Creates a persistent marker file to indicate network failures
     * 
     * Used to prevent repeated network attempts when connectivity issues persist
     */
    private fun createPersistentFailureMarker() { 
        try { 
            logPurple("W", "🚫 NETWORK_FAILURE_MARKER_CREATE - Creating persistent network failure marker") 
            val failureFile = File(context.filesDir, persistentFailureFile) 
            // Only the file's existence is checked; the timestamp written into it is never read
            // back.
            failureFile.writeText(System.currentTimeMillis().toString()) 
            logPurple("I", "✅ NETWORK_FAILURE_MARKER_CREATED - Persistent failure marker created") 
        } catch (e: Exception) { 
            logPurple("E", "💥 NETWORK_FAILURE_MARKER_FAILED - Failed to create failure marker: ${e.message}") 
        } 
    } 
    
    /**
     * Checks if a persistent failure marker exists
     * 
     * @return true if failure marker exists, false otherwise
     */
    private fun hasPersistentFailureMarker(): Boolean { 
        return try { 
            val failureFile = File(context.filesDir, persistentFailureFile) 
            val hasMarker = failureFile.exists() 
            
            if (hasMarker) { 
                // While this marker exists, both sending paths return early. Within this class,
                // only start() removes it.
                logPurple("W", "⚠️ NETWORK_FAILURE_MARKER_EXISTS - Persistent network failure marker exists, skipping network operations") 
            } 
            
            hasMarker 
        } catch (e: Exception) { 
            logPurple("E", "💥 NETWORK_FAILURE_MARKER_CHECK_FAILED - Failed to check failure marker: ${e.message}") 
            false 
        } 
    } 
    
    /**
     * Clears the persistent failure marker file
     * 
     * Called when the processor is started
     */
    private fun clearPersistentFailureMarker() { 
        try { 
            logPurple("D", "🔄 NETWORK_FAILURE_MARKER_CLEAR - Clearing persistent network failure marker") 
            val failureFile = File(context.filesDir, persistentFailureFile) 
            
            if (failureFile.exists()) { 
                // The result of delete() is not checked; the success log is written either way.
                failureFile.delete() 
                logPurple("I", "✅ NETWORK_FAILURE_MARKER_CLEARED - Persistent failure marker cleared") 
            } 
        } catch (e: Exception) { 
            logPurple("E", "💥 NETWORK_FAILURE_MARKER_CLEAR_FAILED - Failed to clear failure marker: ${e.message}") 
        } 
    } 
    
    /**
     * Starts the report processor and schedules periodic sending
     * 
     * Creates background thread and schedules periodic processing
     */
    fun start() { 
        // The compare-and-set means only the first of several concurrent calls creates the thread
        // and handler.
        if (isStarted.compareAndSet(false, true)) { 
            logPurple("I", "🚀 REPORT_PROCESSOR_START - Starting ReportProcessor") 

            // Clear any existing failure markers
            clearPersistentFailureMarker() 

            // Start background thread
            backgroundThread = HandlerThread(backgroundThreadName).apply { 
                start() 
                backgroundHandler = Handler(looper) 
            } 

            // Schedule periodic sending
            logPurple("I", "🔄 PERIODIC_PROCESSING_SCHEDULED - Periodic processing scheduled every ${periodicSendIntervalMS / 1000}s") 
            // Posting without a delay makes the first processing run happen as soon as the thread
            // starts.
            backgroundHandler?.post(periodicSendRunnable) 

            logPurple("I", "✅ REPORT_PROCESSOR_STARTED - ReportProcessor started successfully") 
        } else {
            logPurple("W", "⚠️ REPORT_PROCESSOR_ALREADY_STARTED - ReportProcessor already started") 
        }
    } 
    
    /**
     * Stops the report processor and cleans up resources
     * 
     * Cancels all pending operations and stops background thread
     */
    fun stop() { 
        if (isStarted.compareAndSet(true, false)) { 
            logPurple("I", "🛑 REPORT_PROCESSOR_STOP - Stopping ReportProcessor") 

            backgroundHandler?.removeCallbacks(periodicSendRunnable) 
            // quit() drops queued messages, including delayed low-battery runs and scheduled
            // report retries.
            backgroundThread?.quit() 
            backgroundThread = null 
            backgroundHandler = null 
            // Only the scope's children are cancelled, coroutines already sending among them, so
            // a later start() can launch again. The flag is cleared for a run cancelled before it
            // began.
            processingScope.coroutineContext.cancelChildren() 
            isProcessing.set(false) 

            logPurple("I", "✅ REPORT_PROCESSOR_STOPPED - ReportProcessor stopped successfully") 
        } 
    } 
    
    /**
     * Triggers immediate processing of pending reports
     * 
     * Called when immediate sending is needed
     */
    fun triggerImmediateProcessing() { 
        if (!isStarted.get()) { 
            logPurple("W", "⚠️ IMMEDIATE_PROCESSING_REJECTED - ReportProcessor not started") 
            return 
        } 

        logPurple("I", "🚀 IMMEDIATE_PROCESSING_TRIGGERED - Triggering immediate report processing") 
        // Runs on the background thread, so the battery reads and the processing decision happen
        // off the caller's thread.
        backgroundHandler?.post { 
            processReportsWithBatteryAwareness() 
        } 
    } 
    
    /**
     * Processes reports with battery awareness
     * 
     * Adjusts processing behavior based on battery level and charging status
     */
    private fun processReportsWithBatteryAwareness() { 
        val batteryLevel = getBatteryLevel() 
        val isCharging = isBatteryCharging() 

        logPurple("D", "🔋 BATTERY_CHECK - Battery level: $batteryLevel%, Charging: $isCharging") 

        when { 
            // The critical check must come first: any level at or below 10 is also at or below 20
            // and would otherwise fall into the delay branch.
            batteryLevel <= criticalBatteryThreshold && !isCharging -> { 
                logPurple("W", "⚠️ CRITICAL_BATTERY_MODE - Critical battery level, processing only critical reports") 
                processOnlyCriticalReports() 
            } 
            batteryLevel <= lowBatteryThreshold && !isCharging -> { 
                logPurple("W", "🔋 LOW_BATTERY_MODE - Low battery level, delaying processing") 
                // Delay processing when battery is low
                backgroundHandler?.postDelayed({ 
                    processReports() 
                }, batteryAwareDelayMS) 
            }
            else -> { 
                logPurple("D", "🔋 NORMAL_BATTERY_MODE - Normal battery level, processing all reports") 
                processReports() 
            } 
        } 
    } 
    
    /**
     * Processes only critical reports (fatal or requiring immediate sending)
     * 
     * Used in critical battery mode to save power
     */
    private fun processOnlyCriticalReports() { 
        // The flag is shared with processReports(), so critical and normal draining never overlap.
        // The finally block resets it, even on early returns.
        if (!isProcessing.compareAndSet(false, true)) { 
            logPurple("D", "⏭️ CRITICAL_PROCESSING_SKIP - Critical processing already in progress") 
            return 
        } 

        logPurple("I", "🚨 CRITICAL_PROCESSING_START - Starting critical reports processing") 

        processingScope.launch { 
            try { 
                if (hasPersistentFailureMarker()) { 
                    logPurple("W", "🚫 CRITICAL_PROCESSING_BLOCKED - Skipping due to persistent failure marker") 
                    return@launch 
                } 

                if (!isNetworkAvailable()) { 
                    logPurple("W", "📡 CRITICAL_PROCESSING_NO_NETWORK - No network available for critical processing") 
                    return@launch 
                } 

                var processedCount = 0 
                var reportJson: String? 

                while (true) { 
                    // The queue is read from its head, so a report that is not critical ends this
                    // loop: it is neither sent nor marked as sent, and waits for normal processing.
                    reportJson = storage.getNextPendingReport() 
                    if (reportJson == null) { 
                        logPurple("D", "📭 CRITICAL_PROCESSING_QUEUE_EMPTY - No more reports to process") 
                        break 
                    } 

                    // Check if this is a critical report
                    if (isCriticalReport(reportJson)) { 
                        logPurple("I", "🚨 CRITICAL_REPORT_SENDING - Sending critical report") 
                        val success = sendReportWithRetry(reportJson) 

                        if (success) { 
                            storage.markReportAsSent(reportJson) 
                            processedCount++ 
                            logPurple("I", "✅ CRITICAL_REPORT_SENT - Critical report sent successfully") 
                        } else { 
                            logPurple("E", "❌ CRITICAL_REPORT_FAILED - Critical report failed to send") 
                            break 
                        } 
                    } else { 
                        logPurple("D", "⏸️ CRITICAL_PROCESSING_STOP - Next report is not critical, leaving it for normal processing") 
                        break 
                    }
                } 

                if (processedCount > 0) { 
                    logPurple("I", "✅ CRITICAL_PROCESSING_SUCCESS - Critical processing completed: $processedCount reports sent") 
                } 
            } catch (e: Exception) { 
                logPurple("E", "💥 CRITICAL_PROCESSING_EXCEPTION - Exception in critical processing: ${e.message}") 
            } finally { 
                isProcessing.set(false) 
            } 
        } 
    } 
    
    /**
     * Processes all pending reports
     * 
     * Main processing method that handles the normal operation flow
     */
     private fun processReports() { 
        // If a run is already active, this call is dropped rather than queued. The next periodic
        // or immediate trigger picks the work up.
        if (!isProcessing.compareAndSet(false, true)) { 
            logPurple("D", "⏭️ PROCESSING_SKIP - Report processing already in progress") 
            return 
        } 

        logPurple("I", "📤 REPORT_PROCESSING_START - Starting report processing") 

        processingScope.launch { 
            try { 
                if (hasPersistentFailureMarker()) { 
                    logPurple("W", "🚫 PROCESSING_BLOCKED - Skipping due to persistent failure marker") 
                    return@launch 
                } 

                // The time is recorded once the marker check passes, even if the network check
                // below then aborts the run.
                lastProcessingTime.set(System.currentTimeMillis()) 

                if (!isNetworkAvailable()) { 
                    logPurple("W", "📡 PROCESSING_NO_NETWORK - No network available for processing") 
                    return@launch 
                } 

                val queueStats = storage.getQueueStats() 
                logPurple("I", "📊 PROCESSING_STATS - Starting with ${queueStats.pendingCount} pending reports") 

                var processedCount = 0 
                var failedCount = 0 

                var reportJson: String? 
                while (true) { 
                    reportJson = storage.getNextPendingReport() 
                    if (reportJson == null) { 
                        logPurple("D", "📭 PROCESSING_QUEUE_EMPTY - No more reports to process") 
                        break 
                    } 

                    logPurple("D", "📤 SENDING_REPORT - Attempting to send report") 
                    val success = sendReportWithRetry(reportJson) 

                    if (success) { 
                        storage.markReportAsSent(reportJson) 
                        processedCount++ 
                        logPurple("I", "✅ REPORT_SENT_SUCCESS - Report sent successfully") 
                    } else { 
                        failedCount++ 
                        logPurple("E", "❌ REPORT_SEND_FAILED - Report failed to send") 

                        // Schedule retry for this report
                        scheduleRetryForFailedReport(reportJson) 
                        // Draining stops at the first failure, so later reports wait for the next
                        // trigger.
                        break 
                    } 
                } 

                if (processedCount > 0 || failedCount > 0) { 
                    logPurple("I", "📋 PROCESSING_SUMMARY - Processing completed: $processedCount sent, $failedCount failed") 
                } 
            } catch (e: Exception) { 
                logPurple("E", "💥 PROCESSING_EXCEPTION - Exception in report processing: ${e.message}") 
            } finally { 
                isProcessing.set(false) 
            } 
        } 
    } 
    
    /**
     * Sends a report with retry mechanism
     * 
     * @param reportJson The serialized crash report JSON
     * @return true if sent successfully, false if all retries failed
     */
    private suspend fun sendReportWithRetry(reportJson: String): Boolean { 
        var currentAttempt = 0 
        logPurple("I", "🔄 SEND_WITH_RETRY_START - Starting send with retry logic") 

        while (currentAttempt < maxRetryAttempts) { 
            try { 
                logPurple("D", "📤 SEND_ATTEMPT - Attempt ${currentAttempt + 1}/$maxRetryAttempts")

                // Decoding happens inside the attempt. Storage drops a report that does not decode
                // before it gets here, so a malformed one never counts as a network failure.
                val crashReport = json.decodeFromString<CrashReport>(reportJson) 
                logPurple("D", "📄 REPORT_DESERIALIZED - Report deserialized: ${crashReport.exceptionName}") 

                logPurple("I", "🌐 API_CALL_START - Making API call to send crash report")

                // Worst case with 3 attempts: two 5 s waits, so about 10 s plus three API call
                // times before giving up.
                when (val response = apiService.sendCrashReport(crashReport)) { 
                    is ApiResponse.Success -> { 
                        logPurple("I", "✅ API_CALL_SUCCESS - Crash report sent successfully (status: ${response.statusCode})") 

                        return true 
                    } 
                    is ApiResponse.Error -> { 
                        logPurple("E", "❌ API_CALL_ERROR - API error: ${response.message} (status: ${response.statusCode})") 

                        // A 4xx response returns at once without creating the failure marker.
                        // Other error codes fall through and are retried.
                        if (response.statusCode in 400..499) { 
                            logPurple("E", "🚫 CLIENT_ERROR - Client error, not retrying")
                            return false 
                        } 
                    } 
                    is ApiResponse.Loading -> { 
                        // Loading is treated like a failed attempt: the counter advances and the
                        // delay applies.
                        logPurple("D", "⏳ API_CALL_LOADING - API call in loading state") 

                    } 
                }

                currentAttempt++ 

                if (currentAttempt < maxRetryAttempts) { 
                    logPurple("W", "⏳ RETRY_DELAY - Waiting ${retryDelayMS}ms before retry") 

                    delay(retryDelayMS) 
                } 
            } catch (e: Exception) { 
                logPurple("E", "💥 SEND_ATTEMPT_EXCEPTION - Exception in send attempt: ${e.message}") 

                currentAttempt++ 

                if (currentAttempt < maxRetryAttempts) { 
                    logPurple("W", "⏳ RETRY_DELAY_EXCEPTION - Waiting ${retryDelayMS}ms before retry after exception") 

                    delay(retryDelayMS) 
                } 
            } 
        } 

        logPurple("E", "❌ SEND_WITH_RETRY_FAILED - All retry attempts failed, creating failure marker") 

        // Reached only after every attempt fails without a 4xx, whether from errors, Loading or
        // exceptions. The marker then blocks all later processing until the next start().
        createPersistentFailureMarker() 
        return false 
    } 
    
    /**
     * Schedules a retry for a failed report
     * 
     * @param reportJson The serialized crash report JSON
     */
    private fun scheduleRetryForFailedReport(reportJson: String) { 
        logPurple("W", "⏰ SCHEDULING_RETRY - Scheduling retry for failed report") 

        // Fires 10 s later (2 × 5 s), under the isProcessing guard, so it never overlaps a drain.
        // The report is retried only while it still heads the queue, where markReportAsSent looks
        // for it; a drain has sent it otherwise.
        backgroundHandler?.postDelayed({ 
            processingScope.launch { 
                if (!isProcessing.compareAndSet(false, true)) return@launch 
                try { 
                    logPurple("I", "🔄 RETRY_ATTEMPT - Retrying failed report") 

                    if (storage.getNextPendingReport() == reportJson && sendReportWithRetry(reportJson)) { 
                        storage.markReportAsSent(reportJson) 
                    } 
                } finally { 
                    isProcessing.set(false) 
                } 
            } 
        }, retryDelayMS * 2) 
    } 
    
    /**
     * Checks if network connectivity is available
     * 
     * @return true if network is available, false otherwise
     */
    private fun isNetworkAvailable(): Boolean { 
        return try { 
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? 
            connectivityManager?.let { manager ->
                val activeNetwork = manager.activeNetwork 
                // Any active network with capabilities counts as available; whether it actually
                // reaches the internet is not checked.
                val networkCapabilities = manager.getNetworkCapabilities(activeNetwork) 
                networkCapabilities != null 
            } ?: false 
        } catch (e: Exception) { 
            // If we can't determine network status, assume it's available
            true 
        } 
    } 
    
    /**
     * Gets the current battery level
     * 
     * @return Battery level as percentage (0-100)
     */
    private fun getBatteryLevel(): Int { 
        return try { 
            // With a null receiver this returns the last sticky battery intent and registers
            // nothing, so nothing needs unregistering.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) 
            val level = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1 
            val scale = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1 

            // Level is scaled to a percentage with integer division, e.g. level 45 with scale 50
            // gives 90. Missing or invalid extras give 100, which selects normal mode.
            if (level >= 0 && scale > 0) level * 100 / scale else 100 
        } catch (e: Exception) { 
            logPurple("E", "💥 BATTERY_LEVEL_CHECK_FAILED - Failed to get battery level: ${e.message}") 
            100 // Assume full battery if we can't determine level
        } 
    } 
    
    /**
     * Checks if the device is currently charging
     * 
     * @return true if charging, false otherwise
     */
    private fun isBatteryCharging(): Boolean { 
        return try { 
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) 
            val status = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1 
            // A full battery counts as charging, so a full device on a charger never enters the
            // low or critical modes.
            status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || 
                     status == android.os.BatteryManager.BATTERY_STATUS_FULL 
        } catch (e: Exception) { 
            logPurple("E", "💥 BATTERY_CHARGING_CHECK_FAILED - Failed to check battery charging status: ${e.message}") 
            false // Assume not charging if we can't determine status
        } 
    } 
    
    /**
     * Checks if a report is critical (fatal or requiring immediate sending)
     * 
     * @param reportJson The serialized crash report JSON
     * @return true if the report is critical, false otherwise
     */
    private fun isCriticalReport(reportJson: String): Boolean { 
        return try { 
            val crashReport = json.decodeFromString<CrashReport>(reportJson) 
            // A report that cannot be decoded counts as non-critical and is skipped in critical
            // mode.
            crashReport.isFatal || crashReport.requiresImmediateSending() 
        } catch (e: Exception) { 
            logPurple("E", "💥 CRITICAL_REPORT_CHECK_FAILED - Failed to check if report is critical: ${e.message}") 
            false // Assume non-critical if we can't determine
        } 
    } 
    
    /**
     * Checks if immediate sending is needed based on queue state
     * 
     * Triggers immediate processing if pending reports reach the threshold
     */
    fun checkForImmediateSending() { 
        val queueStats = storage.getQueueStats() 

        // With a threshold of 5, a queue of 5 or more pending reports triggers a run. Below that,
        // reports wait for the 5-minute periodic run.
        if (queueStats.pendingCount >= immediateSendThreshold) { 
            triggerImmediateProcessing() 
        } 
    } 
}
