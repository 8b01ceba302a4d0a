package com.synevex.podlytics.storage

import kotlinx.serialization.Serializable

/**
 * Contents of a session marker file: the session a run started, and the run that started it.
 */
@Serializable
data class SessionMarkerData(
    val sessionId: String?,
    val timestamp: Long,
    val processId: Int,
    val appVersion: String
)
