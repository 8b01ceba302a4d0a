/*
 * Routes error reports to the errorReporter inside the optional SdkComponents, and when either is
 * null every call is silently dropped. The public methods wrap plain messages and native crash
 * text in DetailedErrorType variants, then captureError turns each variant into a Throwable, a
 * level and an optional message for recordException.
 */
package com.synevex.podlytics.facade

import com.synevex.podlytics.error.DetailedErrorType
import com.synevex.podlytics.error.ErrorLevel
import com.synevex.podlytics.initialization.SdkComponents

class PodlyticsError(
    private val sdkComponents: SdkComponents?
) {
    
    fun recordException(
        exception: Throwable,
        level: ErrorLevel = ErrorLevel.ERROR,
        message: String? = null
    ) {
        // Passes the caller's exception through unchanged, with ERROR as the default level.
        sdkComponents?.errorReporter?.recordException(exception, level, message)
    }
    
    fun captureMessage(message: String, level: ErrorLevel = ErrorLevel.INFO) {
        captureError(DetailedErrorType.Custom(message), level)
    }
    
    fun captureNativeCrash(crashData: String) {
        captureError(DetailedErrorType.NativeCrash(crashData), ErrorLevel.FATAL)
    }
    
    private fun captureError(error: DetailedErrorType, level: ErrorLevel) {
        when (error) {
            is DetailedErrorType.HandledException -> {
                sdkComponents?.errorReporter?.recordException(error.throwable, level)
            }
            
            is DetailedErrorType.UncaughtException -> {
                // Uncaught exceptions ignore the level argument and are always reported as FATAL.
                sdkComponents?.errorReporter?.recordException(error.throwable, ErrorLevel.FATAL)
            }
            
            is DetailedErrorType.Custom -> {
                // A synthetic RuntimeException is built so the reporter always gets a Throwable,
                // and the text is also sent as the message.
                val customException = RuntimeException(error.message)
                sdkComponents?.errorReporter?.recordException(customException, level, error.message)
            }
            
            is DetailedErrorType.AnrError -> {
                // For example, duration 5000 with isForeground true gives "Application Not
                // Responding for 5000ms (foreground)", reported at a fixed ERROR level.
                val anrMessage = "Application Not Responding for ${error.duration}ms${if (error.isForeground) " (foreground)" else " (background)"}"
                val anrException = RuntimeException(anrMessage)
                sdkComponents?.errorReporter?.recordException(anrException, ErrorLevel.ERROR, anrMessage)
            }
            
            is DetailedErrorType.NativeCrash -> {
                // The crash text goes only into the message argument, so the exception message is
                // the same for every native crash.
                val nativeException = RuntimeException("Native crash detected")
                sdkComponents?.errorReporter?.recordException(nativeException, ErrorLevel.FATAL, "Native crash: ${error.crashData}")
            }
        }
    }
}
