/*
 * Runs SDK setup through SdkInitializer and hands the resulting components, configuration and
 * monitoring components to a callback supplied by the owner, and it also tears those pieces down.
 * performInitialization must run in a coroutine; on success it calls the callback once, and on
 * failure it throws. cleanup takes whatever components the owner kept, any of which may be null,
 * and stops monitoring first, then SDK components, then the shared managers.
 */
package com.synevex.podlytics.facade

import android.content.Context

import com.synevex.podlytics.attributes.CustomAttributesManager
import com.synevex.podlytics.config.SdkConfiguration
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.initialization.InitializationResult
import com.synevex.podlytics.initialization.MonitoringComponents
import com.synevex.podlytics.initialization.SdkComponents
import com.synevex.podlytics.initialization.SdkInitializer
import com.synevex.podlytics.user.UserManager

class PodlyticsInitialization(
    private val onInitializationComplete: (SdkComponents, SdkConfiguration, MonitoringComponents) -> Unit
) {
    
    private val sdkInitializer = SdkInitializer()
    
    suspend fun performInitialization(
        context: Context,
        apiKey: String,
        appVersion: String,
        locale: String,
        enableAnrReport: Boolean
    ) {
        when (val result = sdkInitializer.initializeSDK(
            context = context,
            apiKey = apiKey,
            appVersion = appVersion,
            locale = locale,
            enableAnrReport = enableAnrReport
        )) {
            is InitializationResult.Success -> {
                onInitializationComplete(result.components, result.configuration, result.monitoringComponents)
            }
            is InitializationResult.Failure -> {
                // Failure is rethrown with the original exception as the cause, so the callback
                // never runs and callers must catch.
                throw IllegalStateException("Podlytics SDK initialization failed", result.exception)
            }
        }
    }
    
    fun cleanup(monitoringComponents: MonitoringComponents?, sdkComponents: SdkComponents?) {
        // One try wraps every step, so an exception in an early step skips all later steps,
        // including the manager cleanups, without any sign to the caller.
        try {
            // Cleanup monitoring components
            monitoringComponents?.anrDetector?.cleanup()
            monitoringComponents?.exceptionHandler?.cleanup()
            
            // Cleanup SDK components
            sdkComponents?.sessionManager?.cleanup()
            sdkComponents?.reportProcessor?.stop()
            
            // Cleanup singleton managers
            UserManager.cleanup()
            CustomAttributesManager.cleanup()
            DeviceIdManager.cleanup()
        } catch (e: Exception) {
            // Cleanup errors are ignored
        }
    }
}
