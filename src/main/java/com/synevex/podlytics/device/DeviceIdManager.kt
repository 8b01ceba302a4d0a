package com.synevex.podlytics.device

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.synevex.podlytics.config.SdkConstants.Device.KEY_DEVICE_ID
import com.synevex.podlytics.config.SdkConstants.Device.KEY_DEVICE_ID_TIMESTAMP
import com.synevex.podlytics.config.SdkConstants.Device.PREFERENCES_NAME
import com.synevex.podlytics.config.SdkConstants.Logging.TAG
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Thread-safe singleton manager for persistent device identification.
 * Provides a unique, stable identifier for the device, stored in SharedPreferences.
 * Uses UUID v4 format.
 */
internal object DeviceIdManager {

    @Volatile
    private var cachedDeviceId: String? = null

    private val lock = ReentrantReadWriteLock()
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Initializes the DeviceIdManager with application context.
     * Must be called before any device ID operations.
     *
     * @param context Application context for SharedPreferences access
     */
    fun initialize(context: Context) {
        // The write lock serializes concurrent initialize calls, so a second call loads the ID the
        // first one stored instead of generating another.
        lock.write {
            try {
                val appContext = context.applicationContext
                sharedPreferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                loadDeviceIdFromStorage()

                // A stored ID is reused, so the ID stays the same across launches until storage is
                // cleared.
                if (cachedDeviceId == null) {
                    generateAndPersistDeviceId()
                }
            } catch (exception: Exception) {
                Log.e(TAG, "DeviceIdManager initialization failed: ${exception.message}", exception)
                // Fallback: generate in-memory ID if persistence fails
                generateFallbackDeviceId()
            }
        }
    }

    /**
     * Returns the persistent device ID, or null if not available.
     *
     * @return The device ID string or null
     */
    fun getDeviceId(): String? = lock.read {
        cachedDeviceId
    }

    /**
     * Checks if a device ID is available.
     *
     * @return true if device ID exists, false otherwise
     */
    fun hasDeviceId(): Boolean = lock.read {
        !cachedDeviceId.isNullOrBlank()
    }

    /**
     * Returns device ID information for debugging/analytics purposes.
     *
     * @return Map containing device ID metadata
     */
    fun getDeviceInfo(): Map<String, Any> = lock.read {
        val deviceId = cachedDeviceId
        // 0 means no timestamp was stored, and creationTimeAgo is then reported as 0.
        val timestamp = sharedPreferences?.getLong(KEY_DEVICE_ID_TIMESTAMP, 0L) ?: 0L

        mapOf(
            "hasDeviceId" to (deviceId != null),
            "deviceIdLength" to (deviceId?.length ?: 0),
            "deviceIdPreview" to (deviceId?.take(8)?.plus("...") ?: "none"),
            "creationTimestamp" to timestamp,
            "creationTimeAgo" to if (timestamp > 0) System.currentTimeMillis() - timestamp else 0L
        )
    }

    /**
     * Generates a new UUID-based device ID and persists it.
     * Uses UUID v4 for uniqueness.
     */
    private fun generateAndPersistDeviceId() {
        try {
            val newDeviceId = UUID.randomUUID().toString()
            if (persistDeviceId(newDeviceId)) {
                cachedDeviceId = newDeviceId
            } else {
                generateFallbackDeviceId()
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to generate device ID: ${exception.message}", exception)
            generateFallbackDeviceId()
        }
    }

    /**
     * Generates a fallback device ID when persistence fails.
     * Uses timestamp + random component for uniqueness.
     * This ID is kept in memory only and is not persisted.
     */
    private fun generateFallbackDeviceId() {
        try {
            val timestamp = System.currentTimeMillis()
            // The range includes both ends, so the suffix is always four digits, for example
            // "fallback-<millis>-4821".
            val random = (1000..9999).random()
            cachedDeviceId = "fallback-$timestamp-$random"
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to generate fallback device ID: ${exception.message}", exception)
            cachedDeviceId = "unknown-device"
        }
    }

    /**
     * Persists the device ID to SharedPreferences.
     *
     * @param deviceId The device ID to persist
     * @return true if successfully persisted, false otherwise
     */
    private fun persistDeviceId(deviceId: String): Boolean {
        return try {
            // When initialize has not run or cleanup cleared the preferences, nothing is written
            // and the caller falls back to an in-memory ID.
            sharedPreferences?.edit()?.let { editor ->
                editor.putString(KEY_DEVICE_ID, deviceId)
                editor.putLong(KEY_DEVICE_ID_TIMESTAMP, System.currentTimeMillis())
                // apply() updates the in-memory preferences at once but writes to disk in the
                // background, so true here does not prove the disk write succeeded.
                editor.apply()
                true
            } ?: false
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to persist device ID: ${exception.message}", exception)
            false
        }
    }

    /**
     * Loads the device ID from SharedPreferences storage.
     */
    private fun loadDeviceIdFromStorage() {
        try {
            val storedDeviceId = sharedPreferences?.getString(KEY_DEVICE_ID, null)
            // A stored value that is empty or only whitespace counts as missing, so initialize
            // generates and stores a new ID.
            cachedDeviceId = storedDeviceId.takeIf { !it.isNullOrBlank() }
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to load device ID from storage: ${exception.message}", exception)
            cachedDeviceId = null
        }
    }

    /**
     * Clears all device ID data held in memory.
     */
    internal fun cleanup() {
        lock.write {
            // The stored ID is kept, so calling initialize again restores the same ID.
            cachedDeviceId = null
            sharedPreferences = null
        }
    }
}
