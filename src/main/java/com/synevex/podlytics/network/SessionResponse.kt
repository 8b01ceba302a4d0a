/*
 * Models a server's session reply with kotlinx.serialization and judges whether its status string
 * means success.
 */
package com.synevex.podlytics.network

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val sessionId: String,
    val status: String,
    val message: String? = null,
    val serverTimestamp: Long = System.currentTimeMillis(),
    val configurationUpdates: Map<String, String>? = null
) {
    fun isSuccess(): Boolean {
        // Only "success" or "ok" pass, in any letter case; any other status, such as
        // "SUCCESS_PARTIAL", gives false.
        return status.equals("success", ignoreCase = true) || status.equals("ok", ignoreCase = true)
    }
}
