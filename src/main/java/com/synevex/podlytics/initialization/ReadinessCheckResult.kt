package com.synevex.podlytics.initialization

/**
 * Result of SDK readiness check
 */
data class ReadinessCheckResult(
    val isReady: Boolean,
    val issues: List<String>
)
