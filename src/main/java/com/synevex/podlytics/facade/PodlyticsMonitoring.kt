package com.synevex.podlytics.facade

import com.synevex.podlytics.initialization.MonitoringComponents

/**
 * Monitoring operations facade.
 * Handles ANR detection control.
 */
class PodlyticsMonitoring(
    private val monitoringComponents: MonitoringComponents?
) {
    
    /**
     * Temporarily pause ANR detection.
     */
    fun pauseAnrDetection() {
        // Does nothing when monitoring components are missing or no ANR detector was created.
        monitoringComponents?.anrDetector?.pause()
    }
    
    /**
     * Resume ANR detection after pause.
     */
    fun resumeAnrDetection() {
        monitoringComponents?.anrDetector?.resume()
    }
}
