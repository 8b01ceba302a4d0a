package com.synevex.podlytics.performance

/**
 * Performance metric data model
 */
data class PerformanceMetric(
    val name: String,
    val currentValue: Long,
    val targetValue: Long,
    val exceedsTarget: Boolean,
    val timestamp: Long
)
