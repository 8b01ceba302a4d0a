package com.synevex.podlytics.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to add API key authentication to requests
 */
class AuthenticationInterceptor(
    private val apiKey: String,
    private val headerName: String = "Authorization"
) : Interceptor {
    
    /**
     * A header the caller has already set wins, so a per-call credential is never replaced by the
     * configured key.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // Don't add authentication if already present
        if (originalRequest.header(headerName) != null) {
            return chain.proceed(originalRequest)
        }
        
        // Add API key to the request using the configured header name
        val authenticatedRequest = originalRequest.newBuilder()
            .header(headerName, apiKey)
            .build()
        
        return chain.proceed(authenticatedRequest)
    }
}
