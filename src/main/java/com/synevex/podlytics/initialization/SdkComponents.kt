package com.synevex.podlytics.initialization

import com.synevex.podlytics.monitoring.ErrorReporter
import com.synevex.podlytics.performance.OptimizedThreadPool
import com.synevex.podlytics.performance.PerformanceMonitor
import com.synevex.podlytics.session.SessionManager
import com.synevex.podlytics.storage.CrashReportStorage
import com.synevex.podlytics.storage.PreviousSessionCrashDetector
import com.synevex.podlytics.storage.ReportProcessor
import com.synevex.podlytics.utils.DeviceInfoCollector

/**
 * Container for all initialized SDK components
 */
data class SdkComponents(
    val errorReporter: ErrorReporter,
    val sessionManager: SessionManager,
    val crashReportStorage: CrashReportStorage,
    val reportProcessor: ReportProcessor?,
    val previousSessionCrashDetector: PreviousSessionCrashDetector,
    val deviceInfoCollector: DeviceInfoCollector,
    val performanceMonitor: PerformanceMonitor,
    val optimizedThreadPool: OptimizedThreadPool
)
