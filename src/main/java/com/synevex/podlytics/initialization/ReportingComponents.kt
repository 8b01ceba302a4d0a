package com.synevex.podlytics.initialization

import com.synevex.podlytics.monitoring.ErrorReporter
import com.synevex.podlytics.utils.DeviceInfoCollector

/**
 * Error reporting and device information components
 */
data class ReportingComponents(
    val deviceInfoCollector: DeviceInfoCollector,
    val errorReporter: ErrorReporter
)
