package com.synevex.podlytics.performance

/**
 * Performance report data class
 */
data class PerformanceReport(
    val initializationTimeMs: Long,
    val currentMemoryUsageMB: Long,
    val networkOperationsCount: Int,
    val backgroundOperationsCount: Int,
    val averageNetworkTimeMs: Long,
    val averageBackgroundTimeMs: Long,
    val meetsPerformanceTargets: PerformanceTargetStatus,
    val detailedMetrics: Map<String, PerformanceMetric>,
    val recommendations: List<String>
)
