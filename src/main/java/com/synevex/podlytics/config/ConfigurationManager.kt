package com.synevex.podlytics.config

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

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
                baseUrl = readBaseUrl(context),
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
     * The app names its backend in its manifest meta-data, read the way ProGuardSupportManager reads
     * its keys; without that entry the default backend is used. validate() then checks the value.
     */
    private fun readBaseUrl(context: Context): String {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(SdkConstants.Network.BASE_URL_KEY)
        } catch (e: Exception) {
            null
        } ?: SdkConstants.Network.DEFAULT_BASE_URL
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
