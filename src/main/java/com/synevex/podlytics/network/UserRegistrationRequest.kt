package com.synevex.podlytics.network

import com.synevex.podlytics.error.SessionInfo
import kotlinx.serialization.Serializable

/**
 * Request model for user registration
 * Contains essential user identification and session info
 */
@Serializable
data class UserRegistrationRequest(
    val userId: String,
    val deviceId: String,
    val sessionId: String?,
    val username: String?,
    val avatar: String?,
    val phoneNumber: String?,
    val sessionInfo: SessionInfo
)
