package com.synevex.podlytics.initialization

import com.synevex.podlytics.storage.CrashReportStorage
import com.synevex.podlytics.storage.PreviousSessionCrashDetector
import com.synevex.podlytics.storage.ReportProcessor

/**
 * Storage-related components created during initialization
 */
data class StorageComponents(
    val crashReportStorage: CrashReportStorage,
    val previousSessionCrashDetector: PreviousSessionCrashDetector,
    var reportProcessor: ReportProcessor?
)
