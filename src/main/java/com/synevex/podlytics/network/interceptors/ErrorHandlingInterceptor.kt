package com.synevex.podlytics.network.interceptors

import android.util.Log
import com.synevex.podlytics.config.SdkConstants
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Last interceptor in the chain. OkHttp lets only IOException through an interceptor, so any other
 * exception from the chain is wrapped in one and reaches ApiService's catch as an ordinary failure.
 * HTTP error responses are logged and passed on unchanged.
 */
class ErrorHandlingInterceptor : Interceptor {

    private val tag = SdkConstants.Logging.TAG

    private fun logPurple(level: String, message: String) {
        when (level) {
            "D" -> Log.d(tag, message)
            "I" -> Log.i(tag, message)
            "W" -> Log.w(tag, message)
            "E" -> Log.e(tag, message)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            logPurple("E", "📡 HTTP_CALL_FAILED - ${request.method} ${request.url.encodedPath}: ${e.message}")
            throw e
        } catch (e: Exception) {
            logPurple("E", "💥 HTTP_CALL_EXCEPTION - ${request.method} ${request.url.encodedPath}: ${e.javaClass.simpleName} ${e.message}")
            throw IOException("Request failed: ${e.message}", e)
        }

        if (!response.isSuccessful) {
            logPurple("W", "⚠️ HTTP_ERROR_RESPONSE - ${request.method} ${request.url.encodedPath} answered ${response.code} ${response.message}")
        }
        return response
    }
}
