package com.synevex.podlytics.session

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.config.SdkConstants.Session.KEY_CURRENT_SESSION_ID
import com.synevex.podlytics.config.SdkConstants.Session.KEY_IS_FOREGROUND
import com.synevex.podlytics.config.SdkConstants.Session.KEY_LAST_ACTIVITY_TIME
import com.synevex.podlytics.config.SdkConstants.Session.KEY_LOCALE
import com.synevex.podlytics.config.SdkConstants.Session.KEY_SESSION_START_TIME
import com.synevex.podlytics.config.SdkConstants.Session.SDK_VERSION
import com.synevex.podlytics.config.SdkConstants.Session.SESSION_PREFS_NAME
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.network.ApiResponse
import com.synevex.podlytics.network.ApiService
import com.synevex.podlytics.network.SessionInitRequest
import com.synevex.podlytics.obfuscation.ProGuardSupportManager
import com.synevex.podlytics.storage.SessionMarkerData
import com.synevex.podlytics.utils.DeviceInfoCollector
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SessionManager private constructor(
    private val application: Application,
    private val appVersion: String
) : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * 15 * 60 * 1000 = 900,000 ms. The same limit applies to time spent in the background and
         * to the gap since the last activity at startup.
         */
        private const val SESSION_TIMEOUT_MS = SdkConstants.Session.DEFAULT_SESSION_TIMEOUT_MS // 15 minutes

        @Volatile
        private var instance: SessionManager? = null

        fun initialize(context: Context, appVersion: String, locale: String = "en_US"): SessionManager {
            // Double-checked locking means only one instance is ever built. Later calls return it
            // and ignore their appVersion and locale arguments.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val application = context.applicationContext as Application
                    val manager = SessionManager(application, appVersion)
                    // The locale is set before initializeSessionManager so that it is persisted
                    // with the first session. A locale already stored in prefs replaces it during
                    // loading.
                    manager.locale = locale // Set the locale after creation
                    manager.initializeSessionManager()
                    instance = manager
                    manager
                }
            }
        }
    }

    // Session data
    private var currentSessionId: String? = null
    private var sessionStartTime: Long = 0L
    private var lastActivityTime: Long = 0L
    private var locale: String = "en_US" // Default locale

    // Lifecycle tracking
    private val isInForeground = AtomicBoolean(false)
    private val lastBackgroundTime = AtomicLong(0L)
    private val activityCount = AtomicLong(0L)

    // Persistence
    private val sessionPrefs: SharedPreferences by lazy {
        application.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Coroutine scope
    private val sessionScope = CoroutineScope(Dispatchers.IO)

    // Callbacks
    private val lifecycleCallbacksRegistered = AtomicBoolean(false)
    private val sessionChangeListeners = mutableListOf<SessionChangeListener>()

    interface SessionChangeListener {
        fun onSessionStarted(sessionId: String)
        fun onSessionEnded(sessionId: String?)
    }

    /**
     * The order matters. The persisted state must be loaded before recovery can judge its age, and
     * a new session is started only if recovery left none.
     */
    private fun initializeSessionManager() {
        try {
            // Load persisted session if available
            loadPersistedSessionInfo()

            // Handle session recovery/cleanup
            handleSessionRecovery()

            // Register lifecycle callbacks
            registerActivityLifecycleCallbacks()

            // Start initial session if none exists
            if (currentSessionId == null) {
                startSession()
            }

        } catch (e: Exception) {
        }
    }

    /**
     * Starts a new session
     */
    fun startSession(): String {
        // On failure this returns a fresh UUID that is never stored as currentSessionId, so
        // hasActiveSession may still be false.
        return try {
            val newSessionId = UUID.randomUUID().toString()
            val currentTime = System.currentTimeMillis()

            // End current session if exists
            currentSessionId?.let { endSession() }

            // Set new session data
            currentSessionId = newSessionId
            sessionStartTime = currentTime
            lastActivityTime = currentTime

            // Persist session info
            persistSessionInfo()
            writeSessionMarker(newSessionId, currentTime)

            // Notify listeners
            notifySessionStarted(newSessionId)

            // Register the session with the server in the background
            sessionScope.launch {
                initializeSessionWithServer(newSessionId)
            }

            newSessionId
        } catch (e: Exception) {
            // Fallback session ID if something goes wrong
            UUID.randomUUID().toString()
        }
    }

    /**
     * Ends the current session
     */
    fun endSession() {
        // With no current session this does nothing, so calling it twice notifies listeners only
        // once.
        try {
            val sessionId = currentSessionId
            if (sessionId != null) {
                // Clear session data
                currentSessionId = null
                sessionStartTime = 0L
                lastActivityTime = 0L

                // Clear persisted data
                clearPersistedSessionInfo()
                deleteSessionMarker(sessionId)

                // Notify listeners
                notifySessionEnded(sessionId)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Gets the current session ID
     */
    fun getCurrentSessionId(): String? = currentSessionId

    /**
     * Checks if there's an active session
     */
    fun hasActiveSession(): Boolean = currentSessionId != null

    // Activity Lifecycle Callbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Not used for session management
    }

    override fun onActivityStarted(activity: Activity) {
        // Track entry into foreground
        val count = activityCount.incrementAndGet()
        // Only the first started activity counts as entering the foreground. Starting a second
        // activity while one is visible does not.
        if (count == 1L) {
            onAppForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Update last activity time
        updateLastActivityTime()
    }

    override fun onActivityPaused(activity: Activity) {
        // Update last activity time
        updateLastActivityTime()
    }

    override fun onActivityStopped(activity: Activity) {
        // Track exit from foreground
        val count = activityCount.decrementAndGet()
        // Reaching zero started activities marks the background time. If an activity starts again
        // within 15 minutes, the same session continues.
        if (count == 0L) {
            onAppBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not used for session management
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Not used for session management
    }

    /**
     * Handles app coming to foreground
     */
    private fun onAppForeground() {
        try {
            isInForeground.set(true)

            val backgroundTime = lastBackgroundTime.get()
            // A zero value means the app has not gone to the background since this process
            // started. The value is kept in memory only, not in prefs.
            if (backgroundTime > 0L) {
                val backgroundDuration = System.currentTimeMillis() - backgroundTime

                // If app was in background too long, start new session
                if (backgroundDuration > SESSION_TIMEOUT_MS) {
                    startSession()
                } else if (currentSessionId == null) {
                    // Start new session if none exists
                    startSession()
                } else {
                    // Update last activity time
                    updateLastActivityTime()
                }
            } else if (currentSessionId == null) {
                // First time app opened
                startSession()
            } else {
                // Just update activity time
                updateLastActivityTime()
            }

            // This runs after any startSession so the stored foreground flag and times match the
            // outcome.
            persistSessionInfo()
        } catch (e: Exception) {
        }
    }

    /**
     * Handles app going to background
     */
    private fun onAppBackground() {
        try {
            isInForeground.set(false)
            lastBackgroundTime.set(System.currentTimeMillis())
            updateLastActivityTime()
            persistSessionInfo()
        } catch (e: Exception) {
        }
    }

    /**
     * Updates the last activity timestamp
     */
    private fun updateLastActivityTime() {
        // This updates memory only. Callers must persist the value to keep it across process
        // death.
        lastActivityTime = System.currentTimeMillis()
    }

    /**
     * Initialize session with server
     */
    private suspend fun initializeSessionWithServer(sessionId: String): Result<String> {
        return try {
            val request = createSessionInitRequest(sessionId)

            val apiService: ApiService = ApiService.getInstance()
            val response = apiService.initializeSession(request)

            // Only a Success whose body reports isSuccess counts as registered. Error and Loading
            // both become failures.
            when (response) {
                is ApiResponse.Success -> {
                    val sessionResponse = response.data
                    if (sessionResponse.isSuccess()) {
                        Result.success(sessionId)
                    } else {
                        Result.failure(Exception("Session rejected: ${sessionResponse.message}"))
                    }
                }
                is ApiResponse.Error -> {
                    Result.failure(Exception("Session failed: ${response.message}"))
                }

                is ApiResponse.Loading -> Result.failure(Exception("Unexpected loading state"))
            }
        } catch (e: Exception) {
            // Exceptions thrown while building the request, such as a build-info value that is not
            // a String, are also returned as failures here.
            Result.failure(e)
        }

    }

    private fun createSessionInitRequest(sessionId: String): SessionInitRequest {
        val deviceInfoCollector = DeviceInfoCollector(application)
        val deviceInfo = deviceInfoCollector.collectBasicDeviceInfo()

        // Get ProGuard information
        val proguardManager = ProGuardSupportManager.getInstance()
        // getInstance may return null, in which case all ProGuard and build fields are sent as
        // null.
        val proguardUuid = proguardManager?.getProguardUuid()
        val buildInfo = proguardManager?.getBuildInfo()

        val buildVariant = buildInfo?.get("buildVariant")
        val versionName = buildInfo?.get("versionName")
        val versionCode = buildInfo?.get("versionCode")

        return SessionInitRequest(
            deviceId = DeviceIdManager.getDeviceId() ?:"unknown-device",
            sessionId = sessionId,
            manufacturer = DeviceInfoCollector.getManufacturer(),
            deviceModel = DeviceInfoCollector.getModel(),
            deviceBrand = DeviceInfoCollector.getBrand(),
            androidVersion = DeviceInfoCollector.getOsVersion(),
            sdkVersion = SDK_VERSION,
            appVersion = appVersion,
            deviceIp = deviceInfoCollector.getDeviceIp(),
            timestamp = DeviceInfoCollector.getCurrentTimestamp(),
            locale = locale,
            androidAPILevel = deviceInfo.apiLevel,
            packageName = deviceInfo.packageName,
            isEmulator = deviceInfo.systemInfo.isEmulator,

            // ProGuard information
            proguardUuid = proguardUuid,
            buildVariant = buildVariant,
            versionName = versionName,
            versionCode = versionCode
        )
    }


    /**
     * Loads persisted session information
     */
    private fun loadPersistedSessionInfo() {
        try {
            currentSessionId = sessionPrefs.getString(KEY_CURRENT_SESSION_ID, null)
            sessionStartTime = sessionPrefs.getLong(KEY_SESSION_START_TIME, 0L)
            lastActivityTime = sessionPrefs.getLong(KEY_LAST_ACTIVITY_TIME, 0L)
            // If no locale is stored, the current value is kept.
            locale = sessionPrefs.getString(KEY_LOCALE, locale) ?: locale
            isInForeground.set(sessionPrefs.getBoolean(KEY_IS_FOREGROUND, false))
        } catch (e: Exception) {
        }
    }

    /**
     * Persists current session information
     */
    private fun persistSessionInfo() {
        try {
            // apply() writes asynchronously, so a crash right after this call can lose the update.
            sessionPrefs.edit()
                .putString(KEY_CURRENT_SESSION_ID, currentSessionId)
                .putLong(KEY_SESSION_START_TIME, sessionStartTime)
                .putLong(KEY_LAST_ACTIVITY_TIME, lastActivityTime)
                .putString(KEY_LOCALE, locale)
                .putBoolean(KEY_IS_FOREGROUND, isInForeground.get())
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Clears persisted session information
     */
    private fun clearPersistedSessionInfo() {
        try {
            sessionPrefs.edit().clear().apply()
        } catch (e: Exception) {
        }
    }

    /**
     * The marker stays on disk for as long as the session runs. A run that dies leaves it behind,
     * and PreviousSessionCrashDetector turns it into a SessionCrash report at a later start.
     */
    private fun writeSessionMarker(sessionId: String, startTime: Long) {
        try {
            val marker = SessionMarkerData(sessionId, startTime, android.os.Process.myPid(), appVersion)
            sessionMarkerFile(sessionId).apply { parentFile?.mkdirs() }
                .writeText(Json.encodeToString(SessionMarkerData.serializer(), marker))
        } catch (e: Exception) {
        }
    }

    /**
     * A session that ends normally did not crash, so its marker goes.
     */
    private fun deleteSessionMarker(sessionId: String) {
        try {
            sessionMarkerFile(sessionId).delete()
        } catch (e: Exception) {
        }
    }

    private fun sessionMarkerFile(sessionId: String): File = File(
        File(application.filesDir, "podlytics_markers"),
        "${SdkConstants.Session.SESSION_MARKER_PREFIX}$sessionId${SdkConstants.Session.MARKER_FILE_EXTENSION}"
    )

    /**
     * Handles session recovery on SDK initialization
     */
    private fun handleSessionRecovery() {
        try {
            if (currentSessionId != null) {
                val currentTime = System.currentTimeMillis()
                // The gap is measured from the persisted last activity, not from the session
                // start. A long session that stays active is never expired here.
                val timeSinceLastActivity = currentTime - lastActivityTime

                if (timeSinceLastActivity > SESSION_TIMEOUT_MS) {
                    // Session expired, clean it up
                    endSession()
                } else {
                    // Session is still valid, update activity time
                    updateLastActivityTime()
                    persistSessionInfo()
                }
            }
        } catch (e: Exception) {
            // Any failure during recovery drops the loaded session, so startup begins fresh.
            endSession()
        }
    }

    /**
     * Registers activity lifecycle callbacks
     */
    fun registerActivityLifecycleCallbacks() {
        // compareAndSet ensures the callbacks are registered at most once. The flag is reset if
        // registration throws, so a later call can retry.
        if (lifecycleCallbacksRegistered.compareAndSet(false, true)) {
            try {
                application.registerActivityLifecycleCallbacks(this)
            } catch (e: Exception) {
                lifecycleCallbacksRegistered.set(false)
            }
        }
    }

    /**
     * Unregisters activity lifecycle callbacks
     */
    fun unregisterActivityLifecycleCallbacks() {
        if (lifecycleCallbacksRegistered.compareAndSet(true, false)) {
            try {
                application.unregisterActivityLifecycleCallbacks(this)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Cleans up resources and unregisters callbacks
     */
    fun cleanup() {
        // Once its callbacks are gone this manager follows no lifecycle, so the next initialize
        // builds a new one instead of handing back this one.
        synchronized(SessionManager) { instance = null }
        try {
            unregisterActivityLifecycleCallbacks()
            // Session state is saved before listeners are cleared. Because the callbacks are
            // already gone, no lifecycle event can change it afterwards.
            persistSessionInfo()
            synchronized(sessionChangeListeners) {
                sessionChangeListeners.clear()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Session change listener management
     */
    fun addSessionChangeListener(listener: SessionChangeListener) {
        synchronized(sessionChangeListeners) {
            sessionChangeListeners.add(listener)
        }
    }

    private fun notifySessionStarted(sessionId: String) {
        // Listeners are called while holding the list lock, so a slow listener blocks concurrent
        // add and cleanup calls.
        synchronized(sessionChangeListeners) {
            sessionChangeListeners.forEach { listener ->
                try {
                    listener.onSessionStarted(sessionId)
                } catch (e: Exception) {
                    // A failing listener must not affect the others
                }
            }
        }
    }

    private fun notifySessionEnded(sessionId: String) {
        synchronized(sessionChangeListeners) {
            sessionChangeListeners.forEach { listener ->
                try {
                    listener.onSessionEnded(sessionId)
                } catch (e: Exception) {
                    // A failing listener must not affect the others
                }
            }
        }
    }
}
