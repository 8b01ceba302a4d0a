package com.synevex.podlytics.network

import com.synevex.podlytics.config.SdkConstants

/**
 * Configuration data class for network setup.
 *
 * Validates configuration parameters to ensure they are within acceptable ranges
 * and formats.
 */
data class NetworkConfig(
    val baseUrl: String,
    val apiKey: String?,
    val connectTimeoutSeconds: Long = 15,
    val readTimeoutSeconds: Long = SdkConstants.Network.DEFAULT_READ_TIMEOUT_SECONDS,
    val enableLogging: Boolean = true,
    val maxRetries: Int = SdkConstants.Network.DEFAULT_MAX_RETRY_ATTEMPTS
) {
    companion object {
        /**
         * Creates a production-ready NetworkConfig with default timeouts.
         *
         * @param baseUrl The base URL of the API server
         * @param apiKey API key for authentication
         * @return Validated NetworkConfig instance
         */
        fun production(baseUrl: String, apiKey: String): NetworkConfig {
            return NetworkConfig(
                baseUrl = baseUrl,
                apiKey = apiKey,
                connectTimeoutSeconds = 15,
                readTimeoutSeconds = SdkConstants.Network.DEFAULT_READ_TIMEOUT_SECONDS,
                enableLogging = false,
                maxRetries = SdkConstants.Network.DEFAULT_MAX_RETRY_ATTEMPTS
            ).validate()
        }

        /**
         * Creates a development-ready NetworkConfig with longer timeouts.
         *
         * @param baseUrl The base URL of the API server
         * @param apiKey API key for authentication
         * @return Validated NetworkConfig instance
         */
        fun development(baseUrl: String, apiKey: String): NetworkConfig {
            // These timeouts equal the upper limits that validate() accepts (300 and 600 seconds),
            // so raising either one makes development() throw.
            return NetworkConfig(
                baseUrl = baseUrl,
                apiKey = apiKey,
                connectTimeoutSeconds = 300,
                readTimeoutSeconds = 600,
                enableLogging = true,
                maxRetries = 5
            ).validate()
        }
    }

    /**
     * Validates the configuration parameters.
     *
     * @throws IllegalArgumentException if any parameter is invalid
     * @return this instance if valid
     */
    fun validate(): NetworkConfig {
        require(baseUrl.isNotBlank()) { "Base URL cannot be blank" }
        require(isValidUrl(baseUrl)) { "Base URL must be a valid HTTP/HTTPS URL: $baseUrl" }

        // A null key skips these checks, but a key that is present must be non-blank and at least
        // 8 characters.
        apiKey?.let { key ->
            require(key.isNotBlank()) { "API key cannot be blank if provided" }
            require(key.length >= SdkConstants.Network.MIN_API_KEY_LENGTH) { "API key must be at least 8 characters long" }
        }

        require(connectTimeoutSeconds > 0) { "Connect timeout must be positive, got: $connectTimeoutSeconds" }
        require(connectTimeoutSeconds <= 300) { "Connect timeout cannot exceed 300 seconds, got: $connectTimeoutSeconds" }

        require(readTimeoutSeconds > 0) { "Read timeout must be positive, got: $readTimeoutSeconds" }
        require(readTimeoutSeconds <= SdkConstants.Network.MAX_READ_TIMEOUT_SECONDS) { "Read timeout cannot exceed 600 seconds, got: $readTimeoutSeconds" }

        // Zero is allowed, so accepted values run from 0 to 9.
        require(maxRetries >= 0) { "Max retries cannot be negative, got: $maxRetries" }
        require(maxRetries <= 9) { "Max retries cannot exceed 9, got: $maxRetries" }

        // The constructor does not validate, so only the factories or an explicit validate() call
        // enforce these rules; returning this lets the factories chain the call.
        return this
    }

    private fun isValidUrl(url: String): Boolean {
        return try {
            val lowerUrl = url.lowercase()
            lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")
        } catch (e: Exception) {
            false
        }
    }
}
