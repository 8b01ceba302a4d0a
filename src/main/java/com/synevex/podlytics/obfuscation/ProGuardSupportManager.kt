/*
 * Reads four string values from the app's manifest meta-data once, in a process-wide singleton,
 * and exposes them for support and debugging. initialize builds the instance under a lock and
 * reads the metadata before publishing it. getInstance returns null until initialize has run. Each
 * field stays null when the meta-data is missing, a key is absent or the lookup throws. cleanup
 * only clears the two flags and leaves the metadata readable.
 */
package com.synevex.podlytics.obfuscation

import android.content.Context
import com.synevex.podlytics.config.SdkConstants.ProGuard.BUILD_VARIANT_KEY
import com.synevex.podlytics.config.SdkConstants.ProGuard.PROGUARD_UUID_KEY
import com.synevex.podlytics.config.SdkConstants.ProGuard.VERSION_CODE_KEY
import com.synevex.podlytics.config.SdkConstants.ProGuard.VERSION_NAME_KEY
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ProGuard Support Manager - Handles ProGuard/R8 obfuscation scenarios
 */
class ProGuardSupportManager private constructor(context: Context) {
    
    /**
     * If the referent is gone when extraction runs, the lookup returns early and every value stays
     * null.
     */
    private val appContextRef = WeakReference(context.applicationContext)
    /**
     * This ends up true even when reading failed, because extractMetadataFromManifest catches its
     * own exceptions. isEnabled is written only by cleanup.
     */
    private val isInitialized = AtomicBoolean(false)
    private val isEnabled = AtomicBoolean(true)
    
    // ProGuard metadata
    private var proguardUuid: String? = null
    private var buildVariant: String? = null
    private var versionName: String? = null
    private var versionCode: String? = null
    
    companion object {
        @Volatile
        private var instance: ProGuardSupportManager? = null
        
        fun initialize(context: Context): ProGuardSupportManager {
            return instance ?: synchronized(this) {
                // The second null check stops two threads that both missed the unlocked path from
                // each building an instance. A later context argument is ignored.
                instance ?: ProGuardSupportManager(context.applicationContext).also { 
                    // Published only once its metadata has been read
                    it.initializeComponents()
                    // Assigning after initializeComponents means no caller on the unlocked path
                    // sees half-filled fields.
                    instance = it
                }
            }
        }
        
        fun getInstance(): ProGuardSupportManager? = instance
    }
    
    private fun initializeComponents() {
        try {
            // Extract metadata from AndroidManifest
            extractMetadataFromManifest()
            isInitialized.set(true)
            
        } catch (e: Exception) {
            isInitialized.set(false)
        }
    }
    
    private fun extractMetadataFromManifest() {
        try {
            val context = appContextRef.get() ?: return
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(
                context.packageName, 
                android.content.pm.PackageManager.GET_META_DATA
            )
            
            val metaData = applicationInfo.metaData
            if (metaData != null) {
                // Bundle.getString returns null for a missing key or a non-string value.
                proguardUuid = metaData.getString(PROGUARD_UUID_KEY)
                buildVariant = metaData.getString(BUILD_VARIANT_KEY)
                versionName = metaData.getString(VERSION_NAME_KEY)
                versionCode = metaData.getString(VERSION_CODE_KEY)
            }
        } catch (e: Exception) {
            // Silent fail - metadata stays unset
        }
    }
    
    /**
     * Get ProGuard UUID for debugging and support purposes
     */
    fun getProguardUuid(): String? = proguardUuid
    
    /**
     * Get build information for ProGuard-obfuscated builds
     */
    fun getBuildInfo(): Map<String, String?> {
        // All four keys are present even when their values are null.
        return mapOf(
            "proguardUuid" to proguardUuid,
            "buildVariant" to buildVariant,
            "versionName" to versionName,
            "versionCode" to versionCode
        )
    }
    
    /**
     * Clean up resources
     */
    fun cleanup() {
        // The instance is not reset, so getInstance still returns this object afterwards.
        try {
            isInitialized.set(false)
            isEnabled.set(false)
        } catch (e: Exception) {
            // Silent cleanup
        }
    }
}
