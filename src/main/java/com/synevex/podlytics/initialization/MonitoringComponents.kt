package com.synevex.podlytics.initialization

import com.synevex.podlytics.monitoring.AnrDetector
import com.synevex.podlytics.monitoring.ExceptionHandler

/**
 * Monitoring and error handling components
 */
data class MonitoringComponents(
    val exceptionHandler: ExceptionHandler,
    val anrDetector: AnrDetector?
)
