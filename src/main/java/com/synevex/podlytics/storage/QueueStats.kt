/*
 * Immutable snapshot of pending and stored file counts plus total size.
 */
package com.synevex.podlytics.storage

data class QueueStats(
    val pendingCount: Int,
    val totalFiles: Int,
    val totalSizeBytes: Long,
    val totalSizeMB: Double
)
