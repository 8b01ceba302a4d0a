/*
 * Runs SDK startup in two phases. On the caller's thread it validates the parameters and builds
 * the configuration. It then hands the rest to a high-priority pool task, which builds storage,
 * network, reporting, session, exception and ANR monitoring, and report processing, in an order
 * set by their dependencies. The suspending call resumes once with either Success, carrying the
 * built components, or Failure, carrying the exception. Most steps rewrap errors with a message
 * naming their stage, so the first failure aborts the whole run. The ANR detection, the
 * previous-session crash check and the support-manager setup absorb their own errors instead. The
 * performance monitor times each stage and the two phases separately.
 */
package com.synevex.podlytics.initialization

import android.content.Context
import android.util.Log

import com.synevex.podlytics.config.ConfigurationManager
import com.synevex.podlytics.config.SdkConfiguration
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.monitoring.AnrDetector
import com.synevex.podlytics.monitoring.ErrorReporter
import com.synevex.podlytics.monitoring.ExceptionHandler
import com.synevex.podlytics.network.ApiService
import com.synevex.podlytics.obfuscation.ProGuardSupportManager
import com.synevex.podlytics.performance.OptimizedThreadPool
import com.synevex.podlytics.performance.PerformanceMonitor
import com.synevex.podlytics.session.SessionManager
import com.synevex.podlytics.storage.CrashReportStorage
import com.synevex.podlytics.storage.PreviousSessionCrashDetector
import com.synevex.podlytics.storage.ReportProcessor
import com.synevex.podlytics.user.UserManager
import com.synevex.podlytics.utils.DeviceInfoCollector
import com.synevex.podlytics.validation.ParameterValidator

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Handles the initialization
 * sequence with proper error handling and dependency injection.
 */
class SdkInitializer {
    /**
     * Prefix used by every log line written here, including both failure logs.
     */
    private val tag = SdkConstants.Logging.TAG

    /**
     * Both helpers are created once per SdkInitializer instance and reused by every initializeSDK
     * call on that instance.
     */
    private val parameterValidator = ParameterValidator()
    private val configurationManager = ConfigurationManager()

    /**
     * Initializes the SDK.
     */
    suspend fun initializeSDK(
        context: Context,
        apiKey: String,
        appVersion: String,
        locale: String,
        enableAnrReport: Boolean
    ): InitializationResult = suspendCoroutine { continuation ->

        try {

            // The application context is passed to every component built below, so long-lived
            // objects never hold on to an Activity or other short-lived context that the caller
            // passed in.
            val appContext = context.applicationContext

            // The device id is set up before validation or timing starts, so a failure here also
            // lands in the outer catch and becomes Failure.
            DeviceIdManager.initialize(appContext)

            val performanceMonitor = PerformanceMonitor.initialize(appContext)
            val optimizedThreadPool = OptimizedThreadPool.initialize()
            optimizedThreadPool.optimizeForDevice()

            // Timing starts only after the device id, monitor and pool setup, so the recorded
            // foreground time covers just validation and configuration building.
            val mainThreadStartTime = System.currentTimeMillis()

            // Throws IllegalArgumentException on bad input and IllegalStateException on bad
            // configuration. Either one skips the background phase and resumes with Failure
            // through the catch below.
            validateParameters(appContext, apiKey, appVersion, locale)
            val configuration = createAndValidateConfiguration(appContext, apiKey)

            val mainThreadInitTime = System.currentTimeMillis() - mainThreadStartTime
            // Only the foreground share is recorded here, with 0 for background. The background
            // share is recorded separately once the pool task finishes.
            performanceMonitor.recordInitializationTime(mainThreadInitTime, 0L)
            // The coroutine stays suspended until this task's callback resumes it. So the caller's
            // result depends on the pool actually running the task, and on the callback being
            // invoked exactly once.
            optimizedThreadPool.executeHighPriority {
                performBackgroundInitialization(
                    appContext, configuration, apiKey, appVersion, locale,
                    enableAnrReport, performanceMonitor, optimizedThreadPool
                ) { result ->
                    continuation.resume(result)
                }
            }

        } catch (e: Exception) {
            Log.e(tag, "SdkInitializer: Failed to initialize SDK: ${e.message}", e)
            continuation.resume(InitializationResult.Failure(e))
        }
    }

    /**
     * Performs all background initialization tasks
     */
    private fun performBackgroundInitialization(
        context: Context,
        configuration: SdkConfiguration,
        apiKey: String,
        appVersion: String,
        locale: String,
        enableAnrReport: Boolean,
        performanceMonitor: PerformanceMonitor,
        optimizedThreadPool: OptimizedThreadPool,
        onInitialized: (InitializationResult) -> Unit
    ) {
        // Any exception from a stage below stops the remaining stages and reports Failure through
        // onInitialized. Components already started before the failure, such as registered
        // handlers, are not undone here.
        try {
            val backgroundStartTime = System.currentTimeMillis()
            // measurePerformance returns its block's result, so each stage both yields its
            // components and is timed under the given label.
            val storageComponents = performanceMonitor.measurePerformance("storage_initialization") {
                initializeStorageSystem(context)
            }

            val networkComponents = performanceMonitor.measurePerformance("network_initialization") {
                initializeNetworkLayer(context, configuration, apiKey)
            }

            val reportingComponents = performanceMonitor.measurePerformance("reporting_initialization") {
                // Needs storageComponents, because the new ErrorReporter is attached to the
                // previous-session detector inside this step.
                setupCrashDetectionAndReporting(context, apiKey, storageComponents)
            }
            // Called outside measurePerformance, so it is untimed, and it never throws into this
            // sequence.
            initializeProGuardSupport(context)

            val sessionManager = performanceMonitor.measurePerformance("session_initialization") {
                // Runs after reporting because the session manager is wired into the ErrorReporter
                // and given a listener that refreshes its session context.
                initializeSessionManagement(context, apiKey, appVersion, locale, reportingComponents.errorReporter)
            }

            // The exception handler and ANR detector need the session manager, so this stage must
            // follow session setup.
            val monitoringComponents = performanceMonitor.measurePerformance("monitoring_initialization") {
                registerExceptionHandlers(
                    storageComponents,
                    reportingComponents,
                    sessionManager,
                    enableAnrReport
                )
            }

            // Queued at low priority and not awaited. It runs after the detector already has its
            // ErrorReporter, and any failure inside is swallowed by
            // checkForPreviousSessionCrashes.
            optimizedThreadPool.executeLowPriority {
                performanceMonitor.measurePerformance("previous_session_check") {
                    checkForPreviousSessionCrashes(storageComponents.previousSessionCrashDetector)
                }
            }

            val reportProcessor = performanceMonitor.measurePerformance("processor_initialization") {
                createAndStartReportProcessor(
                    context,
                    storageComponents.crashReportStorage,
                    networkComponents.apiService
                )
            }

            // Fills the slot left null by initializeStorageSystem, because the processor needs the
            // network layer built after storage.
            storageComponents.reportProcessor = reportProcessor
            // Only from this point can the ErrorReporter reach persistent storage and the running
            // processor.
            reportingComponents.errorReporter.setStorageComponents(
                storageComponents.crashReportStorage,
                reportProcessor
            )
            
            // Measured before markSdkAsReady, so the readiness and memory checks are not counted
            // in the background time.
            val backgroundInitTime = System.currentTimeMillis() - backgroundStartTime
            markSdkAsReady(performanceMonitor)
            performanceMonitor.recordInitializationTime(0, backgroundInitTime) // Main time already recorded
            performanceMonitor.recordMemoryUsage()
            
            val sdkComponents = SdkComponents(
                errorReporter = reportingComponents.errorReporter,
                sessionManager = sessionManager,
                crashReportStorage = storageComponents.crashReportStorage,
                reportProcessor = reportProcessor,
                previousSessionCrashDetector = storageComponents.previousSessionCrashDetector,
                deviceInfoCollector = reportingComponents.deviceInfoCollector,
                performanceMonitor = performanceMonitor,
                optimizedThreadPool = optimizedThreadPool
            )
            // MonitoringComponents travels separately from SdkComponents, and its ANR detector may
            // be null if setup failed.
            onInitialized(InitializationResult.Success(sdkComponents, configuration, monitoringComponents))

        } catch (e: Exception) {
            Log.e(tag, "SdkInitializer: Background initialization failed: ${e.message}", e)
            onInitialized(InitializationResult.Failure(e))
        }
    }

    /**
     * Validates initialization parameters
     */
    private fun validateParameters(
        context: Context,
        apiKey: String,
        appVersion: String,
        locale: String
    ) {
        try {
            // Any validator failure is rewrapped. For example, a validator message "blank key"
            // surfaces as "Invalid initialization parameters: blank key".
            parameterValidator.validateInitializationParameters(context, apiKey, appVersion, locale)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid initialization parameters: ${e.message}", e)
        }
    }

    /**
     * Creates and validates SDK configuration
     */
    private fun createAndValidateConfiguration(context: Context, apiKey: String): SdkConfiguration {
        try {
            val configuration = configurationManager.createConfiguration(context, apiKey)
            // A false result is thrown and then caught by the catch below. The final message
            // therefore reads "Failed to create SDK configuration: Configuration validation
            // failed".
            if (!configuration.validate()) {
                throw IllegalStateException("Configuration validation failed")
            }
            return configuration
        } catch (e: Exception) {
            throw IllegalStateException("Failed to create SDK configuration: ${e.message}", e)
        }
    }

    /**
     * Initializes storage system (CrashReportStorage, PreviousSessionCrashDetector)
     */
    private fun initializeStorageSystem(context: Context): StorageComponents {
        try {
            val crashReportStorage = CrashReportStorage(context)
            val previousSessionCrashDetector = PreviousSessionCrashDetector(context, crashReportStorage)
            
            // The report processor is left null here and assigned later in
            // performBackgroundInitialization, after the API service exists.
            return StorageComponents(crashReportStorage, previousSessionCrashDetector, null)
        } catch (e: Exception) {
            throw IllegalStateException("Failed to initialize storage system: ${e.message}", e)
        }
    }

    /**
     * Initializes network layer (NetworkConfig, ApiService)
     */
    private fun initializeNetworkLayer(context: Context, configuration: SdkConfiguration, apiKey: String): NetworkComponents {
        try {
            // The base URL comes from the validated configuration, while the API key is the raw
            // value passed in by the caller.
            val networkConfig = com.synevex.podlytics.network.NetworkConfig.production(
                baseUrl = configuration.baseUrl,
                apiKey = apiKey
            )
            val apiService = ApiService.initialize(context, networkConfig)
            
            return NetworkComponents(networkConfig, apiService)
        } catch (e: Exception) {
            throw IllegalStateException("Failed to initialize network layer: ${e.message}", e)
        }
    }

    /**
     * Sets up crash detection and reporting (UserManager, DeviceInfoCollector, ErrorReporter)
     */
    private fun setupCrashDetectionAndReporting(
        context: Context, 
        apiKey: String, 
        storageComponents: StorageComponents
    ): ReportingComponents {
        try {
            val deviceInfoCollector = DeviceInfoCollector(context)
            // UserManager is initialized as a side effect of this step. A failure here aborts
            // reporting setup along with everything after it.
            UserManager.initialize(context, apiKey)
            
            val errorReporter = ErrorReporter()
            errorReporter.setDeviceInfoCollector(deviceInfoCollector)
            
            // Wiring the reporter into the detector here ensures that the later previous-session
            // check has somewhere to send what it finds.
            storageComponents.previousSessionCrashDetector.setErrorReporter(errorReporter)
            
            return ReportingComponents(deviceInfoCollector, errorReporter)
        } catch (e: Exception) {
            throw IllegalStateException("Failed to set up crash detection and reporting: ${e.message}", e)
        }
    }

    /**
     * Initializes session management (SessionManager)
     */
    private fun initializeSessionManagement(
        context: Context, 
        apiKey: String, 
        appVersion: String, 
        locale: String, 
        errorReporter: ErrorReporter
    ): SessionManager {
        try {
            // Session changes refresh the ErrorReporter's context through the listener below, so
            // error reports follow the current session.
            val sessionManager = SessionManager.initialize(context, appVersion, locale)
            errorReporter.setSessionManager(sessionManager)
            UserManager.setSessionManager(sessionManager)
            sessionManager.addSessionChangeListener(object : SessionManager.SessionChangeListener {
                override fun onSessionStarted(sessionId: String) {
                    errorReporter.refreshSessionContext()
                }
                
                override fun onSessionEnded(sessionId: String?) {
                    errorReporter.refreshSessionContext()
                }
            })
            
            return sessionManager
        } catch (e: Exception) {
            throw IllegalStateException("Failed to initialize session management: ${e.message}", e)
        }
    }

    /**
     * Registers exception handlers and monitoring (ExceptionHandler, AnrDetector)
     */
    private fun registerExceptionHandlers(
        storageComponents: StorageComponents,
        reportingComponents: ReportingComponents, 
        sessionManager: SessionManager,
        enableAnrReport: Boolean
    ): MonitoringComponents {
        try {
            // Unlike ANR setup, a failure to build or register the exception handler propagates
            // and fails initialization.
            val exceptionHandler = setupExceptionHandler(
                storageComponents.crashReportStorage,
                reportingComponents.deviceInfoCollector,
                reportingComponents.errorReporter
            )
            val anrDetector = setupAnrDetection(
                sessionManager,
                reportingComponents.deviceInfoCollector,
                reportingComponents.errorReporter,
                enableAnrReport
            )

            // The handler is seeded with the current session id here, because the listener below
            // only reacts to later session starts and ends.
            val currentSessionId = sessionManager.getCurrentSessionId()
            exceptionHandler.setSessionContext(currentSessionId)
            exceptionHandler.setSessionManager(sessionManager)

            sessionManager.addSessionChangeListener(object : SessionManager.SessionChangeListener {
                override fun onSessionStarted(sessionId: String) {
                    exceptionHandler.setSessionContext(sessionId)
                }

                override fun onSessionEnded(sessionId: String?) {
                    // Clearing the context on session end means crashes between sessions are
                    // recorded without a session id.
                    exceptionHandler.setSessionContext(null)
                }
            })
            
            return MonitoringComponents(exceptionHandler, anrDetector)
        } catch (e: Exception) {
            throw IllegalStateException("Failed to register exception handlers: ${e.message}", e)
        }
    }

    /**
     * Checks for crashes from previous sessions
     */
    private fun checkForPreviousSessionCrashes(crashDetector: PreviousSessionCrashDetector) {
        try {
            // Any exception is dropped, so a failed check never affects the initialization result.
            crashDetector.checkForPreviousSessionCrash()
        } catch (e: Exception) {
            // Don't throw - this is not critical for SDK initialization
        }
    }

    /**
     * Creates and starts report processor (ReportProcessor)
     */
    private fun createAndStartReportProcessor(
        context: Context, 
        crashReportStorage: CrashReportStorage, 
        apiService: ApiService
    ): ReportProcessor {
        try {
            val reportProcessor = ReportProcessor(context, crashReportStorage, apiService)
            // Started before being returned, so by the time the SDK is marked ready the processor
            // is already running against storage and the API service.
            reportProcessor.start()

            return reportProcessor
        } catch (e: Exception) {
            throw IllegalStateException("Failed to start background processing: ${e.message}", e)
        }
    }

    /**
     * Marks SDK as ready and performs final validation
     */
    private fun markSdkAsReady(performanceMonitor: PerformanceMonitor) {
        try {
            // Memory is sampled here and again right after the background time is recorded in
            // performBackgroundInitialization.
            performanceMonitor.recordMemoryUsage()

            val performanceReport = performanceMonitor.getPerformanceReport()
            // Issues and recommendations are walked through without further action
            if (!performanceReport.meetsPerformanceTargets.allTargetsMet) {
                performanceReport.meetsPerformanceTargets.issues.forEach { issue ->
                }
            }

            if (performanceReport.recommendations.isNotEmpty()) {
                performanceReport.recommendations.forEach { recommendation ->
                }
            }

            val readinessCheck = performReadinessCheck()
            // A failed readiness check is thrown with its issues joined by ", ", then rewrapped as
            // "Failed to mark SDK as ready: ...".
            if (!readinessCheck.isReady) {
                throw IllegalStateException("SDK not ready: ${readinessCheck.issues.joinToString(", ")}")
            }
        } catch (e: Exception) {
            throw IllegalStateException("Failed to mark SDK as ready: ${e.message}", e)
        }
    }

    /**
     * Performs final readiness validation
     */
    private fun performReadinessCheck(): ReadinessCheckResult {
        // Builds the result from an empty issue list with isReady set to true.
        val issues = mutableListOf<String>()
        return ReadinessCheckResult(
            isReady = true,
            issues = issues
        )
    }

    /**
     * Set up the exception handler for uncaught exceptions.
     * This should be called after the crash detection components are initialized.
     */
    private fun setupExceptionHandler(
        storage: CrashReportStorage,
        deviceInfoCollector: DeviceInfoCollector,
        errorReporter: ErrorReporter,
    ): ExceptionHandler {
        // Registering installs the handler for uncaught exceptions, so it must happen only after
        // storage, the device info collector and the ErrorReporter exist.
        val handler = ExceptionHandler(storage, deviceInfoCollector, errorReporter)
        handler.register()
        return handler
    }

    /**
     * Set up ANR detection for the SDK.
     */
    private fun setupAnrDetection(
        sessionManager: SessionManager,
        deviceInfoCollector: DeviceInfoCollector,
        errorReporter: ErrorReporter,
        enableAnrReport: Boolean
    ): AnrDetector? {
        return try {
            // The enableAnrReport flag is handed to the detector itself, so the detector is built
            // and started whether the flag is true or false.
            val anrDetector = AnrDetector(sessionManager, deviceInfoCollector, enableAnrReport)

            // ANR start and resolution events are forwarded to the ErrorReporter, which records
            // the duration, the foreground state and the thread dump.
            val anrCallback = object : AnrDetector.AnrCallback {
                override fun onAnrDetected(duration: Long, isForeground: Boolean, threadDump: String) {
                    errorReporter.recordAnr(duration, isForeground, threadDump)
                }

                override fun onAnrResolved(totalDuration: Long) {
                    errorReporter.recordAnrResolved(totalDuration)
                }
            }

            anrDetector.setAnrCallback(anrCallback)
            // Uses the SDK's default ANR timeout with debug mode off; these values are not taken
            // from the caller.
            anrDetector.configure(timeoutMs = SdkConstants.AnrDetection.DEFAULT_ANR_TIMEOUT_MS, debugMode = false)

            anrDetector.start()
            anrDetector
        } catch (e: Exception) {
            // Any setup failure yields a null detector instead of failing initialization, so the
            // SDK runs without ANR monitoring.
            null
        }
    }

    /**
     * Initializes ProGuard support management for obfuscated builds
     */
    private fun initializeProGuardSupport(context: Context) {
        try {
            // Errors here are absorbed, so initialization continues whether or not this manager
            // starts.
            ProGuardSupportManager.initialize(context)
        } catch (e: Exception) {
            // Don't throw - this is not critical for SDK functionality
        }
    }
}
