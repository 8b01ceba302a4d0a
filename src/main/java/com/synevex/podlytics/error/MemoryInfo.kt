/*
 * Carries a kotlinx-serializable snapshot of four Long memory figures, total through low-memory
 * threshold.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

@Serializable
data class MemoryInfo(
    val totalMemoryMB: Long,
    val availableMemoryMB: Long,
    val usedMemoryMB: Long,
    val lowMemoryThresholdMB: Long
)
