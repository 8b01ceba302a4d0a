/*
 * Carries the API key, backend URL, application context, package name, debug flag and two
 * adjustable network limits, and validate() reports whether they meet the SdkConstants.Network
 * rules. The two var limits can change after construction, so a validate() result holds only for
 * the values it saw.
 */
package com.synevex.podlytics.config

import android.content.Context

/**
 * Configuration settings for the SDK
 */
data class SdkConfiguration(
    val apiKey: String,
    val baseUrl: String,
    val context: Context,
    val packageName: String,
    val debugMode: Boolean,
    var networkTimeoutMs: Long = SdkConstants.Network.DEFAULT_NETWORK_TIMEOUT_MS,
    var maxRetryAttempts: Int = SdkConstants.Network.DEFAULT_MAX_RETRY_ATTEMPTS
) {
    fun validate(): Boolean {
        return try {
            require(apiKey.isNotBlank()) { "API key cannot be blank" }
            require(baseUrl.isNotBlank()) { "Base URL cannot be blank" }
            require(packageName.isNotBlank()) { "Package name cannot be blank" }
            require(networkTimeoutMs > 0L) { "Network timeout must be positive" }
            require(maxRetryAttempts >= 0) { "Max retry attempts cannot be negative" }
            require(apiKey.length >= SdkConstants.Network.MIN_API_KEY_LENGTH) { "API key too short (minimum ${SdkConstants.Network.MIN_API_KEY_LENGTH} characters)" }
            require(apiKey.length <= SdkConstants.Network.MAX_API_KEY_LENGTH) { "API key too long (maximum ${SdkConstants.Network.MAX_API_KEY_LENGTH} characters)" }
            require(baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) { "Base URL must start with http:// or https://" }
            true
        } catch (e: Exception) {
            false
        }
    }
}
