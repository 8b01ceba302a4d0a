/*
 * Holds the SDK's fixed values as compile-time constants in nested objects, one per concern from
 * networking to logging. Being const val, each is inlined where it is used, so changing one means
 * rebuilding its users. Units are carried in the names, mostly milliseconds, with some in seconds,
 * days or megabytes.
 */
package com.synevex.podlytics.config

/**
 * Internal SDK constants and configuration values
 */
object SdkConstants {

    /**
     * Network configuration constants
     */
    object Network {
        // Default timeouts (in milliseconds)
        const val DEFAULT_NETWORK_TIMEOUT_MS = 30000L
        /**
         * 15,000 ms, half the 30,000 ms general default above.
         */
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 15000L
        
        /**
         * In seconds, not milliseconds: 60 s is 60,000 ms.
         */
        const val DEFAULT_READ_TIMEOUT_SECONDS = 60L
        
        // Retry configuration
        const val DEFAULT_MAX_RETRY_ATTEMPTS = 3
        const val DEFAULT_RETRY_DELAY_MS = 5000L
        
        // Server configuration
        const val DEFAULT_BASE_URL = "https://analytics-sdk.example"
        /**
         * Manifest meta-data key under which an app names its backend instead of DEFAULT_BASE_URL.
         */
        const val BASE_URL_KEY = "com.synevex.podlytics.BaseUrl"
        
        // Validation limits
        const val MAX_CONNECTION_TIMEOUT_MS = 300_000L
        /**
         * Also in seconds: 600 s is 10 minutes, while the connection cap above is 300,000 ms, 5
         * minutes.
         */
        const val MAX_READ_TIMEOUT_SECONDS = 600L
        /**
         * SdkConfiguration.validate() accepts keys of 8 to 128 characters inclusive, so a
         * 7-character key fails and a 128-character key passes.
         */
        const val MIN_API_KEY_LENGTH = 8
        const val MAX_API_KEY_LENGTH = 128
        const val MAX_APP_VERSION_LENGTH = 50
        const val MIN_LOCALE_LENGTH = 2
        const val MAX_LOCALE_LENGTH = 10

        const val LOW_BATTERY_THRESHOLD = 20
        const val CRITICAL_BATTERY_THRESHOLD = 10

        const val PERSISTENT_FAILURE_FILE = "network_failure_marker.flag"

        /**
         * HTTP headers for network requests
         */
        object Headers {
            const val CONTENT_TYPE_HEADER = "Content-Type"
            const val ACCEPT_HEADER = "Accept"
            const val CACHE_CONTROL_HEADER = "Cache-Control"
            const val USER_AGENT_HEADER = "User-Agent"
        }

        /**
         * API endpoints
         */
        object Endpoints {
            /**
             * Each path starts with a slash and DEFAULT_BASE_URL has no trailing one, so plain
             * concatenation gives exactly one slash between them.
             */
            const val CRASH_REPORT_ENDPOINT = "/api/android/crash"
            const val SESSION_INIT_ENDPOINT = "/api/android/init"
            const val USER_REGISTRATION_ENDPOINT = "/api/android/register"
        }
    }

    /**
     * Storage configuration constants
     */
    object Storage {
        /**
         * 1024 * 1024L is 1,048,576 bytes; the L makes the product a Long.
         */
        const val MAX_CRASH_REPORT_SIZE_BYTES = 1024 * 1024L
        
        /**
         * Counts in megabytes; multiplied by BYTES_IN_MB, an Int of 1,048,576, the 10 MB cap is
         * 10,485,760 bytes.
         */
        const val MIN_FREE_SPACE_MB = 5
        const val MAX_STORAGE_SIZE_MB = 10
        const val BYTES_IN_MB = 1024 * 1024
        
        const val MAX_REPORT_AGE_DAYS = 7
        const val MAX_QUEUE_SIZE = 100
        
        const val STORAGE_DIR_NAME = "crash_reports"
        const val TEMP_FILE_EXTENSION = ".tmp"
        const val REPORT_FILE_EXTENSION = ".json"
        
        /**
         * Fixed-width date pattern from year down to milliseconds, so names built with it sort in
         * time order when compared as text.
         */
        const val FILENAME_DATE_FORMAT = "yyyyMMdd_HHmmss_SSS"
    }

    /**
     * Session management constants
     */
    object Session {
        /**
         * 15 * 60 * 1000L is 900,000 ms, 15 minutes.
         */
        const val DEFAULT_SESSION_TIMEOUT_MS = 15 * 60 * 1000L
        const val SESSION_PREFS_NAME = "podlytics_session"
        const val KEY_CURRENT_SESSION_ID = "current_session_id"
        const val KEY_SESSION_START_TIME = "session_start_time"
        const val KEY_LAST_ACTIVITY_TIME = "last_activity_time"
        const val KEY_APP_VERSION = "app_version"
        const val KEY_LOCALE = "locale"
        const val KEY_IS_FOREGROUND = "is_foreground"
        const val SDK_VERSION = "0.0.1"
        const val SESSION_MARKER_PREFIX = "session_marker_"
        const val MARKER_FILE_EXTENSION = ".marker"
        
        /**
         * 24 * 60 * 60 * 1000L is 86,400,000 ms, one day.
         */
        const val MAX_MARKER_AGE_MS = 24 * 60 * 60 * 1000L
    }

    /**
     * User management constants
     */
    object User {
        const val PREFERENCES_NAME = "podlytics_user_prefs"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_ID_TIMESTAMP = "user_id_timestamp"
        const val KEY_USERNAME = "username"
        const val KEY_AVATAR = "avatar"
        const val KEY_PHONE_NUMBER = "phone_number"
    }

    /**
     * Device identification constants
     */
    object Device {
        const val PREFERENCES_NAME = "podlytics_device_prefs"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_ID_TIMESTAMP = "device_id_timestamp"
    }

    /**
     * Custom attributes constants
     */
    object Attributes {
        /**
         * Twenty entries at full key and value length would total 20 × (64 + 256) = 6,400, so the
         * 4,096 total cap binds first.
         */
        const val DEFAULT_MAX_CUSTOM_ATTRIBUTES = 20
        const val DEFAULT_MAX_ATTRIBUTE_KEY_LENGTH = 64
        const val DEFAULT_MAX_ATTRIBUTE_VALUE_LENGTH = 256
        const val DEFAULT_MAX_TOTAL_ATTRIBUTES_SIZE = 4096
    }

    /**
     * Error reporting constants
     */
    object ErrorReporting {
        /**
         * The 60,000 ms and 3,600,000 ms windows match the per-minute and per-hour caps; 30 a
         * minute for an hour would be 1,800, so 500 is the tighter hourly limit.
         */
        const val MAX_REPORTS_PER_MINUTE = 30
        const val MAX_REPORTS_PER_HOUR = 500
        const val RATE_LIMIT_WINDOW_MS = 60_000L
        const val HOURLY_LIMIT_WINDOW_MS = 3_600_000L
        
        const val MAX_MESSAGE_LENGTH = 1000L
        const val MAX_STACK_TRACE_LENGTH = 8000
        
        /**
         * At most 5 ANR reports per session, spaced at least 30,000 ms (30 s) apart.
         */
        const val MAX_ANR_REPORTS_PER_SESSION = 5
        const val MIN_TIME_BETWEEN_ANRS_MS = 30_000L
        /**
         * Thread dumps keep up to 20 threads at 15 frames each, at most 300 frames.
         */
        const val MAX_THREADS_IN_DUMP = 20
        const val MAX_STACK_TRACE_DEPTH = 15
    }

    /**
     * ANR detection constants
     */
    object AnrDetection {
        const val DEFAULT_ANR_TIMEOUT_MS = 5000L
        const val PING_INTERVAL_MS = 1000L
    }

    /**
     * Performance constants
     */
    object Performance {
        const val MAX_MAIN_THREAD_INIT_MS = 10L
        const val MAX_BACKGROUND_INIT_MS = 100L
        const val MAX_MEMORY_FOOTPRINT_MB = 2L
        const val MAX_NETWORK_OVERHEAD_MS = 100L
        
        // Thread pool configuration
        const val CORE_POOL_SIZE = 2
        /**
         * Up to 4 threads, 2 of them core, with a 50-slot queue; KEEP_ALIVE_TIME carries no unit
         * in its name.
         */
        const val MAXIMUM_POOL_SIZE = 4  
        const val KEEP_ALIVE_TIME = 30L
        const val QUEUE_CAPACITY = 50
    }

    /**
     * Report processing constants
     */
    object ReportProcessing {
        /**
         * 300,000 ms is 5 minutes; the battery delay below is 30,000 ms, 30 seconds.
         */
        const val PERIODIC_SEND_INTERVAL_MS = 5 * 60 * 1000L
        const val IMMEDIATE_SEND_THRESHOLD = 5
        const val BATTERY_AWARE_DELAY_MS = 30000L
        
        const val BACKGROUND_THREAD_NAME = "CrashReportProcessor"
    }

    /**
     * ProGuard integration constants
     */
    object ProGuard {
        const val PROGUARD_UUID_KEY = "com.synevex.podlytics.ProguardUuid"
        const val BUILD_VARIANT_KEY = "com.synevex.podlytics.BuildVariant"
        const val VERSION_NAME_KEY = "com.synevex.podlytics.VersionName"
        const val VERSION_CODE_KEY = "com.synevex.podlytics.VersionCode"
    }

    object Logging {
        const val TAG = "Podlytics-Logger"
    }
}
