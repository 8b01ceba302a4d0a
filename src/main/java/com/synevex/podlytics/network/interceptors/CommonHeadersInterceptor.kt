/*
 * Fills in default User-Agent, Accept, Content-Type and Cache-Control headers on each outgoing
 * OkHttp request, and only where the caller has not already set them. All additions go into one
 * builder made from the original request, which is built once and passed down the chain.
 * Content-Type depends on both the method and the body, and Cache-Control applies only to GET.
 */
package com.synevex.podlytics.network.interceptors

import android.os.Build
import com.synevex.podlytics.config.SdkConstants
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor for adding common headers to all requests
 */
class CommonHeadersInterceptor : Interceptor {
    
    private val userAgentHeader = SdkConstants.Network.Headers.USER_AGENT_HEADER
    private val contentTypeHeader = SdkConstants.Network.Headers.CONTENT_TYPE_HEADER
    private val acceptHeader = SdkConstants.Network.Headers.ACCEPT_HEADER
    private val cacheControlHeader = SdkConstants.Network.Headers.CACHE_CONTROL_HEADER
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        
        // Add User-Agent header if not present
        if (originalRequest.header(userAgentHeader) == null) {
            // addHeader appends rather than replaces, which is fine here because the null check
            // above ensures the header is absent.
            requestBuilder.addHeader(userAgentHeader, createUserAgent())
        }
        
        // Add Accept header
        if (originalRequest.header(acceptHeader) == null) {
            requestBuilder.addHeader(acceptHeader, "application/json")
        }
        
        // Add Content-Type for POST/PUT requests
        when (originalRequest.method) {
            "POST", "PUT" -> {
                // Only a POST or PUT that has a body and no explicit Content-Type gets one, so a
                // bodiless POST passes through unchanged.
                if (originalRequest.header(contentTypeHeader) == null && originalRequest.body != null) {
                    requestBuilder.addHeader(contentTypeHeader, "application/json; charset=utf-8")
                }
            }
        }
        
        // Add Cache-Control for GET requests
        if (originalRequest.method == "GET" && originalRequest.header(cacheControlHeader) == null) {
            // GET requests without their own Cache-Control are marked no-cache.
            requestBuilder.addHeader(cacheControlHeader, "no-cache")
        }
        
        val modifiedRequest = requestBuilder.build()
        return chain.proceed(modifiedRequest)
    }
    
    private fun createUserAgent(): String {
        val osVersion = Build.VERSION.RELEASE
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        // The result is "Podlytics-Android/", then the OS release, then the manufacturer and model
        // in parentheses.
        return "Podlytics-Android/$osVersion ($deviceModel)"
    }
}
