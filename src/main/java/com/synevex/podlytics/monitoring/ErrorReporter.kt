/*
 * Turns handled exceptions, uncaught exceptions and ANR events into CrashReport objects and hands
 * them to CrashReportStorage as JSON. Each record call logs, passes a shared per-minute and
 * per-hour rate limit, and builds a report enriched with device, session, user and custom
 * attribute data. Handled exceptions and ANRs are then stored on an IO coroutine, while uncaught
 * exceptions are stored by blocking the calling thread. The storage, processor, device info
 * collector and session manager are injected through the internal setters and should be set before
 * recording; otherwise report creation or storage fails and is only logged. After a successful
 * store, reports ranked above WARNING ask ReportProcessor to check for immediate sending.
 */
package com.synevex.podlytics.monitoring

import android.util.Log

import com.synevex.podlytics.attributes.CustomAttributesManager
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.error.CrashReport
import com.synevex.podlytics.error.ErrorLevel
import com.synevex.podlytics.error.ErrorType
import com.synevex.podlytics.error.MemoryMetadata
import com.synevex.podlytics.error.Metadata
import com.synevex.podlytics.error.SessionInfo
import com.synevex.podlytics.error.User
import com.synevex.podlytics.session.SessionManager
import com.synevex.podlytics.storage.CrashReportStorage
import com.synevex.podlytics.storage.ReportProcessor
import com.synevex.podlytics.user.UserManager
import com.synevex.podlytics.utils.DeviceInfoCollector

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Centralized error recording system
 * Handles exception recording and ANR capture with immediate storage
 */
class ErrorReporter {
    private val tag = SdkConstants.Logging.TAG
    /**
     * Both limits are applied in checkRateLimit, where a report must pass the hourly cap and then
     * the per-minute cap before it is built.
     */
    private val maxReportsPerMinute = SdkConstants.ErrorReporting.MAX_REPORTS_PER_MINUTE
    private val maxReportsPerHour = SdkConstants.ErrorReporting.MAX_REPORTS_PER_HOUR
    private val rateLimitWindowMS = SdkConstants.ErrorReporting.RATE_LIMIT_WINDOW_MS // 1 minute
    private val hourlyLimitWindowMS = SdkConstants.ErrorReporting.HOURLY_LIMIT_WINDOW_MS // 1 hour
    /**
     * Used to warn in validateInputParameters and to cut messages in all three create methods; a
     * longer message keeps this many characters plus a truncation suffix.
     */
    private val maxMessageLength = SdkConstants.ErrorReporting.MAX_MESSAGE_LENGTH
    /**
     * Applies to exception stack traces and to ANR thread dumps alike, each cut to this many
     * characters plus the same suffix.
     */
    private val maxStacktraceLength = SdkConstants.ErrorReporting.MAX_STACK_TRACE_LENGTH

    /**
     * Nullable until setStorageComponents runs; while it is null, both store paths log
     * NULL_STORAGE and drop the report after it has already been built and counted.
     */
    internal var crashReportStorage: CrashReportStorage? = null
    internal var reportProcessor: ReportProcessor? = null
    /**
     * Required by all three create methods, which throw IllegalStateException while it is null, so
     * no report is stored; collectSessionInfo instead falls back to placeholder values.
     */
    private var deviceInfoCollector: DeviceInfoCollector? = null
    /**
     * Optional: when null, the session ID comes only from currentSessionId, and if that is null
     * too, reports carry unknown-session.
     */
    private var sessionManager: SessionManager? = null

    /**
     * ignoreUnknownKeys only matters for decoding; encodeDefaults makes fields left at their
     * default values still appear in the stored JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Moves storeExceptionReport work off the caller's thread onto the IO dispatcher; one scope is
     * created per reporter and shared by every launch.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    // Rate limiting to prevent flood of crashes
    private val reportCounts = ConcurrentHashMap<Long, AtomicInteger>()
    /**
     * Counts every call that reaches the hourly check since the last reset, including calls later
     * rejected by the per-minute check.
     */
    private val hourlyReportCount = AtomicLong(0)
    /**
     * Start of the current hourly window; it begins at construction, so the first hour is measured
     * from when the reporter is created.
     */
    private val lastHourlyReset = AtomicLong(System.currentTimeMillis())

    // Session context for linking events to sessions
    private var currentSessionId: String? = null
    
    /**
     * Logs a message at the given level ("D", "I", "E" or "W")
     */
    private fun logPurple(level: String, message: String) {
        // Any level string other than the four listed matches no branch, so the log line is
        // silently dropped.
        when (level) {
            "D" -> Log.d(tag, message)
            "I" -> Log.i(tag, message)
            "E" -> Log.e(tag, message)
            "W" -> Log.w(tag, message)
        }
    }

    /**
     * Records a handled exception (caught by try-catch)
     */
    fun recordException(
            exception: Throwable,
            level: ErrorLevel = ErrorLevel.ERROR,
            message: String? = null
    ) {
        // The message only decides which label the logs show; the text stored in the report is
        // chosen in createHandledExceptionReport.
        val logType =
                if (message != null) "\ud83c\udfaf HANDLED_EXCEPTION_WITH_MESSAGE_RECEIVED"
                else "\ud83c\udfaf HANDLED_EXCEPTION_RECEIVED"
        try {
            logPurple("I", "$logType - Processing handled exception: ${exception::class.java.simpleName}")
            // Shows at most 100 characters, preferring the caller's message over the exception's
            // own message.
            logPurple("D", "\ud83d\udccb EXCEPTION_PARAMS - Level: ${level.displayName}, Message: ${message?.take(100) ?: exception.message?.take(100) ?: "null"}")

            // Validate input parameters
            if (!validateInputParameters(exception, level, message)) {
                // Validation runs before the rate limit, so DEBUG and INFO calls are dropped
                // without using up any quota.
                logPurple("W", "\u274c VALIDATION_FAILED - Invalid parameters for exception recording: message=${message}, exception=${exception::class.simpleName}, level=${level}")
                return
            }

            // Check rate limiting
            if (!checkRateLimit()) {
                logPurple("W", "\ud83d\udeab RATE_LIMIT_EXCEEDED - Rate limit exceeded, dropping exception report")
                return
            }

            logPurple("I", "\ud83d\udcdd CREATING_HANDLED_EXCEPTION_REPORT - Creating crash report for handled exception")
            // Throws if deviceInfoCollector is unset; the outer catch then logs
            // HANDLED_EXCEPTION_FAILED and nothing is stored, although the rate-limit counters
            // were already incremented.
            val crashReport = createHandledExceptionReport(exception, level, message)
            logPurple("I", "\ud83d\udcbe STORING_HANDLED_EXCEPTION - Storing handled exception report")
            // Returns as soon as the coroutine is launched, so success or failure of storage is
            // only visible in the logs.
            storeExceptionReport(crashReport)
        } catch (e: Exception) {
            // Catches Exception rather than Throwable, so an Error raised while recording still
            // propagates to the caller.
            logPurple("E", "\ud83d\udca5 HANDLED_EXCEPTION_FAILED - Failed to record exception: ${e.message}")
        }
    }

    /**
     * Records an uncaught exception and stores it synchronously
     */
    fun recordUncaughtException(exception: Throwable, thread: Thread) {
        // Skips validateInputParameters because createUncaughtExceptionReport fixes the level at
        // FATAL, leaving no caller-supplied level to check.
        try {
            logPurple("E", "\ud83d\udea8 UNCAUGHT_EXCEPTION_RECEIVED - Processing uncaught exception from ExceptionHandler")
            // Logs only the exception class, the thread name and the first 100 characters of the
            // message.
            logPurple("D", "\ud83d\udccb UNCAUGHT_EXCEPTION_DETAILS - Exception: ${exception::class.java.simpleName}, Thread: ${thread.name}, Message: ${exception.message?.take(100) ?: "null"}")

            if (!checkRateLimit()) {
                logPurple("W", "\ud83d\udeab RATE_LIMIT_EXCEEDED - Rate limit exceeded for uncaught exception")
                return
            }

            logPurple("I", "\ud83d\udcdd CREATING_UNCAUGHT_EXCEPTION_REPORT - Creating crash report for uncaught exception")
            val crashReport = createUncaughtExceptionReport(exception)
            logPurple("I", "\ud83d\udcbe STORING_UNCAUGHT_EXCEPTION - Storing uncaught exception report (synchronous)")
            // Stores on the calling thread instead of through coroutineScope, so the report has
            // been handed to storage by the time this method returns to its caller.
            storeUncaughtExceptionReportSynchronously(crashReport)
        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 UNCAUGHT_EXCEPTION_FAILED - Failed to record uncaught exception: ${e.message}")
        }
    }

    /**
     * Records ANR (Application Not Responding) event
     */
    fun recordAnr(duration: Long, isForeground: Boolean, threadDump: String) {
        try {
            logPurple("W", "\ud83d\udc0c ANR_RECEIVED - Processing ANR event")
            logPurple("D", "\ud83d\udccb ANR_DETAILS - Duration: ${duration}ms, Foreground: $isForeground, Thread dump length: ${threadDump.length}")

            if (!checkRateLimit()) {
                logPurple("W", "\ud83d\udeab RATE_LIMIT_EXCEEDED - Rate limit exceeded for ANR")
                return
            }

            logPurple("I", "\ud83d\udcdd CREATING_ANR_REPORT - Creating crash report for ANR")
            // The thread dump is not parsed; it is prefixed and stored in the stack trace field of
            // the report metadata.
            val crashReport = createAnrReport(duration, isForeground, threadDump)
            logPurple("I", "\ud83d\udcbe STORING_ANR - Storing ANR report")
            // Uses the same asynchronous path as handled exceptions, so recordAnr returns before
            // the report is written.
            storeExceptionReport(crashReport)
        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 ANR_FAILED - Failed to record ANR: ${e.message}")
        }
    }

    /**
     * Records ANR resolution
     */
    fun recordAnrResolved(totalDuration: Long) {
        try {
            // Only logs: no report is built or stored, and the rate limit is not touched.
            logPurple("I", "\u2705 ANR_RESOLVED - ANR resolved after ${totalDuration}ms")
        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 ANR_RESOLVED_FAILED - Failed to record ANR resolution: ${e.message}")
        }
    }

    /**
     * Validates error level is appropriate for exception reporting
     */
    private fun validateExceptionLevel(level: ErrorLevel): Boolean {
        // Used as an expression, this when must cover every ErrorLevel, so adding a level to the
        // enum stops compilation until it is placed in one of the branches.
        return when (level) {
            ErrorLevel.WARNING, ErrorLevel.ERROR, ErrorLevel.FATAL -> true
            ErrorLevel.DEBUG, ErrorLevel.INFO -> false
        }
    }

    /**
     * Validates input parameters for exception recording
     */
    private fun validateInputParameters(exception: Throwable, level: ErrorLevel, message: String? = null): Boolean {
        logPurple("D", "\ud83d\udd0d PARAMETER_VALIDATION_START - Validating input parameters")

        if (!validateExceptionLevel(level)) {
            logPurple("W", "\u274c INVALID_LEVEL - Validation failed: invalid error level $level")
            return false
        }

        // Additional validation for message if provided
        if (message != null && message.length > maxMessageLength) {
            // An over-long message still passes validation; the create methods cut it to
            // maxMessageLength characters later.
            logPurple("W", "\u26a0\ufe0f MESSAGE_TOO_LONG - Message length ${message.length} exceeds maximum $maxMessageLength, will be truncated")
            // Don't fail, just warn - we'll truncate it
        }

        logPurple("D", "\u2705 VALIDATION_SUCCESS - Validation passed for exception: ${exception::class.simpleName}, level: $level, message: ${message?.take(50) ?: "null"}")
        // The exception argument is only used for this log line, so any Throwable passes.
        return true
    }

    /**
     * Creates crash report for handled exception
     */
    private fun createHandledExceptionReport(
        exception: Throwable,
        level: ErrorLevel,
        customMessage: String? = null
    ): CrashReport {
        logPurple("I", "\ud83c\udfd7\ufe0f HANDLED_EXCEPTION_CREATION_START - Creating handled exception crash report")

        try {
            // Device info is fetched first, so a missing collector fails the whole report before
            // any message or stack trace work is done.
            val deviceInfo =
                    deviceInfoCollector?.collectBasicDeviceInfo()
                            ?: throw IllegalStateException("Device info collector not available")
            logPurple("D", "\ud83d\udcf1 DEVICE_INFO_COLLECTED - Device: ${deviceInfo.model}, OS: ${deviceInfo.osVersion}")

            // Message length validation and truncation
            val message = customMessage ?: exception.message
            // Example: with a maxMessageLength of 100 and a 130-character message, the first 100
            // characters are kept and the 15-character suffix is appended, giving 115. When both
            // the custom and the exception message are null, the stored message stays null.
            val truncatedMessage = if (message != null && message.length > maxMessageLength) {
                logPurple("W", "\u2702\ufe0f MESSAGE_TRUNCATED - Message truncated from ${message.length} to ${maxMessageLength} characters")
                message.substring(0, maxMessageLength.toInt()) + "... (truncated)"
            } else {
                message
            }

            // Stack trace capture
            val stackTrace = try {
                // stackTraceToString includes causes and suppressed exceptions, so nested
                // exceptions can push the text past maxStacktraceLength.
                val fullStackTrace = exception.stackTraceToString()
                if (fullStackTrace.length > maxStacktraceLength) {
                    logPurple("W", "\u2702\ufe0f STACK_TRACE_TRUNCATED - Stack trace truncated from ${fullStackTrace.length} to $maxStacktraceLength characters")
                    fullStackTrace.substring(0, maxStacktraceLength) + "... (truncated)"
                } else {
                    fullStackTrace
                }
            } catch (e: Exception) {
                // A failure here does not abort the report; the fixed placeholder text is stored
                // in place of the stack trace.
                logPurple("E", "\u274c STACK_TRACE_FAILED - Failed to get stack trace: ${e.message}")
                "Stack trace unavailable"
            }

            // Resolve session ID from the session manager, falling back to the cached context
            val actualSessionId = sessionManager?.getCurrentSessionId() ?: currentSessionId
            // Example: if sessionManager returns null but an earlier ID was cached in
            // currentSessionId, the report uses that cached ID; if both are null, the report gets
            // unknown-session.
            logPurple("D", "\ud83c\udd94 SESSION_INFO - Session ID: ${actualSessionId ?: "none"}, User ID: ${UserManager.getCurrentUserId() ?: "none"}")

            // Collect session and user information for exception reporting
            val sessionInfo = collectSessionInfo()
            val user = collectUser()

            // Timestamp, device ID, current thread name and the custom attributes map are all read
            // here, so the report reflects state at the moment of recording, not at the moment the
            // exception was thrown.
            val crashReport = CrashReport(
                deviceId = DeviceIdManager.getDeviceId() ?: "unknown-device",
                timestamp = System.currentTimeMillis(),
                sessionId = actualSessionId ?: "unknown-session",
                exceptionName = exception::class.java.simpleName,
                exceptionMessage = truncatedMessage,
                level = level,
                isFatal = false, // Handled exceptions are not fatal by definition
                errorType = ErrorType.HANDLED_EXCEPTION,
                metadata = Metadata.from(
                    stackTrace = stackTrace,
                    thread = Thread.currentThread().name,
                    memoryMetadata = MemoryMetadata.from(deviceInfo.memoryInfo)
                ),
                sessionInfo = sessionInfo,
                user = user,
                customAttributes = CustomAttributesManager.getAllAttributes()
            )

            logPurple("I", "\u2705 HANDLED_EXCEPTION_CREATION_SUCCESS - Handled exception crash report created successfully")
            return crashReport

        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 HANDLED_EXCEPTION_CREATION_FAILED - Failed to create crash report for handled exception: ${e.message}")
            // Rethrown so the caller's catch logs the failure and skips storage.
            throw e
        }
    }

    /**
     * Creates crash report for uncaught exception
     */
    private fun createUncaughtExceptionReport(exception: Throwable): CrashReport {
        logPurple("I", "\ud83c\udfd7\ufe0f UNCAUGHT_EXCEPTION_CREATION_START - Creating uncaught exception crash report")

        try {
            val deviceInfo =
                    deviceInfoCollector?.collectBasicDeviceInfo()
                            ?: throw IllegalStateException("Device info collector not available")
            logPurple("D", "\ud83d\udcf1 DEVICE_INFO_COLLECTED - Device: ${deviceInfo.model}, OS: ${deviceInfo.osVersion}")

            // Message length validation and truncation
            val message = exception.message ?: "Uncaught exception"
            // The message is never null here because of the fixed fallback text, so unlike the
            // handled path an uncaught report always carries a message.
            val truncatedMessage = if (message.length > maxMessageLength) {
                logPurple("W", "\u2702\ufe0f MESSAGE_TRUNCATED - Message truncated from ${message.length} to ${maxMessageLength} characters")
                message.substring(0, maxMessageLength.toInt()) + "... (truncated)"
            } else {
                message
            }

            // Stack trace capture
            val stackTrace = try {
                val fullStackTrace = exception.stackTraceToString()
                if (fullStackTrace.length > maxStacktraceLength) {
                    logPurple("W", "\u2702\ufe0f STACK_TRACE_TRUNCATED - Stack trace truncated from ${fullStackTrace.length} to $maxStacktraceLength characters")
                    fullStackTrace.substring(0, maxStacktraceLength) + "... (truncated)"
                } else {
                    fullStackTrace
                }
            } catch (e: Exception) {
                logPurple("E", "\u274c STACK_TRACE_FAILED - Failed to get stack trace: ${e.message}")
                "Stack trace unavailable"
            }

            // Resolve session ID from the session manager, falling back to the cached context
            val actualSessionId = sessionManager?.getCurrentSessionId() ?: currentSessionId
            logPurple("D", "\ud83c\udd94 SESSION_INFO - Session ID: ${actualSessionId ?: "none"}, User ID: ${UserManager.getCurrentUserId() ?: "none"}")

            // Collect session and user information for exception reporting
            val sessionInfo = collectSessionInfo()
            val user = collectUser()

            // Level and fatality are fixed at FATAL and true whatever the exception type is.
            val crashReport = CrashReport(
                deviceId = DeviceIdManager.getDeviceId() ?: "unknown-device",
                timestamp = System.currentTimeMillis(),
                sessionId = actualSessionId ?: "unknown-session",
                exceptionName = exception::class.java.simpleName,
                exceptionMessage = truncatedMessage,
                level = ErrorLevel.FATAL,
                isFatal = true,
                errorType = ErrorType.UNCAUGHT_EXCEPTION,
                metadata = Metadata.from(
                    stackTrace = stackTrace,
                    thread = Thread.currentThread().name,
                    memoryMetadata = MemoryMetadata.from(deviceInfo.memoryInfo)
                ),
                sessionInfo = sessionInfo,
                user = user,
                customAttributes = CustomAttributesManager.getAllAttributes()
            )

            logPurple("I", "\u2705 UNCAUGHT_EXCEPTION_CREATION_SUCCESS - Uncaught exception crash report created successfully")
            return crashReport

        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 UNCAUGHT_EXCEPTION_CREATION_FAILED - Failed to create uncaught exception crash report: ${e.message}")
            throw e
        }
    }

    /**
     * Creates crash report for ANR
     */
    private fun createAnrReport(
        duration: Long,
        isForeground: Boolean,
        threadDump: String
    ): CrashReport {
        logPurple("I", "\ud83c\udfd7\ufe0f ANR_CREATION_START - Creating ANR crash report")

        try {
            val deviceInfo =
                    deviceInfoCollector?.collectBasicDeviceInfo()
                            ?: throw IllegalStateException("Device info collector not available")
            logPurple("D", "\ud83d\udcf1 DEVICE_INFO_COLLECTED - Device: ${deviceInfo.model}, OS: ${deviceInfo.osVersion}")

            // Message length validation and truncation
            val message = "Application Not Responding for ${duration}ms" +
                    if (isForeground) " (foreground)" else " (background)"
            // Unlike the other two builders, no truncation log line is written when this message
            // is cut.
            val truncatedMessage = if (message.length > maxMessageLength) {
                message.substring(0, maxMessageLength.toInt()) + "... (truncated)"
            } else {
                message
            }

            // Stack trace/thread dump capture
            val stackTrace = try {
                // The header line counts toward maxStacktraceLength, so the dump itself gets 14
                // fewer characters than the limit.
                val fullThreadDump = "ANR detected:\n" + threadDump
                if (fullThreadDump.length > maxStacktraceLength) {
                    logPurple("W", "\u2702\ufe0f THREAD_DUMP_TRUNCATED - Thread dump truncated from ${fullThreadDump.length} to $maxStacktraceLength characters")
                    fullThreadDump.substring(0, maxStacktraceLength) + "... (truncated)"
                } else {
                    fullThreadDump
                }
            } catch (e: Exception) {
                logPurple("E", "\u274c THREAD_DUMP_FAILED - Failed to process thread dump: ${e.message}")
                "Thread dump unavailable"
            }

            // Resolve session ID from the session manager, falling back to the cached context
            val actualSessionId = sessionManager?.getCurrentSessionId() ?: currentSessionId
            logPurple("D", "\ud83c\udd94 SESSION_INFO - Session ID: ${actualSessionId ?: "none"}, User ID: ${UserManager.getCurrentUserId() ?: "none"}")

            // Collect session and user information for exception reporting
            val sessionInfo = collectSessionInfo()
            val user = collectUser()

            // exceptionName is the fixed text ANR, and the metadata thread is the thread that
            // called recordAnr, which is not necessarily the thread that was blocked.
            val crashReport = CrashReport(
                deviceId = DeviceIdManager.getDeviceId() ?: "unknown-device",
                timestamp = System.currentTimeMillis(),
                sessionId = actualSessionId ?: "unknown-session",
                exceptionName = "ANR",
                exceptionMessage = truncatedMessage,
                level = ErrorLevel.ERROR,
                isFatal = false, // ANRs are not technically fatal
                errorType = ErrorType.ANR,
                metadata = Metadata.from(
                    stackTrace = stackTrace,
                    thread = Thread.currentThread().name,
                    memoryMetadata = MemoryMetadata.from(deviceInfo.memoryInfo)
                ),
                sessionInfo = sessionInfo,
                user = user,
                customAttributes = CustomAttributesManager.getAllAttributes()
            )

            logPurple("I", "\u2705 ANR_CREATION_SUCCESS - ANR crash report created successfully")
            return crashReport

        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 ANR_CREATION_FAILED - Failed to create ANR crash report: ${e.message}")
            throw e
        }
    }

    /**
     * Synchronously stores an uncaught exception report, blocking until storage returns
     */
    private fun storeUncaughtExceptionReportSynchronously(crashReport: CrashReport) {
        try {
            logPurple("I", "\ud83d\uddc4\ufe0f SYNCHRONOUS_STORAGE_START - Starting synchronous crash report storage for uncaught exception")

            logPurple("D", "\ud83d\udcc4 JSON_SERIALIZATION_START - Serializing crash report to JSON")
            val reportJson =
                    try {
                        val startTime = System.currentTimeMillis()
                        val result = json.encodeToString(crashReport)
                        // The duration is measured only for the log line and does not affect the
                        // result.
                        val duration = System.currentTimeMillis() - startTime
                        logPurple("D", "\ud83d\udcc4 JSON_SERIALIZATION_SUCCESS - Crash report serialized: ${result.length} bytes in ${duration}ms")
                        result
                    } catch (e: Exception) {
                        logPurple("E", "\ud83d\udca5 JSON_SERIALIZATION_FAILED - Failed to serialize crash report: ${e.message}")
                        logPurple("E", "\ud83d\udcca CRASH_REPORT_DEBUG - Report summary: ${crashReport.getSummary()}")

                        // Try to create a minimal version that can be serialized
                        val minimalReport = CrashReport(
                            deviceId = crashReport.deviceId,
                            sessionId = crashReport.sessionId,
                            timestamp = System.currentTimeMillis(),
                            exceptionName = crashReport.exceptionName.take(100),
                            exceptionMessage = crashReport.exceptionMessage?.take(200),
                            level = crashReport.level,
                            isFatal = crashReport.isFatal,
                            errorType = crashReport.errorType,
                            metadata = Metadata(
                                crashReport.metadata.stackTrace.take(1000),
                                crashReport.metadata.thread.take(50),
                                0L,
                                0L,
                                0L
                            ),
                            sessionInfo = crashReport.sessionInfo,
                            user = crashReport.user,
                            customAttributes = emptyMap()
                        )

                        logPurple("D", "\ud83d\udd04 JSON_SERIALIZATION_RETRY - Attempting with minimal report")
                        json.encodeToString(minimalReport)
                    }

            logPurple("I", "\ud83d\udcbe STORAGE_CALL_START - Calling storage to store crash report")

            // Checked after serialization, so a missing storage still pays the encoding cost
            // before the report is dropped.
            if (crashReportStorage == null) {
                logPurple("E", "\ud83d\udeab NULL_STORAGE - CrashReportStorage is null, cannot store report")
                return
            }

            val success =
                    try {
                        logPurple("D", "\ud83d\udcde STORAGE_CALL - Calling storeCrashReport method (blocking)")
                        // runBlocking makes the calling thread wait until storeCrashReport returns
                        // its Boolean result.
                        runBlocking { crashReportStorage!!.storeCrashReport(reportJson) }
                    } catch (e: Exception) {
                        logPurple("E", "\ud83d\udca5 STORAGE_CALL_FAILED - Storage call threw exception: ${e.message}")
                        // Rethrown into the outer catch, which logs the message and up to 500
                        // characters of its stack trace.
                        throw e
                    }

            logPurple("D", "\ud83d\udcde STORAGE_CALL_RETURNED - Storage call returned: $success")

            if (success) {
                logPurple("I", "\u2705 SYNCHRONOUS_STORAGE_SUCCESS - Uncaught exception crash report stored successfully")

                // Trigger immediate sending for uncaught exceptions (they're always high
                // priority)
                if (crashReport.level.isHigherThan(ErrorLevel.WARNING)) {
                    // For uncaught reports the level is always FATAL, so whether this runs depends
                    // only on how isHigherThan ranks FATAL against WARNING.
                    logPurple("I", "\ud83d\ude80 IMMEDIATE_SEND_TRIGGERED - Triggering immediate send for high-priority report")
                    try {
                        // A null reportProcessor skips sending silently; an exception from it is
                        // logged and does not undo the stored report.
                        reportProcessor?.checkForImmediateSending()
                    } catch (e: Exception) {
                        logPurple("E", "\ud83d\udca5 IMMEDIATE_SEND_FAILED - Failed to trigger immediate send: ${e.message}")
                    }
                }
            } else {
                logPurple("E", "\u274c SYNCHRONOUS_STORAGE_FAILED - Failed to store uncaught exception crash report (returned false)")
            }
        } catch (e: Exception) {
            logPurple("E", "\ud83d\udca5 SYNCHRONOUS_STORAGE_EXCEPTION - Exception while storing uncaught exception crash report: ${e.message}")
            logPurple("E", "\ud83d\udd0d EXCEPTION_STACK_TRACE - ${e.stackTraceToString().take(500)}")
        }
    }

    /**
     * Stores exception report through crash report system
     */
    private fun storeExceptionReport(crashReport: CrashReport) {
        logPurple("I", "\ud83d\uddc4\ufe0f STORAGE_OPERATION_START - Starting crash report storage operation")

        logPurple("D", "\ud83d\udd27 COROUTINE_SCOPE_CHECK - CoroutineScope context: ${coroutineScope.coroutineContext}")

        // Everything inside runs later on an IO thread, using the crashReport captured at launch.
        coroutineScope.launch {
            try {
                logPurple("I", "\ud83d\ude80 COROUTINE_LAUNCHED - Storage coroutine launched successfully")

                logPurple("D", "\ud83d\udcc4 JSON_SERIALIZATION_START - Serializing crash report to JSON")
                val reportJson =
                        try {
                            json.encodeToString(crashReport)
                        } catch (e: Exception) {
                            logPurple("E", "\ud83d\udca5 JSON_SERIALIZATION_FAILED - Failed to serialize crash report: ${e.message}")
                            logPurple("E", "\ud83d\udcca CRASH_REPORT_DEBUG - Report summary: ${crashReport.getSummary()}")
                            logPurple("E", "\ud83d\udd0d SERIALIZATION_ERROR_DETAILS - Exception: ${e.javaClass.simpleName}, Cause: ${e.cause?.message}")
                            // Unlike the synchronous path there is no minimal-report retry; the
                            // rethrow reaches the outer catch and the report is dropped.
                            throw e
                        }

                logPurple("D", "\ud83d\udcc4 JSON_SERIALIZATION_SUCCESS - Crash report serialized: ${reportJson.length} bytes")

                logPurple("I", "\ud83d\udcbe STORAGE_CALL_START - Calling storage to store crash report")

                if (crashReportStorage != null) {
                    val success =
                            try {
                                logPurple("D", "\ud83d\udcde STORAGE_CALL - Calling storeCrashReport method")
                                crashReportStorage!!.storeCrashReport(reportJson)
                            } catch (e: Exception) {
                                logPurple("E", "\ud83d\udca5 STORAGE_CALL_FAILED - Storage call threw exception: ${e.message}")
                                logPurple("E", "\ud83d\udd0d STORAGE_ERROR_DETAILS - Exception: ${e.javaClass.simpleName}, Cause: ${e.cause?.message}")
                                throw e
                            }

                    logPurple("D", "\ud83d\udcde STORAGE_CALL_RETURNED - Storage call returned: $success")

                    if (success) {
                        logPurple("I", "\u2705 STORAGE_SUCCESS - Crash report stored successfully in storage")

                        // Trigger immediate sending for high-priority errors
                        if (crashReport.level.isHigherThan(ErrorLevel.WARNING)) {
                            // Handled reports carry the caller's level and ANR reports carry
                            // ERROR; isHigherThan(WARNING) decides for each whether
                            // checkForImmediateSending is asked.
                            logPurple("I", "\ud83d\ude80 IMMEDIATE_SEND_TRIGGERED - Triggering immediate send for high-priority report")
                            try {
                                reportProcessor?.checkForImmediateSending()
                            } catch (e: Exception) {
                                logPurple("E", "\ud83d\udca5 IMMEDIATE_SEND_FAILED - Failed to trigger immediate send: ${e.message}")
                            }
                        }
                    } else {
                        logPurple("E", "\u274c STORAGE_FAILED - Failed to store crash report in storage (returned false)")
                    }
                } else {
                    logPurple("E", "\ud83d\udeab NULL_STORAGE - CrashReportStorage is null, cannot store report")
                }
            } catch (e: Exception) {
                logPurple("E", "\ud83d\udca5 STORAGE_EXCEPTION - Exception while storing crash report: ${e.message}")
                logPurple("E", "\ud83d\udd0d EXCEPTION_STACK_TRACE - ${e.stackTraceToString().take(500)}")
            } finally {
                // Runs whether the store succeeded, returned false or threw.
                logPurple("I", "\ud83c\udfc1 STORAGE_COROUTINE_COMPLETE - Storage coroutine completed")
            }
        }

        // Logged right after launch, so in the logs it may appear before the coroutine's own
        // lines.
        logPurple("I", "\ud83d\udce4 STORAGE_OPERATION_DISPATCHED - Storage operation dispatched to coroutine")
    }

    /**
     * Checks rate limiting to prevent flooding the backend
     */
    private fun checkRateLimit(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: with a 60,000 ms window, a time of 185,000 ms falls in bucket 3, and every time
        // from 180,000 to 239,999 shares that bucket.
        val currentMinute = currentTime / rateLimitWindowMS

        // Check hourly limit first
        val lastReset = lastHourlyReset.get()
        // The hourly window is measured from the last reset and is not aligned to clock hours,
        // while minute buckets are aligned to multiples of the window length.
        if (currentTime - lastReset > hourlyLimitWindowMS) {
            // compareAndSet lets only one of several threads that see an expired window perform
            // the reset; the others go on counting.
            if (lastHourlyReset.compareAndSet(lastReset, currentTime)) {
                hourlyReportCount.set(0)
            }
        }

        // Incremented before comparing, so the first maxReportsPerHour calls pass and the next one
        // sees maxReportsPerHour + 1 and fails; rejected calls still raise the counter.
        val currentHourlyCount = hourlyReportCount.incrementAndGet()
        if (currentHourlyCount > maxReportsPerHour) {
            return false
        }

        // Check per-minute limit
        val minuteCount = reportCounts.computeIfAbsent(currentMinute) { AtomicInteger(0) }
        val currentMinuteCount = minuteCount.incrementAndGet()

        if (currentMinuteCount > maxReportsPerMinute) {
            return false
        }

        // Clean up old entries
        val cutoffTime = currentMinute - 5 // Keep last 5 minutes
        // Runs only when a report is accepted. Example: in bucket 10 the cutoff is 5, so buckets 0
        // to 4 are removed and buckets 5 to 10 are kept.
        reportCounts.entries.removeIf { it.key < cutoffTime }

        return true
    }

    /**
     * Refreshes the current session ID from the session manager
     */
    fun refreshSessionContext() {
        // Only the cached fallback changes, because the create methods ask sessionManager first;
        // with no session manager set, this resets the cache to null.
        val newSessionId = sessionManager?.getCurrentSessionId()
        if (newSessionId != currentSessionId) {
            currentSessionId = newSessionId
        }
    }

    /** Sets the storage and processor components */
    internal fun setStorageComponents(storage: CrashReportStorage, processor: ReportProcessor) {
        // Both components are set together; until this runs, reports pass the rate limit and are
        // built, then dropped at the storage step.
        this.crashReportStorage = storage
        this.reportProcessor = processor
    }

    /** Sets the device info collector for enriching reports */
    internal fun setDeviceInfoCollector(collector: DeviceInfoCollector) {
        this.deviceInfoCollector = collector
    }

    /** Sets the session manager and initializes session context */
    internal fun setSessionManager(manager: SessionManager) {
        this.sessionManager = manager
        // Seeds the cached session ID so reports have a fallback even before refreshSessionContext
        // is called.
        this.currentSessionId = manager.getCurrentSessionId()
    }

    /**
     * Collects current session information for error reporting
     */
    private fun collectSessionInfo(): SessionInfo {
        return try {
            // Any failure in this block, including a missing collector, yields the placeholder
            // SessionInfo below instead of failing the report.
            val collector = deviceInfoCollector ?: throw IllegalStateException("DeviceInfoCollector not initialized")
            val appInfo = collector.collectAppInfo()
            val systemInfo = collector.collectSystemInfo()

            // Device identity comes from static DeviceInfoCollector calls, while app version,
            // emulator flag, IP and API level come from the injected instance;
            // collectBasicDeviceInfo runs again here, separately from the create methods.
            SessionInfo(
                manufacturer = DeviceInfoCollector.getManufacturer(),
                deviceModel = DeviceInfoCollector.getModel(),
                deviceBrand = DeviceInfoCollector.getBrand(),
                androidVersion = DeviceInfoCollector.getOsVersion(),
                sdkVersion = SdkConstants.Session.SDK_VERSION,
                appVersion = appInfo.versionName,
                deviceIp = collector.getDeviceIp(),
                locale = Locale.getDefault().toString(),
                androidAPILevel = collector.collectBasicDeviceInfo().apiLevel,
                packageName = appInfo.packageName,
                isEmulator = systemInfo.isEmulator,
                proguardUuid = null,
                buildVariant = null,
                versionName = appInfo.versionName,
                versionCode = appInfo.versionCode.toString()
            )
        } catch (e: Exception) {
            // Fallback session info if collection fails
            SessionInfo(
                manufacturer = "unknown",
                deviceModel = "unknown",
                deviceBrand = "unknown",
                androidVersion = "unknown",
                sdkVersion = SdkConstants.Session.SDK_VERSION,
                appVersion = "unknown",
                deviceIp = "0.0.0.0",
                locale = Locale.getDefault().toString(),
                androidAPILevel = 1,
                packageName = "unknown",
                isEmulator = false,
                proguardUuid = null,
                buildVariant = null,
                versionName = "unknown",
                versionCode = null
            )
        }
    }

    /** Collects current user information for error reporting */
    private fun collectUser(): User? {
        // Returns null when no user ID is set, so a username or avatar without an ID is not
        // reported; any exception while reading also gives null.
        return try {
            val userId = UserManager.getCurrentUserId()
            if (userId != null) {
                User(
                    userId = userId,
                    username = UserManager.getUsername(),
                    avatar = UserManager.getAvatar(),
                    phoneNumber = UserManager.getPhoneNumber()
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
