package com.synevex.podlytics.network.interceptors

import com.synevex.podlytics.config.SdkConstants
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor for retrying failed requests
 */
class RetryInterceptor(
    private val maxRetries: Int = SdkConstants.Network.DEFAULT_MAX_RETRY_ATTEMPTS,
    private val retryDelayMs: Long = SdkConstants.Network.DEFAULT_RETRY_DELAY_MS
) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response? = null
        var exception: IOException? = null
        
        // The range includes maxRetries, so the default 3 means up to four calls; at 5000 ms per
        // wait, the calling thread can sleep about 15 s on top of the call times.
        for (attempt in 0..maxRetries) {
            try {
                // Close the previous response if it exists
                response?.close()
                
                response = chain.proceed(request)
                
                // If response is successful or it's a client error (4xx), don't retry
                if (response.isSuccessful || response.code in 400..499) {
                    return response
                }
                
                // If this is not the last attempt, wait before retrying
                if (attempt < maxRetries) {
                    // On the last attempt the failed response is left open and returned to the
                    // caller after the loop.
                    response.close()
                    delay()
                }
                
            } catch (e: IOException) {
                exception = e
                
                // If this is the last attempt, throw the exception
                if (attempt == maxRetries) {
                    throw e
                }
                
                // Wait before retrying
                if (shouldRetry(e)) {
                    delay()
                } else {
                    throw e
                }
            }
        }
        
        // Return the last response, or fail with the last error
        return response ?: throw (exception ?: IOException("Request failed after $maxRetries retries with unknown error"))
    }
    
    /**
     * Only timeouts, unknown hosts and refused connections are retried; any other IOException
     * fails at once.
     */
    private fun shouldRetry(exception: IOException): Boolean {
        return when (exception) {
            is SocketTimeoutException,
            is UnknownHostException,
            is ConnectException -> true
            else -> false
        }
    }
    
    private fun delay() {
        try {
            Thread.sleep(retryDelayMs)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag, but the loop still goes on to the next attempt.
            Thread.currentThread().interrupt()
        }
    }
}
