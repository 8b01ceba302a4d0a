package com.synevex.podlytics.performance

/**
 * Performance target status
 */
data class PerformanceTargetStatus(
    val allTargetsMet: Boolean,
    val issues: List<String>
)
