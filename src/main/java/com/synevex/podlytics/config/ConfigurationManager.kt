package com.synevex.podlytics.config

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Manager for creating and validating SDK configurations
 */
class ConfigurationManager {

    /**
     * Create SDK configuration
     */
    fun createConfiguration(context: Context, apiKey: String): SdkConfiguration {
        // Also catches the IllegalStateException thrown by check below, so callers always get one
        // IllegalStateException with the cause attached.
        return try {
            SdkConfiguration(
                apiKey = apiKey,
                baseUrl = SdkConstants.Network.DEFAULT_BASE_URL,
                context = context.applicationContext,
                packageName = context.packageName,
                debugMode = isDebugMode(context)
            ).also { config ->
                check(config.validate()) { "Configuration validation failed" }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Failed to create SDK configuration", e)
        }
    }

    /**
     * Check if app is in debug mode
     */
    private fun isDebugMode(context: Context): Boolean {
        return try {
            // The FLAG_DEBUGGABLE bit reflects the installed app's manifest, not how this library
            // was built.
            val packageInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            (packageInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false // Default to production mode if check fails
        }
    }
}
