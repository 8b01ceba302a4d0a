package com.synevex.podlytics.network

/**
 * Generic response wrapper for API calls.
 */
sealed class ApiResponse<out T> {
    /**
     * Successful API response.
     */
    data class Success<T>(
        val data: T,
        val statusCode: Int = 200
    ) : ApiResponse<T>()

    /**
     * Error API response.
     */
    data class Error(
        val message: String,
        val statusCode: Int? = null
    ) : ApiResponse<Nothing>()

    /**
     * Loading state for API response.
     */
    object Loading : ApiResponse<Nothing>()
}
