/*
 * Sends crash reports, user registrations and session starts to a backend as JSON over HTTP POST,
 * through one process-wide ApiService. initialize must run once before getInstance; it stores the
 * ConnectivityManager and the result of config.validate(). Each public suspend method checks
 * connectivity, serializes its request with the shared Json instance and calls post. post builds
 * the URL from config.baseUrl and runs the call on a lazily built OkHttp client, and
 * handleResponse maps the status code into an ApiResponse. One of the client's interceptors logs
 * every request body, masking stack traces and proguardUuid values first.
 */
package com.synevex.podlytics.network

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.config.SdkConstants.Logging.TAG
import com.synevex.podlytics.config.SdkConstants.Network.Endpoints.CRASH_REPORT_ENDPOINT
import com.synevex.podlytics.config.SdkConstants.Network.Endpoints.SESSION_INIT_ENDPOINT
import com.synevex.podlytics.config.SdkConstants.Network.Endpoints.USER_REGISTRATION_ENDPOINT
import com.synevex.podlytics.error.CrashReport
import com.synevex.podlytics.error.Metadata
import com.synevex.podlytics.network.interceptors.AuthenticationInterceptor
import com.synevex.podlytics.network.interceptors.CommonHeadersInterceptor
import com.synevex.podlytics.network.interceptors.ErrorHandlingInterceptor
import com.synevex.podlytics.network.interceptors.RetryInterceptor

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

/**
 * API service for transmitting crash reports to the backend server.
 * This class handles HTTP communication with the Podlytics backend.
 */
class ApiService private constructor(
    private val connectivityManager: ConnectivityManager,
    private val config: NetworkConfig
) {

    /**
     * Holds the singleton reference and the logging helper, so both exist before any instance is
     * created.
     */
    companion object {
        /**
         * Maps a one-letter level to the matching android.util.Log call under the shared TAG; any
         * other level string matches no branch, so nothing is logged.
         */
        private fun logPurple(level: String, message: String) {
            when (level) {
                "D" -> Log.d(TAG, message)
                "I" -> Log.i(TAG, message)
                "W" -> Log.w(TAG, message)
                "E" -> Log.e(TAG, message)
            }
        }
        
        @Volatile
        private var instance: ApiService? = null

        /**
         * Never creates an instance; until initialize has stored one, this throws
         * IllegalStateException.
         */
        fun getInstance(): ApiService {
            return instance
                ?: throw IllegalStateException("ApiService must be initialized before calling getInstance(). Call ApiService.initialize() first.")
        }

        /**
         * Uses double-checked locking: the outer read skips the lock once an instance exists, and
         * the inner read stops two racing threads from building two instances. Once an instance
         * exists, later calls return it unchanged, and their context and config are ignored.
         */
        fun initialize(context: Context, config: NetworkConfig): ApiService {
            return instance ?: synchronized(this) {
                // The instance keeps the value returned by config.validate(), not the config
                // argument, and gets ConnectivityManager from the application context.
                instance ?: ApiService(
                    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
                    config.validate()
                ).also { instance = it }
            }
        }
    }

    /**
     * ignoreUnknownKeys lets decoding skip fields the classes don't declare; encodeDefaults writes
     * properties even when they hold their default values, so the payloads carry every field.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The client is built on the first post call, not at construction, so the config is read only
     * then; Kotlin's default lazy is synchronized, so concurrent first calls share one client.
     */
    private val client: OkHttpClient by lazy {
        createOkHttpClient()
    }

    /**
     * Application interceptors run in the order they are added. RetryInterceptor is outermost, so
     * every attempt it makes passes again through logging, authentication, common headers and
     * error handling.
     */
    private fun createOkHttpClient(): OkHttpClient {
        logPurple("I", "🔧 HTTP_CLIENT_CREATION - Creating OkHttpClient")
        
        // retryOnConnectionFailure lets OkHttp itself retry some connection-level failures, in
        // addition to what RetryInterceptor does.
        val builder = OkHttpClient.Builder()
            .connectTimeout(config.connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(config.readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(config.readTimeoutSeconds, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        // Add retry interceptor
        builder.addInterceptor(RetryInterceptor(config.maxRetries, SdkConstants.Network.DEFAULT_RETRY_DELAY_MS))
        
        // Add request logging interceptor with URL and path logging
        builder.addInterceptor { chain ->
            val request = chain.request()
            // The body is copied into an okio Buffer only for logging. This works because bodies
            // built from a String by toRequestBody can be written more than once. The log shows
            // "none" for a request with no body and "empty" for a zero-length body. A read failure
            // becomes logged text and does not stop the request.
            val requestBodyContent = request.body?.let { body ->
                try {
                    val buffer = Buffer()
                    body.writeTo(buffer)
                    val bodyContent = buffer.readUtf8()
                    if (bodyContent.isNotEmpty()) {
                        // encodedPath is the full path of the final URL, including any path part
                        // of baseUrl.
                        val endpoint = request.url.encodedPath
                        // Any path containing "/crash" gets stackTrace masking, and a path exactly
                        // equal to SESSION_INIT_ENDPOINT gets proguardUuid masking. The result is
                        // then cut to 500 characters, so a 1200-character body logs its first 500
                        // characters followed by "... (truncated)".
                        val filteredContent = when {
                            endpoint.contains("/crash") -> filterStackTraceFromBody(bodyContent)
                            endpoint == SESSION_INIT_ENDPOINT -> filterSessionInitSensitiveFields(bodyContent)
                            else -> bodyContent
                        }
                        "${filteredContent.take(500)}${if (filteredContent.length > 500) "... (truncated)" else ""}"
                    } else "empty"
                } catch (e: Exception) {
                    "failed to read: ${e.message}"
                }
            } ?: "none"
            
            // After logging, the original request goes on unchanged, so masking affects only the
            // log line, never what is sent.
            logPurple("D", "🌐 API_REQUEST - Method: ${request.method}, URL: ${request.url}, Endpoint: ${request.url.encodedPath}, Body: $requestBodyContent")
            chain.proceed(request)
        }
        
        // Add authentication interceptor if API key is provided
        if (!config.apiKey.isNullOrEmpty()) {
            // The header interceptor is added only when apiKey is neither null nor empty;
            // otherwise requests go out without it.
            builder.addInterceptor(AuthenticationInterceptor(config.apiKey))
        }
        
        // Add common headers interceptor
        builder.addInterceptor(CommonHeadersInterceptor())
        
        // Add error handling interceptor
        builder.addInterceptor(ErrorHandlingInterceptor())

        // The count includes the logging lambda, so it is 5 with an API key and 4 without.
        logPurple("I", "✅ HTTP_CLIENT_CREATED - OkHttpClient created with ${builder.interceptors().size} interceptors")
        return builder.build()
    }

    /**
     * Filter sensitive stackTrace field from JSON body for logging
     */
    private fun filterStackTraceFromBody(jsonBody: String): String {
        // The regex finds every "stackTrace" key, allowing whitespace around the colon, and
        // replaces its quoted value. For example, "stackTrace" : "at a.b()" becomes
        // "stackTrace":"[FILTERED]". [^"]* ends the match at the first double quote after the
        // opening one.
        return try {
            jsonBody.replace(
                Regex(""""stackTrace"\s*:\s*"[^"]*""""),
                """"stackTrace":"[FILTERED]""""
            )
        } catch (e: Exception) {
            // Logging must never break the request, so any failure here falls back to logging the
            // unfiltered body.
            jsonBody // Return original if filtering fails
        }
    }

    /**
     * Filter sensitive fields from session init JSON body for logging
     */
    private fun filterSessionInitSensitiveFields(jsonBody: String): String {
        // Each proguardUuid value is replaced by a shortened form, so the log still tells builds
        // apart without showing the full value.
        return try {
            var filtered = jsonBody
            
            // Filter proguardUuid - show first 8 characters for identification
            filtered = filtered.replace(
                Regex(""""proguardUuid"\s*:\s*"([^"]*)""""),
                { matchResult ->
                    val uuid = matchResult.groupValues.getOrNull(1) ?: return@replace matchResult.value
                    // A 36-character value keeps its first 8 characters followed by "...", and a
                    // value shorter than 8 characters becomes "***". If the capture group is
                    // missing, the matched text is returned unchanged.
                    val maskedUuid = if (uuid.length >= 8) {
                        "${uuid.take(8)}..."
                    } else {
                        "***"
                    }
                    """"proguardUuid":"$maskedUuid""""
                }
            )
            
            filtered
        } catch (e: Exception) {
            jsonBody // Return original if filtering fails
        }
    }

    /**
     * Sends a crash report to the server.
     * @param report The crash report to send
     * @return API response indicating success or failure
     */
    suspend fun sendCrashReport(report: CrashReport): ApiResponse<Unit> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO. The flow is: connectivity check, diagnostics, serialization with
        // fallbacks, a separate redacted copy for logging, then the POST.
        logPurple("I", "📤 CRASH_REPORT_SEND_START - Starting crash report transmission")
        logPurple("D", "📋 CRASH_REPORT_DETAILS - Exception: ${report.exceptionName}, Level: ${report.level.displayName}, Fatal: ${report.isFatal}")
        
        // Offline calls return here, before any serialization or HTTP work, with an Error that has
        // no status code.
        if (!isNetworkAvailable()) {
            logPurple("E", "📡 NETWORK_UNAVAILABLE - No network connectivity available for crash report")
            return@withContext ApiResponse.Error("No network connectivity available")
        }

        // The outer catch turns any exception that escapes the steps below, including one from the
        // final minimal encode, into an Error with the message attached.
        try {
            logPurple("D", "📄 JSON_SERIALIZATION_START - Serializing crash report to JSON")
            
            logPurple("D", "🔍 REPORT_STRUCTURE - Exception: ${report.exceptionName}, Message length: ${report.exceptionMessage?.length ?: 0}")
            logPurple("D", "🔍 REPORT_STRUCTURE - Stack trace length: ${report.metadata.stackTrace.length}, Attributes count: ${report.customAttributes.size}")
            // Only the lengths of the session and device IDs are logged, never their values.
            logPurple("D", "🔍 REPORT_STRUCTURE - Session ID: ${report.sessionId.length}, Device ID: ${report.deviceId.length}")
            
            // Verificar que el report sea válido antes de serializar
            if (!report.validate()) {
                // The validation result changes only the log level and message; the report is
                // serialized and sent either way.
                logPurple("W", "⚠️ REPORT_VALIDATION_FAILED - Report validation failed, but proceeding with serialization")
            } else {
                logPurple("D", "✅ REPORT_VALIDATION_SUCCESS - Report validation passed")
            }
            
            // Verificar caracteres nulos en strings antes de serializar
            val stringFields = listOfNotNull(
                report.exceptionName,
                report.exceptionMessage,
                report.sessionId,
                report.deviceId,
                report.metadata.stackTrace,
                report.metadata.thread
            )
            
            // NUL characters are only detected and logged here. The full report is still encoded
            // with them, and they are replaced by spaces only in the simplified fallback copy.
            val hasNullChars = stringFields.any { it.contains('\u0000') }
            if (hasNullChars) {
                logPurple("W", "⚠️ NULL_CHARS_DETECTED - Found null characters in report data")
            }
            
            // Intentar serializar con timeout
            val jsonStartTime = System.currentTimeMillis()
            // Serialization tries three versions in turn: the full report with a 10-second
            // timeout, then a simplified copy with a 5-second timeout, then a minimal report with
            // no timeout. The first one that succeeds becomes the body that is sent.
            // TimeoutCancellationException is an Exception, so a timeout also reaches the
            // fallback.
            val reportJson = try {
                val result = withTimeout(10000) { // 10 segundos timeout
                    json.encodeToString(report)
                }
                val serializationTime = System.currentTimeMillis() - jsonStartTime
                logPurple("D", "📄 JSON_SERIALIZATION_SUCCESS - Crash report serialized: ${result.length} bytes in ${serializationTime}ms")
                result
            } catch (e: Exception) {
                logPurple("E", "💥 JSON_SERIALIZATION_FAILED - Serialization error: ${e.message}")
                logPurple("D", "🔍 JSON_SERIALIZATION_DEBUG - Exception type: ${e.javaClass.simpleName}")
                logPurple("D", "🔍 JSON_SERIALIZATION_DEBUG - Stack trace: ${e.stackTraceToString().take(500)}")
                
                // Log información adicional sobre el estado del sistema
                val runtime = Runtime.getRuntime()
                // Memory is converted to whole megabytes by Long division, which rounds down.
                val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / SdkConstants.Storage.BYTES_IN_MB
                val freeMemory = runtime.freeMemory() / SdkConstants.Storage.BYTES_IN_MB
                logPurple("D", "🧠 MEMORY_STATUS - Used: ${usedMemory}MB, Free: ${freeMemory}MB")
                
                // Intentar serializar una versión simplificada del reporte
                val simplifiedReport = report.copy(
                    deviceId = report.deviceId.take(100),      // Device ID más corto
                    sessionId = report.sessionId.take(100),    // Session ID más corto  
                    exceptionName = report.exceptionName.take(200).replace('\u0000', ' '),
                    exceptionMessage = report.exceptionMessage?.take(500)?.replace('\u0000', ' '),
                    metadata = report.metadata.copy(
                        stackTrace = report.metadata.stackTrace.take(2000).replace('\u0000', ' '),
                        thread = report.metadata.thread.take(100).replace('\u0000', ' ')
                    ),
                    customAttributes = report.customAttributes.entries.take(5).associate { (key, value) ->
                        key.take(50).replace('\u0000', ' ') to value.take(200).replace('\u0000', ' ')
                    }
                )
                
                // The simplified copy keeps 100 characters of deviceId and sessionId, 200 of
                // exceptionName, 500 of the message, 2000 of stackTrace and 100 of thread. It
                // keeps only the first 5 custom attributes, with keys cut to 50 characters and
                // values to 200. NUL characters are replaced by spaces in every field except the
                // two IDs.
                logPurple("D", "🔄 JSON_SERIALIZATION_RETRY - Attempting with simplified report")
                try {
                    withTimeout(5000) {
                        json.encodeToString(simplifiedReport)
                    }
                } catch (retryException: Exception) {
                    // The minimal report keeps the report's other fields through copy, cuts the
                    // IDs to 50 characters, and uses a fixed exception name and message, a fresh
                    // timestamp, placeholder Metadata and no attributes. Its encode has no catch
                    // at this level, so a failure goes to the outer catch.
                    logPurple("E", "💥 SIMPLIFIED_SERIALIZATION_FAILED - Even simplified report failed: ${retryException.message}")
                    
                    // Último recurso: crear un reporte mínimo válido
                    val minimalReport = report.copy(
                        deviceId = report.deviceId.take(50),
                        sessionId = report.sessionId.take(50),
                        exceptionName = "SerializationError",
                        exceptionMessage = "Original report failed to serialize",
                        timestamp = System.currentTimeMillis(),
                        metadata = Metadata(
                            "Serialization failed for original crash",
                            "unknown",
                            0L,
                            0L,
                            0L
                        ),
                        customAttributes = emptyMap()
                    )
                    
                    logPurple("D", "🔄 JSON_SERIALIZATION_MINIMAL - Attempting with minimal report")
                    json.encodeToString(minimalReport)
                }
            }

            // Crear versión segura para logging (sin stack trace)
            val safeReportForLogging = report.copy(
                metadata = report.metadata.copy(
                    stackTrace = "[REDACTED]" // Redactar stack trace por privacidad
                )
            )
            
            // This copy replaces only stackTrace and is used only for the log. If it fails to
            // encode, a fixed placeholder is logged instead, and sending is unaffected.
            val safeJson = try {
                json.encodeToString(safeReportForLogging)
            } catch (e: Exception) {
                logPurple("W", "⚠️ LOG_SERIALIZATION_FAILED - Cannot serialize for logging: ${e.message}")
                "{\"error\":\"serialization_failed\"}"
            }
            // Only the first 200 characters of the redacted JSON are logged.
            logPurple("D", "📝 CRASH_REPORT_LOG - Report details: ${safeJson.take(200)}...")
            
            logPurple("I", "🌐 HTTP_POST_START - Making HTTP POST to crash report endpoint")
            // The body sent is reportJson, which may be the simplified or minimal version, never
            // the redacted logging copy.
            val response = post(CRASH_REPORT_ENDPOINT, reportJson)
            
            // A success is rewrapped as Unit and keeps its status code. An Error passes through as
            // it is, and Loading is turned into an Error, so callers only ever see Success or
            // Error.
            when (response) {
                is ApiResponse.Success -> {
                    logPurple("I", "✅ CRASH_REPORT_SENT_SUCCESS - Crash report sent successfully (status: ${response.statusCode})")
                    ApiResponse.Success(Unit, response.statusCode)
                }
                is ApiResponse.Error -> {
                    logPurple("E", "❌ CRASH_REPORT_SEND_FAILED - Failed to send crash report: ${response.message} (status: ${response.statusCode})")
                    response
                }
                is ApiResponse.Loading -> {
                    logPurple("W", "⏳ UNEXPECTED_LOADING_STATE - Unexpected loading state in crash report send")
                    ApiResponse.Error("Unexpected loading state")
                }
            }
        } catch (e: Exception) {
            logPurple("E", "💥 CRASH_REPORT_SEND_EXCEPTION - Exception during crash report sending: ${e.message}")
            ApiResponse.Error("Exception during crash report sending: ${e.message}")
        }
    }

    /**
     * Registers a user with the Podlytics backend.
     * @param request The user registration request
     * @return API response containing the raw response body or error
     */
    suspend fun registerUser(request: UserRegistrationRequest): ApiResponse<String> = withContext(Dispatchers.IO) {
        // The connectivity check and result mapping follow sendCrashReport, but without logging or
        // serialization fallbacks; a serialization failure goes straight to the catch.
        if (!isNetworkAvailable()) {
            return@withContext ApiResponse.Error("No network connectivity available")
        }

        try {
            // The serializer is given explicitly. On success, the raw response body string is
            // passed to the caller unchanged.
            val requestJson = json.encodeToString(UserRegistrationRequest.serializer(), request)
            val response = post(USER_REGISTRATION_ENDPOINT, requestJson)
            
            when (response) {
                is ApiResponse.Success -> {
                    // Returns the raw response body
                    response
                }
                is ApiResponse.Error -> response
                is ApiResponse.Loading -> ApiResponse.Error("Unexpected loading state")
            }
        } catch (e: Exception) {
            ApiResponse.Error("Exception during user registration: ${e.message}")
        }
    }

    /**
     * Initializes a session with the Podlytics backend.
     * @param request The session initialization request
     * @return API response containing session confirmation
     */
    suspend fun initializeSession(request: SessionInitRequest): ApiResponse<SessionResponse> = withContext(Dispatchers.IO) {
        // The body is the request encoded with its explicit serializer; the response body is never
        // parsed here.
        if (!isNetworkAvailable()) {
            return@withContext ApiResponse.Error("No network connectivity available")
        }

        try {
            val requestJson = json.encodeToString(SessionInitRequest.serializer(), request)
            val response = post(SESSION_INIT_ENDPOINT, requestJson)
            
            // The SessionResponse is built locally from request.sessionId, a status string chosen
            // from the HTTP code and the current time. For example, 204 gives "success".
            when (response) {
                is ApiResponse.Success -> {
                    // Creates a basic SessionResponse from the status code
                    ApiResponse.Success(
                        SessionResponse(
                            request.sessionId,
                            when (response.statusCode) {
                                in 200..299 -> "success"
                                401 -> "unauthorized"
                                else -> "error"
                            },
                            null,
                            System.currentTimeMillis(),
                            null
                        ),
                        statusCode = response.statusCode
                    )
                }
                is ApiResponse.Error -> ApiResponse.Error(response.message, response.statusCode)
                is ApiResponse.Loading -> ApiResponse.Error("Unexpected loading state")
            }
        } catch (e: Exception) {
            ApiResponse.Error("Exception during session initialization: ${e.message}")
        }
    }

    /**
     * Checks if network connectivity is available.
     * @return true if network is available, false otherwise
     */
    internal fun isNetworkAvailable(): Boolean {
        // A network counts as available when the active network has a capabilities object. Whether
        // that network can reach the internet is not checked.
        return try {
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities != null
        } catch (e: Exception) {
            // If we can't check connectivity, assume network is available and let OkHttp handle it
            true
        }
    }

    /**
     * Makes a POST request to the specified endpoint.
     * @param endpoint The endpoint path (relative to base URL)
     * @param body The JSON body to send
     * @param contentType The content type (default: application/json)
     * @param headers Additional headers to include
     * @return API response
     */
    suspend fun post(
        endpoint: String,
        body: String,
        contentType: String = "application/json",
        headers: Map<String, String> = emptyMap()
    ): ApiResponse<String> = withContext(Dispatchers.IO) {
        try {
            // The URL is plain concatenation of baseUrl and endpoint, with no slash added or
            // removed. If the result is not a valid URL, Request.Builder.url throws, and the catch
            // below turns that into an Error.
            val url = "${config.baseUrl}$endpoint"
            // Custom headers are set on the request before any interceptor runs, so interceptors
            // see them and may add more.
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(contentType.toMediaType()))
                .apply {
                    // Add custom headers if provided
                    headers.forEach { (key, value) ->
                        addHeader(key, value)
                    }
                }
                .build()

            // execute blocks the IO thread until the whole interceptor chain finishes. Coroutine
            // cancellation does not interrupt the call.
            val response = client.newCall(request).execute()
            handleResponse(response)
        } catch (e: Exception) {
            // Transport failures, including those raised inside interceptors, become an Error with
            // no status code; a null message becomes "Unknown error occurred".
            ApiResponse.Error(e.message ?: "Unknown error occurred")
        }
    }

    /**
     * Handles the HTTP response and converts it to ApiResponse.
     */
    private fun handleResponse(response: Response): ApiResponse<String> {
        return try {
            // The whole body is read into memory first, with "" for a null body. An error result
            // carries the code and reason phrase, for example a 503 becomes "Server error 503:
            // <reason>" with statusCode 503. Codes outside 200..599 fall to the last branch.
            val responseBody = response.body?.string() ?: ""
            Log.d(TAG, "API response: statusCode=${response.code}, url=${response.request.url.encodedPath}, success=${response.isSuccessful}")
            
            when (response.code) {
                in 200..299 -> ApiResponse.Success(responseBody, response.code)
                in 400..499 -> ApiResponse.Error("Client error ${response.code}: ${response.message}", response.code)
                in 500..599 -> ApiResponse.Error("Server error ${response.code}: ${response.message}", response.code)
                else -> ApiResponse.Error("Unexpected status ${response.code}: ${response.message}", response.code)
            }
        } catch (e: Exception) {
            ApiResponse.Error("Error reading response: ${e.message}")
        } finally {
            // The response is closed in finally, whether reading succeeded or threw, so its
            // connection is always released.
            response.close()
        }
    }

}
