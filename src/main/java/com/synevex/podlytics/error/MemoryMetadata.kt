/*
 * Mirrors MemoryInfo field for field, and its companion builds one from a MemoryInfo snapshot.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

// MEMORY METADATA: Serializable memory information
@Serializable
data class MemoryMetadata(
    val totalMemoryMB: Long,
    val availableMemoryMB: Long,
    val usedMemoryMB: Long,
    val lowMemoryThresholdMB: Long
) {
    companion object {
        /**
         * Copies all four values unchanged, with no unit conversion or checks, so negative or
         * inconsistent figures (used above total, say) pass straight through.
         */
        fun from(memoryInfo: MemoryInfo): MemoryMetadata {
            return MemoryMetadata(
                totalMemoryMB = memoryInfo.totalMemoryMB,
                availableMemoryMB = memoryInfo.availableMemoryMB,
                usedMemoryMB = memoryInfo.usedMemoryMB,
                lowMemoryThresholdMB = memoryInfo.lowMemoryThresholdMB
            )
        }
    }
}
