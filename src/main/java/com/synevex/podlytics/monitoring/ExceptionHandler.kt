/*
 * Installs itself as the JVM default uncaught-exception handler and remembers the handler it
 * replaced. On a crash it either passes the throwable to an ErrorReporter or builds a fatal
 * CrashReport itself, serializes it to JSON and stores it synchronously. It then always hands the
 * exception on to the replaced handler. The session ID comes from the SessionManager first and the
 * ID stored by setSessionContext second. cleanup reinstates the saved handler, so it only has an
 * effect after register. Failures along the crash path are caught and logged rather than thrown.
 */
package com.synevex.podlytics.monitoring

import android.util.Log

import com.synevex.podlytics.attributes.CustomAttributesManager
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.error.CrashReport
import com.synevex.podlytics.error.ErrorLevel
import com.synevex.podlytics.error.ErrorType
import com.synevex.podlytics.error.MemoryInfo
import com.synevex.podlytics.error.MemoryMetadata
import com.synevex.podlytics.error.Metadata
import com.synevex.podlytics.error.SessionInfo
import com.synevex.podlytics.error.User
import com.synevex.podlytics.session.SessionManager
import com.synevex.podlytics.storage.CrashReportStorage
import com.synevex.podlytics.user.UserManager
import com.synevex.podlytics.utils.DeviceInfoCollector

import java.util.Locale

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * When errorReporter is null, crashes take the local path: build a report, encode it and write it
 * to storage.
 */
class ExceptionHandler(
    private val storage: CrashReportStorage,
    private val deviceInfoCollector: DeviceInfoCollector,
    private val errorReporter: ErrorReporter? = null
) : Thread.UncaughtExceptionHandler {
    
    private val tag = SdkConstants.Logging.TAG
    /**
     * Holds the default handler that was in place when register ran. Null until register runs, and
     * null again after cleanup, in which case the final delegation step is skipped.
     */
    private var originalHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * encodeDefaults writes properties that still hold their default values into the JSON.
     * ignoreUnknownKeys affects only decoding, which this class never does.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    
    // Session context
    private var currentSessionId: String? = null
    /**
     * Preferred over currentSessionId. currentSessionId is consulted only when this is null or
     * returns a null ID.
     */
    private var sessionManager: SessionManager? = null
    
    // Levels other than D/E/I/W are not logged
    private fun logPurple(level: String, message: String) {
        // Any other level string is silently dropped.
        when (level) {
            "D" -> Log.d(tag, message)
            "E" -> Log.e(tag, message)
            "I" -> Log.i(tag, message)
            "W" -> Log.w(tag, message)
        }
    }
    
    /**
     * The previous default must be read before this instance replaces it, or there would be
     * nothing to delegate to.
     */
    fun register() {
        try {
            logPurple( "I", "🔧 EXCEPTION_HANDLER_REGISTRATION_START - Registering uncaught exception handler")
            
            // Save original handler
            originalHandler = Thread.getDefaultUncaughtExceptionHandler()
            logPurple( "I", "💾 EXCEPTION_HANDLER_ORIGINAL_SAVED - Saved original handler: ${originalHandler?.javaClass?.simpleName ?: "null"}")
            
            // Register our handler
            Thread.setDefaultUncaughtExceptionHandler(this)
            
            logPurple( "I", "✅ EXCEPTION_HANDLER_REGISTRATION_SUCCESS - Uncaught exception handler registered successfully")
            
        } catch (e: Exception) {
            logPurple( "E", "❌ EXCEPTION_HANDLER_REGISTRATION_FAILED - Failed to register exception handler: ${e.message}")
            // Rethrown after logging so the caller sees that installation failed.
            throw e
        }
    }
    
    /**
     * The finally block runs even if an Error, which the catch does not handle, escapes
     * processing. The replaced handler therefore sees every crash after local reporting has been
     * attempted.
     */
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        try {
            logPurple( "E", "🚨 UNCAUGHT_EXCEPTION_DETECTED - Exception detected on thread '${thread.name}': ${exception.javaClass.simpleName} - ${exception.message}")
            
            // Process the uncaught exception
            handleUncaughtException(thread, exception)
            
        } catch (e: Exception) {
            logPurple( "E", "💥 EXCEPTION_HANDLER_ERROR - Error in exception handler: ${e.message}")
        } finally {
            // ALWAYS call original handler to maintain normal app behavior
            try {
                logPurple( "I", "🔄 DELEGATING_TO_ORIGINAL - Calling original exception handler")
                // The original throwable and thread are passed unchanged.
                originalHandler?.uncaughtException(thread, exception)
            } catch (e: Exception) {
                logPurple( "E", "❌ ORIGINAL_HANDLER_FAILED - Original handler failed: ${e.message}")
            }
        }
    }
    
    /**
     * Exactly one of the two paths runs. Any Exception from either is logged here and goes no
     * further.
     */
    private fun handleUncaughtException(thread: Thread, exception: Throwable) {
        try {
            logPurple( "I", "🎯 UNCAUGHT_EXCEPTION_PROCESSING_START - Processing uncaught exception")
            
            // Delegate to ErrorReporter when available
            if (errorReporter != null) {
                logPurple( "I", "📤 DELEGATING_TO_ERROR_REPORTER - Using ErrorReporter for processing")
                errorReporter.recordUncaughtException(exception, thread)
                logPurple( "I", "✅ ERROR_REPORTER_DELEGATION_SUCCESS - Successfully delegated to ErrorReporter")
            } else {
                // Fallback: create and store crash report directly
                logPurple( "W", "⚠️ FALLBACK_MODE - ErrorReporter not available, using fallback mode")
                // Falls back to a reduced report internally, so it throws only if the fallback
                // itself throws.
                val crashReport = createCrashReport(thread, exception)
                storeCrashReportImmediately(crashReport)
            }
            
        } catch (e: Exception) {
            logPurple( "E", "💥 UNCAUGHT_EXCEPTION_PROCESSING_FAILED - Failed to process uncaught exception: ${e.message}")
        }
    }
    
    /**
     * Gathers device info, session ID, stack trace, user and custom attributes into a FATAL
     * UNCAUGHT_EXCEPTION report. Any Exception while gathering them switches to
     * createFallbackCrashReport.
     */
    private fun createCrashReport(thread: Thread, exception: Throwable): CrashReport {
        return try {
            logPurple( "I", "📝 CRASH_REPORT_CREATION_START - Creating crash report for uncaught exception")
            
            // Collect device information
            val deviceInfo = deviceInfoCollector.collectBasicDeviceInfo()
            logPurple( "D", "📱 DEVICE_INFO_COLLECTED - Device: ${deviceInfo.model}, OS: ${deviceInfo.osVersion}")
            
            // Get session ID from session manager or fallback to stored session ID
            val actualSessionId = sessionManager?.getCurrentSessionId() ?: currentSessionId
            logPurple( "D", "🆔 SESSION_CONTEXT - Session ID: ${actualSessionId ?: "none"}")
            
            // Extract stack trace
            val stackTrace = exception.stackTraceToString()
            logPurple( "D", "🔍 STACK_TRACE_CAPTURED - Stack trace length: ${stackTrace.length} characters")
            
            // Create rich CrashReport with all session context
            CrashReport(
                deviceId = DeviceIdManager.getDeviceId() ?: "unknown-device",
                sessionId = actualSessionId ?: "unknown-session",
                timestamp = System.currentTimeMillis(),
                exceptionName = exception.javaClass.simpleName,
                exceptionMessage = exception.message,
                level = ErrorLevel.FATAL,
                isFatal = true, // Uncaught exceptions are always fatal
                errorType = ErrorType.UNCAUGHT_EXCEPTION,
                metadata = Metadata.from(stackTrace, thread.name, MemoryMetadata.from(deviceInfo.memoryInfo)),
                sessionInfo = collectSessionInfo(),
                user = collectUser(),
                customAttributes = CustomAttributesManager.getAllAttributes()
            ).also {
                // Logged only after the CrashReport constructor has returned.
                logPurple( "I", "✅ CRASH_REPORT_CREATION_SUCCESS - Crash report created: ${exception.javaClass.simpleName} on thread ${thread.name}")
            }
            
        } catch (e: Exception) {
            // The fallback gathers its data again, guarding each fragile step separately.
            logPurple( "E", "💥 CRASH_REPORT_CREATION_FAILED - Failed to create crash report: ${e.message}")
            
            // Create minimal fallback crash report
            createFallbackCrashReport(thread, exception)
        }
    }
    
    /**
     * Device info and stack trace each degrade on their own. Session info and user are guarded
     * inside their own helpers. DeviceIdManager and CustomAttributesManager are not guarded here,
     * so an exception from them reaches handleUncaughtException's catch and no report is stored.
     */
    private fun createFallbackCrashReport(thread: Thread, exception: Throwable): CrashReport {
        logPurple( "W", "🛡️ FALLBACK_CRASH_REPORT - Creating fallback crash report")
        
        // A null here makes memory metadata come from a MemoryInfo of four zeros.
        val fallbackDeviceInfo = try {
            deviceInfoCollector.collectBasicDeviceInfo()
        } catch (e: Exception) {
            logPurple( "E", "❌ FALLBACK_DEVICE_INFO_FAILED - Failed to collect device info: ${e.message}")
            null
        }
        
        // Get session ID from session manager or fallback to stored session ID
        val actualSessionId = sessionManager?.getCurrentSessionId() ?: currentSessionId
        
        // Unlike the main path, a null exception message becomes "No message".
        return CrashReport(
            deviceId = DeviceIdManager.getDeviceId() ?: "unknown-device",
            sessionId = actualSessionId ?: "unknown-session",
            timestamp = System.currentTimeMillis(),
            exceptionName = exception.javaClass.simpleName,
            exceptionMessage = exception.message ?: "No message",
            level = ErrorLevel.FATAL,
            isFatal = true,
            errorType = ErrorType.UNCAUGHT_EXCEPTION,
            metadata = Metadata.from(
                try { exception.stackTraceToString() } catch (e: Exception) { "Stack trace unavailable" },
                thread.name,
                MemoryMetadata.from(fallbackDeviceInfo?.memoryInfo ?: MemoryInfo(0L, 0L, 0L, 0L))
            ),
            sessionInfo = collectSessionInfo(),
            user = collectUser(),
            customAttributes = CustomAttributesManager.getAllAttributes()
        )
    }
    
    /**
     * Works in two stages: encode the report to JSON, then write that string through storage.
     * Neither stage lets an Exception escape.
     */
    private fun storeCrashReportImmediately(crashReport: CrashReport) {
        try {
            logPurple( "I", "💾 IMMEDIATE_STORAGE_START - Storing crash report immediately (synchronous)")
            
            // Serialize to JSON synchronously with error handling
            val reportJson = try {
                // Measures only the encode step, for the debug log.
                val serializationStartTime = System.currentTimeMillis()
                val encodedJson = json.encodeToString(CrashReport.serializer(), crashReport)
                val serializationDuration = System.currentTimeMillis() - serializationStartTime
                
                logPurple( "D", "📄 JSON_SERIALIZATION_SUCCESS - Report serialized to JSON: ${encodedJson.length} bytes in ${serializationDuration}ms")
                encodedJson
            } catch (e: Exception) {
                // The minimal copy cuts exceptionName to 100 chars, message to 200, stack trace to
                // 1000 and thread name to 50. It zeroes memory, drops custom attributes and
                // restamps the time. Example: a 5000-char trace keeps its first 1000 chars.
                logPurple( "E", "💥 JSON_SERIALIZATION_FAILED - Fallback to minimal report: ${e.message}")
                
                // Fallback to minimal JSON
                val minimalReport = CrashReport(
                    deviceId = crashReport.deviceId,
                    timestamp = System.currentTimeMillis(),
                    sessionId = crashReport.sessionId,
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
                    customAttributes = emptyMap() // Drop custom attributes
                )
                // If this second encode also throws, the outer catch logs it and nothing is
                // stored.
                json.encodeToString(CrashReport.serializer(), minimalReport)
            }
            
            // Use blocking storage operation to ensure completion
            try {
                logPurple( "I", "🗄️ STORAGE_OPERATION_START - Starting synchronous storage operation")
                
                // Blocks the crashing thread until the storage call completes, so the write
                // finishes before control returns to the finally that delegates to the original
                // handler.
                val storageResult = runBlocking {
                    storage.storeCrashReport(reportJson)
                }
                
                // False means storage reported failure without throwing. Only a log line records
                // it.
                if (storageResult) {
                    logPurple( "I", "✅ IMMEDIATE_STORAGE_SUCCESS - Crash report stored successfully")
                } else {
                    logPurple( "E", "❌ IMMEDIATE_STORAGE_FAILED - Failed to store crash report")
                }
                
            } catch (e: Exception) {
                logPurple( "E", "💥 STORAGE_EXCEPTION - Exception during storage: ${e.message}")
            }
            
        } catch (e: Exception) {
            logPurple( "E", "💥 IMMEDIATE_STORAGE_ERROR - Error in immediate storage: ${e.message}")
        }
    }
    
    /**
     * Set current session context for crash reports
     */
    fun setSessionContext(sessionId: String?) {
        // The stored ID is read only when no manager is set or the manager returns null.
        logPurple( "D", "🆔 SESSION_CONTEXT_UPDATE - Session context updated: ${sessionId ?: "cleared"}")
        currentSessionId = sessionId
    }
    
    /**
     * Set session manager for dynamic session context
     */
    fun setSessionManager(manager: SessionManager?) {
        // Replacing the manager also overwrites the stored ID with the new manager's current ID.
        // Passing null clears both.
        logPurple( "D", "🎛️ SESSION_MANAGER_UPDATE - Session manager updated: ${manager != null}")
        sessionManager = manager
        currentSessionId = manager?.getCurrentSessionId()
    }
    
    /**
     * Clean up and restore original handler
     */

    fun cleanup() {
        // The saved handler is reinstated only if one was saved. Otherwise this instance stays the
        // default. sessionManager is not cleared, but currentSessionId is.
        try {
            logPurple( "I", "🧹 EXCEPTION_HANDLER_CLEANUP_START - Cleaning up exception handler")
            
            originalHandler?.let {
                Thread.setDefaultUncaughtExceptionHandler(it)
                logPurple( "I", "🔄 ORIGINAL_HANDLER_RESTORED - Original exception handler restored")
            }
            
            originalHandler = null
            currentSessionId = null
            
            logPurple( "I", "✅ EXCEPTION_HANDLER_CLEANUP_SUCCESS - Exception handler cleanup completed")
            
        } catch (e: Exception) {
            logPurple( "E", "💥 EXCEPTION_HANDLER_CLEANUP_FAILED - Exception handler cleanup failed: ${e.message}")
        }
    }
    
    /**
     * Collect comprehensive session information
     */
    private fun collectSessionInfo(): SessionInfo {
        return try {
            val appInfo = deviceInfoCollector.collectAppInfo()
            val systemInfo = deviceInfoCollector.collectSystemInfo()

            SessionInfo(
                DeviceInfoCollector.getManufacturer(),
                DeviceInfoCollector.getModel(),
                DeviceInfoCollector.getBrand(),
                DeviceInfoCollector.getOsVersion(),
                SdkConstants.Session.SDK_VERSION,
                appInfo.versionName,
                deviceInfoCollector.getDeviceIp(),
                Locale.getDefault().toString(),
                deviceInfoCollector.collectBasicDeviceInfo().apiLevel,
                deviceInfoCollector.collectBasicDeviceInfo().packageName,
                systemInfo.isEmulator,
                null,
                null,
                appInfo.versionName,
                appInfo.versionCode.toString()
            )
        } catch (e: Exception) {
            SessionInfo(
                "unknown",
                "unknown",
                "unknown",
                "unknown",
                SdkConstants.Session.SDK_VERSION,
                "unknown",
                "0.0.0.0",
                Locale.getDefault().toString(),
                1,
                "unknown",
                false,
                null,
                null,
                "unknown",
                null
            )
        }
    }
    
    /**
     * Collect current user information from UserManager
     */
    private fun collectUser(): User? {
        // Returns null when there is no current user ID, or when any UserManager call throws.
        return try {
            UserManager.getCurrentUserId()?.let { userId ->
                User(
                    userId = userId,
                    username = UserManager.getUsername(),
                    avatar = UserManager.getAvatar(),
                    phoneNumber = UserManager.getPhoneNumber()
                )
            }
        } catch (e: Exception) {
            null
        }
    }
}
