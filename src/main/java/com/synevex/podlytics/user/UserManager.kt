/*
 * Keeps the current user's id, username, avatar and phone number in an in-memory cache backed by
 * private SharedPreferences, with every cache read and write guarded by one read/write lock.
 * initialize must run first: it binds the application context and preferences and reloads a stored
 * user whose id still passes validation. registerUser validates the id and persists it at once,
 * then sends a registration request on an IO coroutine. In that path only a Success response
 * updates the cache and notifies listeners. cleanup empties the cache, drops listeners and the
 * preferences reference, and cancels pending requests.
 */
package com.synevex.podlytics.user

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.synevex.podlytics.config.SdkConstants.Logging.TAG
import com.synevex.podlytics.config.SdkConstants.Session.SDK_VERSION
import com.synevex.podlytics.config.SdkConstants.User.KEY_AVATAR
import com.synevex.podlytics.config.SdkConstants.User.KEY_PHONE_NUMBER
import com.synevex.podlytics.config.SdkConstants.User.KEY_USERNAME
import com.synevex.podlytics.config.SdkConstants.User.KEY_USER_ID
import com.synevex.podlytics.config.SdkConstants.User.KEY_USER_ID_TIMESTAMP
import com.synevex.podlytics.config.SdkConstants.User.PREFERENCES_NAME
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.error.SessionInfo
import com.synevex.podlytics.network.ApiResponse
import com.synevex.podlytics.network.ApiService
import com.synevex.podlytics.network.UserRegistrationRequest
import com.synevex.podlytics.session.SessionManager
import com.synevex.podlytics.utils.DeviceInfoCollector
import com.synevex.podlytics.validation.ParameterValidator
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * User Manager - Handles user identification and persistence
 *
 * Features:
 * - Persistent user ID across app launches
 * - Thread-safe operations with a read/write lock
 * - User change notifications with listener pattern
 * - Validation and error handling
 */
object UserManager {

    /**
     * Set by initialize and reset to null by cleanup.
     */
    private var apiKey: String? = null

    // Thread safety
    private val lock = ReentrantReadWriteLock()

    // Storage
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive; cleanup leaves it set, so collectSessionInfo still works after cleanup.
     */
    private var context: Context? = null


    // Cached user data for performance
    @Volatile
    private var cachedUserId: String? = null
    /**
     * The metadata fields are replaced together with the id, so a confirmed registration without a
     * username leaves cachedUsername null instead of keeping the previous user's value.
     */
    @Volatile
    private var cachedUsername: String? = null
    @Volatile
    private var cachedAvatar: String? = null
    @Volatile
    private var cachedPhoneNumber: String? = null

    // Event handling
    private val userChangeListeners = mutableListOf<UserChangeListener>()

    // Validation
    private val parameterValidator = ParameterValidator()

    // Coroutine scope for background operations
    private val userScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * While this is null, registration requests carry a null session id.
     */
    private var sessionManager: SessionManager? = null

    /**
     * Runs under the write lock so that no read or registration overlaps the reload; calling it
     * again rebinds preferences and replaces the cached values with what storage holds.
     */
    fun initialize(context: Context, apiKey: String) {
        lock.write {
            try {
                this.apiKey=apiKey
                this.context = context.applicationContext
                sharedPreferences = context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )

                // Restores the user from a previous launch, so getCurrentUserId answers before any
                // new registration.
                loadUserDataFromStorage()

            } catch (e: Exception) {
                // Only the id is reset here; the other cached fields keep whatever they held
                // before the failure.
                Log.e(TAG, "UserManager initialization failed: ${e.message}", e)
                // Don't throw - allow app to continue
                cachedUserId = null
            }
        }
    }

    /**
     * Not locked; the manager is read only when a request coroutine runs, so it can be set before
     * or after initialize.
     */
    internal fun setSessionManager(manager: SessionManager) {
        sessionManager = manager
    }

    /**
     * User registration with validation; the cache is updated once the server accepts it
     */
    fun registerUser(userId: String, username: String? = null, avatar: String? = null, phoneNumber: String? = null) {
        // The write lock covers validation, the comparison and persistence, but not the server
        // call, which finishes later on another thread.
        lock.write {
            try {
                // Validate user ID first
                if (!validateUserId(userId)) {
                    // Invalid ids, including ones whose validation throws, are dropped after
                    // logging and nothing is stored.
                    return
                }

                // Compared with the cache, not with storage; the cache changes only on server
                // success, so a repeated call for a persisted but not yet confirmed id persists it
                // and sends the request again.
                val previousUserId = cachedUserId


                // Check if user actually changed
                if (previousUserId == userId) {
                    // Re-registering the current id returns without persisting or sending, even
                    // when username, avatar or phone number differ.
                    return
                }

                // Store user data with metadata
                persistUserData(userId, username, avatar, phoneNumber)

                // registerUser returns before the server answers, so getters keep reporting the
                // previous user until Success arrives, while storage already holds the new id that
                // a later initialize would load.
                sendUserRegistrationToServer(userId, previousUserId, username, avatar, phoneNumber)

            } catch (e: Exception) {
                Log.e(TAG, "User registration failed: ${e.message}", e)
            }
        }
    }

    private fun sendUserRegistrationToServer(
        userId: String,
        previousUserId: String?,
        username: String?,
        avatar: String?,
        phoneNumber: String?
    ) {
        // The SupervisorJob lets one failing request end without cancelling the scope's other
        // requests; cleanup cancels those still running.
        userScope.launch {
            try {
                // A missing device id does not block registration; the placeholder is sent
                // instead.
                val deviceId = DeviceIdManager.getDeviceId() ?: "unknown-device"
                val sessionId = sessionManager?.getCurrentSessionId()
                val sessionInfo = collectSessionInfo()

                val registrationRequest = UserRegistrationRequest(
                    userId,
                    deviceId,
                    sessionId,
                    username,
                    avatar,
                    phoneNumber,
                    sessionInfo
                )

                // Only Success changes state; Error and Loading are just logged, leaving the cache
                // on the previous user.
                when (val response = ApiService.getInstance().registerUser(registrationRequest)) {
                    is ApiResponse.Success -> {
                        // Update cache and notify listeners only after the server accepted the user
                        lock.write {
                            // The lock is taken again because registerUser released it long before
                            // this coroutine resumes.
                            cachedUserId = userId
                            cachedUsername = username
                            cachedAvatar = avatar
                            cachedPhoneNumber = phoneNumber
                            // previousUserId is the value captured when registerUser ran, not
                            // necessarily the id being replaced at this moment.
                            notifyUserChanged(previousUserId, userId)
                        }
                    }
                    is ApiResponse.Error -> {
                        Log.e(TAG, "User registration API error: ${response.message}")
                    }
                    is ApiResponse.Loading -> {
                        Log.d(TAG, "User registration in progress")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "User registration server call failed: ${e.message}", e)
            }
        }
    }

    /**
     * Get current user ID with thread safety
     */
    fun getCurrentUserId(): String? {
        return lock.read {
            cachedUserId
        }
    }

    /**
     * Get user username if available
     */
    fun getUsername(): String? {
        return lock.read {
            cachedUsername
        }
    }

    /**
     * Get user avatar if available
     */
    fun getAvatar(): String? {
        return lock.read {
            cachedAvatar
        }
    }

    /**
     * Get user phone number if available
     */
    fun getPhoneNumber(): String? {
        return lock.read {
            cachedPhoneNumber
        }
    }

    /**
     * Check if user is registered
     */
    fun hasUser(): Boolean {
        return lock.read {
            // A blank id counts as no user here, whereas getUserInfo's hasUser checks only for
            // null.
            !cachedUserId.isNullOrBlank()
        }
    }


    /**
     * Get user info for debugging
     */
    fun getUserInfo(): Map<String, Any> {
        return lock.read {
            val userId = cachedUserId
            // Written by persistUserData when the id is stored, not when the server confirms it; 0
            // when absent or before initialize.
            val timestamp = sharedPreferences?.getLong(KEY_USER_ID_TIMESTAMP, 0L) ?: 0L
            mapOf(
                "hasUser" to (userId != null),
                "userId" to (userId ?: "none"),
                "userIdLength" to (userId?.length ?: 0),
                "userIdPreview" to (userId?.take(8)?.plus("...") ?: "none"),
                "username" to (cachedUsername ?: "none"),
                "avatar" to (cachedAvatar ?: "none"),
                "phoneNumber" to (cachedPhoneNumber ?: "none"),
                "registrationTimestamp" to timestamp,
                "registrationTimeAgo" to (if (timestamp > 0L) System.currentTimeMillis() - timestamp else 0L)
            )
        }
    }

    // ===== PRIVATE METHODS =====

    private fun validateUserId(userId: String): Boolean {
        // A throwing validator is treated as a rejection, so callers see only true or false.
        return try {
            parameterValidator.validateUserId(userId)
        } catch (e: Exception) {
            Log.e(TAG, "User ID validation failed: ${e.message}", e)
            false
        }
    }

    private fun persistUserData(userId: String, username: String?, avatar: String?, phoneNumber: String?): Boolean {
        return try {
            // With preferences unset, edit() is not reached, the expression is null and the method
            // returns false; registerUser ignores the result.
            sharedPreferences?.edit()?.apply {
                putString(KEY_USER_ID, userId)
                putLong(KEY_USER_ID_TIMESTAMP, System.currentTimeMillis())

                // Store additional metadata
                if (username != null) {
                    putString(KEY_USERNAME, username)
                } else {
                    remove(KEY_USERNAME)
                }

                if (avatar != null) {
                    putString(KEY_AVATAR, avatar)
                } else {
                    remove(KEY_AVATAR)
                }

                if (phoneNumber != null) {
                    putString(KEY_PHONE_NUMBER, phoneNumber)
                } else {
                    remove(KEY_PHONE_NUMBER)
                }

                // apply() queues the disk write asynchronously, so true means only that an editor
                // existed, not that the write succeeded.
                apply()
            } != null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist user data: ${e.message}", e)
            false
        }
    }

    private fun loadUserDataFromStorage() {
        try {
            val storedUserId = sharedPreferences?.getString(KEY_USER_ID, null)

            // A missing or blank stored id clears all four cached fields.
            if (!storedUserId.isNullOrBlank()) {
                // Validate stored user ID
                if (validateUserId(storedUserId)) {
                    // Metadata is loaded only alongside an id that passes validation.
                    cachedUserId = storedUserId
                    cachedUsername = sharedPreferences?.getString(KEY_USERNAME, null)
                    cachedAvatar = sharedPreferences?.getString(KEY_AVATAR, null)
                    cachedPhoneNumber= sharedPreferences?.getString(KEY_PHONE_NUMBER, null)
                } else {
                    // Clear invalid data
                    sharedPreferences?.edit()?.apply {
                        // A stored id that fails validation is wiped from storage together with
                        // its timestamp and metadata.
                        remove(KEY_USER_ID)
                        remove(KEY_USER_ID_TIMESTAMP)
                        remove(KEY_USERNAME)
                        remove(KEY_AVATAR)
                        remove(KEY_PHONE_NUMBER)
                        apply()
                    }
                    cachedUserId = null
                    cachedUsername = null
                    cachedAvatar = null
                    cachedPhoneNumber= null
                }
            } else {
                cachedUserId = null
                cachedUsername = null
                cachedAvatar = null
                cachedPhoneNumber= null
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to load user data from storage: ${e.message}", e)
            cachedUserId = null
            cachedUsername = null
            cachedAvatar = null
            cachedPhoneNumber= null
        }
    }

    internal fun notifyUserChanged(previousUserId: String?, newUserId: String?) {
        try {
            // Iterating a snapshot means a listener that adds or removes listeners does not
            // disturb the loop; each listener's exception is caught so the rest still run.
            userChangeListeners.toList().forEach { listener ->
                try {
                    listener.onUserChanged(previousUserId, newUserId)
                } catch (e: Exception) {
                    Log.e(TAG, "User change listener notification failed: ${e.message}", e)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "User change notification failed: ${e.message}", e)
        }
    }

    /**
     * Any failure, including a missing context, discards every detailed field and returns the
     * fallback, which keeps only the SDK version and locale.
     */
    internal fun collectSessionInfo(): SessionInfo {
        return try {
            // Use DeviceInfoCollector to get device data
            val context = context
                ?: throw IllegalStateException("UserManager not initialized")
            // A new collector is built on every call, so nothing collected is cached between
            // registrations.
            val deviceInfoCollector = DeviceInfoCollector(context)

            val appInfo = deviceInfoCollector.collectAppInfo()
            val systemInfo = deviceInfoCollector.collectSystemInfo()

            SessionInfo(
                manufacturer = DeviceInfoCollector.getManufacturer(),
                deviceModel = DeviceInfoCollector.getModel(),
                deviceBrand = DeviceInfoCollector.getBrand(),
                androidVersion = DeviceInfoCollector.getOsVersion(),
                sdkVersion = SDK_VERSION,
                versionName = appInfo.versionName,
                deviceIp = deviceInfoCollector.getDeviceIp(),
                locale = java.util.Locale.getDefault().toString(),
                androidAPILevel = deviceInfoCollector.collectBasicDeviceInfo().apiLevel,
                packageName = context.packageName ?: "unknown",
                isEmulator = systemInfo.isEmulator,
                appVersion = appInfo.versionName,
                versionCode = appInfo.versionCode.toString()
            )
        } catch (e: Exception) {
            // Fallback basic info if detailed collection fails
            SessionInfo(
                manufacturer = "unknown",
                deviceModel = "unknown",
                deviceBrand = "unknown",
                androidVersion = "unknown",
                sdkVersion = SDK_VERSION,
                versionName = "unknown",
                deviceIp = "0.0.0.0",
                locale =  java.util.Locale.getDefault().toString(),
                androidAPILevel = 1,
                packageName = "unknown",
                isEmulator = false,
                appVersion = "unknown",
                versionCode = null
            )
        }
    }

    /**
     * Clears user state, listeners and references, and cancels background work
     */
    internal fun cleanup() {
        // After cleanup, preferences are null, so registrations persist nothing until initialize
        // runs again.
        lock.write {
            userChangeListeners.clear()
            // Clear cached data
            cachedUserId = null
            cachedUsername = null
            cachedAvatar = null
            cachedPhoneNumber= null

            // Clear preferences reference
            sharedPreferences = null
            apiKey = null

            // Cancel running background work
            userScope.coroutineContext.cancelChildren()

        }
    }

    /**
     * User change listener interface
     */
    interface UserChangeListener {
        /**
         * When triggered by a confirmed registration, this runs on an IO thread with the write
         * lock held; getters on the same thread still work, while other threads wait until it
         * returns.
         */
        fun onUserChanged(previousUserId: String?, newUserId: String?)
    }

}
