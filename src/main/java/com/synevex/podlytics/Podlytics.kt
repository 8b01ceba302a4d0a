/*
 * Holds one process-wide analytics SDK instance: the suspending initialize builds it, and
 * getInstance returns it afterwards. Initialization hands a callback to PodlyticsInitialization.
 * When the callback runs, it stores the components, sets the ready flag and builds the feature
 * facades that the public methods forward to. Every public method checks the ready flag first, so
 * before setup or after shutdown it does nothing or returns a default. Exceptions from a facade
 * also fall back to that default. A failed initialization tears down partial state and clears the
 * shared instance, so a later call can try again.
 */
package com.synevex.podlytics

import android.content.Context
import com.synevex.podlytics.config.SdkConfiguration
import com.synevex.podlytics.error.ErrorLevel
import com.synevex.podlytics.facade.PodlyticsAttributes
import com.synevex.podlytics.facade.PodlyticsError
import com.synevex.podlytics.facade.PodlyticsInitialization
import com.synevex.podlytics.facade.PodlyticsMonitoring
import com.synevex.podlytics.facade.PodlyticsPerformance
import com.synevex.podlytics.facade.PodlyticsSession
import com.synevex.podlytics.facade.PodlyticsUser
import com.synevex.podlytics.initialization.MonitoringComponents
import com.synevex.podlytics.initialization.SdkComponents
import com.synevex.podlytics.obfuscation.ProGuardSupportManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The private constructor means instances come only from initialize.
 */
class Podlytics private constructor() {

    companion object {
        /**
         * Volatile because the fast paths in initialize, getInstance and isInitialized read it
         * without holding any lock.
         */
        @Volatile
        private var instance: Podlytics? = null

        /**
         * A coroutine Mutex lets waiting callers suspend rather than block a thread while the
         * first caller suspends inside performInitialization.
         */
        private val initMutex = Mutex()

        @JvmStatic
        suspend fun initialize(
            context: Context,
            apiKey: String,
            appVersion: String = "1.0.0",
            locale: String = "en_US",
            enableAnrReport: Boolean = true
        ): Podlytics {
            val currentInstance = instance
            // An instance that is stored but not yet ready falls through to the locked path
            // instead of being returned.
            if (currentInstance != null && currentInstance.isInitialized) {
                return currentInstance
            }

            // One caller at a time gets past this point. A concurrent caller waits here until the
            // first one has finished or failed, then returns the finished instance or starts over.
            initMutex.withLock {
                // Here this is the companion object. The new instance is published before setup
                // runs, so meanwhile getInstance throws its "not complete" error and
                // isInitialized() reports false.
                val newInstance = synchronized(this) {
                    val instanceInProgress = instance
                    if (instanceInProgress != null && instanceInProgress.isInitialized) {
                        // withLock and synchronized are both inline, so this return leaves
                        // initialize itself.
                        return instanceInProgress
                    }

                    val tempInstance = Podlytics()
                    instance = tempInstance
                    tempInstance
                }

                // For example, if performInitialization throws, cleanup has already run inside it;
                // this block then nulls the shared reference and rethrows, so the next initialize
                // call builds a fresh object.
                return try {
                    newInstance.performInitialization(context, apiKey, appVersion, locale, enableAnrReport)
                    newInstance
                } catch (e: Exception) {
                    // Only clear the shared instance if it is still the one that failed
                    synchronized(this) {
                        // The identity check keeps this block from clearing an instance it does
                        // not own.
                        if (instance == newInstance) {
                            instance = null
                        }
                    }
                    throw e
                }
            }
        }

        @JvmStatic
        fun getInstance(): Podlytics {
            val currentInstance = instance
            if (currentInstance == null) {
                // A null instance means initialize was never called, it failed, or shutdown ran.
                throw IllegalStateException("Podlytics must be initialized before calling getInstance(). Call Podlytics.initialize() first.")
            }
            if (!currentInstance.isInitialized) {
                throw IllegalStateException("Podlytics initialization is not complete. Please wait for initialization to finish or check for initialization errors.")
            }
            return currentInstance
        }

        @JvmStatic
        fun isInitialized(): Boolean {
            return instance?.isInitialized ?: false
        }
    }

    /**
     * Set only by the initialization callback and cleared by cleanup.
     */
    private var sdkComponents: SdkComponents? = null
    private var sdkConfiguration: SdkConfiguration? = null
    private var monitoringComponents: MonitoringComponents? = null

    /**
     * These lateinit facades are assigned only in initializeFacades. Reading one earlier throws,
     * so public methods reach them only behind the isInitialized check.
     */
    private lateinit var initializationFacade: PodlyticsInitialization
    private lateinit var sessionFacade: PodlyticsSession
    private lateinit var errorFacade: PodlyticsError
    private lateinit var userFacade: PodlyticsUser
    private lateinit var attributesFacade: PodlyticsAttributes
    private lateinit var monitoringFacade: PodlyticsMonitoring
    private lateinit var performanceFacade: PodlyticsPerformance

    /**
     * Read by the public methods from any thread without a lock.
     */
    @Volatile
    private var isInitialized = false

    private suspend fun performInitialization(
        context: Context,
        apiKey: String,
        appVersion: String,
        locale: String,
        enableAnrReport: Boolean
    ) {
        try {
            // This lambda is the only place in the class that sets the flag to true. initialize
            // returns the instance once the call below returns, and whether it is ready depends on
            // this callback having run.
            initializationFacade = PodlyticsInitialization { components, configuration, monitoring ->
                this.sdkComponents = components
                this.sdkConfiguration = configuration
                this.monitoringComponents = monitoring
                this.isInitialized = true

                initializeFacades()
            }

            initializationFacade.performInitialization(context, apiKey, appVersion, locale, enableAnrReport)

        } catch (e: Exception) {

            // Undoes whatever was set up before the failure, then rethrows so initialize also
            // drops the shared reference.
            cleanup()
            throw e
        }
    }

    private fun initializeFacades() {

        // The facades receive the component references as they stand at this moment, and those
        // references may be null.
        sessionFacade = PodlyticsSession(sdkComponents)

        attributesFacade = PodlyticsAttributes()

        errorFacade = PodlyticsError(sdkComponents)

        userFacade = PodlyticsUser()

        monitoringFacade = PodlyticsMonitoring(monitoringComponents)

        performanceFacade = PodlyticsPerformance(sdkComponents)

    }

    /**
     * Each step has its own try, so a failure in one step still lets the later ones run. The
     * isInitialized checks on the lateinit facades matter because cleanup can run after a partial
     * setup in which they were never assigned. The session ends before the components it may use
     * are torn down.
     */
    private fun cleanup() {

        try {
            if (::sessionFacade.isInitialized) {
                sessionFacade.endSession()
            }
        } catch (e: Throwable) {

        }

        try {
            if (::initializationFacade.isInitialized) {
                initializationFacade.cleanup(monitoringComponents, sdkComponents)
            }
        } catch (e: Throwable) {

        }

        try {
            sdkComponents?.performanceMonitor?.cleanup()
        } catch (e: Throwable) {

        }

        try {
            sdkComponents?.optimizedThreadPool?.shutdown()
        } catch (e: Throwable) {

        }

        try {
            ProGuardSupportManager.getInstance()?.cleanup()
        } catch (e: Throwable) {

        }

        // Clearing the flag makes every public method return its default from here on.
        monitoringComponents = null
        sdkComponents = null
        sdkConfiguration = null
        isInitialized = false

    }

    fun shutdown() {
        // Calling shutdown twice, or before setup, does nothing.
        if (!isInitialized) return

        cleanup()
        synchronized(Podlytics::class.java) {
            instance = null
        }
    }

    /**
     * Returns what action returns. It returns defaultValue when the SDK is not ready or when
     * action throws an Exception. The result type is nullable, so callers add their own elvis
     * fallback.
     */
    private inline fun <T> executeIfInitialized(defaultValue: T? = null, action: () -> T?): T? {
        return if (isInitialized) {
            try {
                action()
            } catch (e: Exception) {
                defaultValue
            }
        } else {
            defaultValue
        }
    }

    /**
     * Unlike the variant above, this one catches Throwable, so Errors are swallowed as well.
     */
    private inline fun executeIfInitialized(action: () -> Unit) {
        if (isInitialized) {
            try {
                action()
            } catch (e: Throwable) {

            }
        }
    }

    fun recordException(
        exception: Throwable,
        level: ErrorLevel = ErrorLevel.ERROR,
        message: String? = null
    ) {
        executeIfInitialized {
            errorFacade.recordException(exception, level, message)
        }
    }

    fun registerUser(
        userId: String,
        username: String? = null,
        avatar: String? = null,
        phoneNumber: String? = null
    ) {
        executeIfInitialized {
            userFacade.registerUser(userId, username, avatar, phoneNumber)
        }
    }

    fun getCurrentUserId(): String? {
        return executeIfInitialized(null) { userFacade.currentUserId }
    }

    fun hasUser(): Boolean {
        // The helper returns Boolean?, and the elvis turns it into a plain Boolean.
        return executeIfInitialized(false) { userFacade.hasUser() } ?: false
    }

    fun getUserInfo(): Map<String, Any> {
        // This map is returned when the SDK is not ready or getUserInfo throws. The elvis below
        // also covers a null result.
        val defaultMap = mapOf("hasUser" to false, "error" to "SDK not initialized")
        return executeIfInitialized(defaultMap) { userFacade.getUserInfo() }
            ?: mapOf("hasUser" to false, "error" to "SDK not initialized")
    }

    fun setCustomAttribute(key: String, value: String) {
        executeIfInitialized {
            attributesFacade.setCustomAttribute(key, value)
        }
    }

    fun removeCustomAttribute(key: String) {
        executeIfInitialized {
            attributesFacade.removeCustomAttribute(key)
        }
    }

    fun clearCustomAttributes() {
        executeIfInitialized {
            attributesFacade.clearCustomAttributes()
        }
    }

    fun getCustomAttributes(): Map<String, String> {
        // An empty map comes back when the SDK is not ready or the facade fails.
        return executeIfInitialized(emptyMap()) { attributesFacade.getCustomAttributes() }
            ?: emptyMap()
    }

    fun getCustomAttributeLimits(): Map<String, Int> {
        return executeIfInitialized(emptyMap()) { attributesFacade.getCustomAttributeLimits() }
            ?: emptyMap()
    }

    fun captureMessage(message: String, level: ErrorLevel = ErrorLevel.INFO) {
        executeIfInitialized {
            errorFacade.captureMessage(message, level)
        }
    }

    fun captureNativeCrash(crashData: String) {
        executeIfInitialized {
            errorFacade.captureNativeCrash(crashData)
        }
    }

    fun getCurrentSessionId(): String? {
        return executeIfInitialized(null) { sessionFacade.currentSessionId }
    }

    fun startSession(): String? {
        // Returns null when the SDK is not ready or starting the session throws.
        return executeIfInitialized(null) { sessionFacade.startSession() }
    }

    fun endSession() {
        executeIfInitialized {
            sessionFacade.endSession()
        }
    }

    fun pauseAnrDetection() {
        executeIfInitialized {
            monitoringFacade.pauseAnrDetection()
        }
    }

    fun resumeAnrDetection() {
        executeIfInitialized {
            monitoringFacade.resumeAnrDetection()
        }
    }


    fun setBatteryOptimizationEnabled(enabled: Boolean) {
        executeIfInitialized {
            performanceFacade.setBatteryOptimizationEnabled(enabled)
        }
    }

    /**
     * Written out without the helper. Only Exception is caught here, so an Error from flushing
     * propagates to the caller.
     */
    suspend fun flushStoredReports(): Boolean {
        return if (isInitialized) {
            try {
                // This returns false when the SDK is not initialized and when flushing throws.
                performanceFacade.flushStoredReports()
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
    }
}
