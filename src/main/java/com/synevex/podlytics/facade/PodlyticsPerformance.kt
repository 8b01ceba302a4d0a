package com.synevex.podlytics.facade

import com.synevex.podlytics.initialization.SdkComponents

/**
 * Performance management facade.
 * Handles battery optimization and stored report cleanup.
 */
class PodlyticsPerformance(
    private val sdkComponents: SdkComponents?
) {
    
    /**
     * Enable or disable battery optimization mode
     * on the performance monitor and the thread pool.
     */
    fun setBatteryOptimizationEnabled(enabled: Boolean) {
        try {
            // The monitor is set first; if it throws, the thread pool keeps its previous mode.
            sdkComponents?.performanceMonitor?.setBatteryOptimizationEnabled(enabled)
            sdkComponents?.optimizedThreadPool?.setBatteryOptimizationEnabled(enabled)
        } catch (e: Exception) {
            // Failures are ignored
        }
    }
    
    /**
     * Clear all stored reports from local storage.
     *
     * @return True if the reports were cleared, false otherwise
     */
    suspend fun flushStoredReports(): Boolean {
        return try {
            // Returns false when components or storage are missing, and also on any exception.
            sdkComponents?.crashReportStorage?.clearAllReports() ?: false
        } catch (e: Exception) {
            false
        }
    }
}
