/*
 * Carries a serializable error snapshot of a stack trace, a thread name and three memory figures
 * in megabytes; validate checks the snapshot is consistent, and from assembles one from a
 * MemoryMetadata.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

/**
 * Data class holding detailed metadata about an error.
 */
@Serializable
data class Metadata(
    val stackTrace: String,
    val thread: String,
    val totalMemoryMB: Long,
    val availableMemoryMB: Long,
    val usedMemoryMB: Long
) {
    /**
     * Needs non-blank text, a positive total, non-negative figures and used not above total, so
     * total 512 with used 600 fails; available is never compared to total.
     */
    fun validate(): Boolean {
        return stackTrace.isNotBlank() &&
               thread.isNotBlank() &&
               totalMemoryMB > 0 &&
               availableMemoryMB >= 0 &&
               usedMemoryMB >= 0 &&
               usedMemoryMB <= totalMemoryMB
    }

    companion object {
        /**
         * Copies the values without validating, so callers must call validate themselves.
         */
        fun from(
            stackTrace: String,
            thread: String,
            memoryMetadata: MemoryMetadata
        ): Metadata {
            return Metadata(
                stackTrace = stackTrace,
                thread = thread,
                totalMemoryMB = memoryMetadata.totalMemoryMB,
                availableMemoryMB = memoryMetadata.availableMemoryMB,
                usedMemoryMB = memoryMetadata.usedMemoryMB
            )
        }
    }

}
