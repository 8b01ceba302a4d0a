package com.synevex.podlytics.storage

import android.content.Context
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.device.DeviceIdManager
import com.synevex.podlytics.error.CrashReport
import com.synevex.podlytics.error.ErrorLevel
import com.synevex.podlytics.error.ErrorType
import com.synevex.podlytics.error.MemoryMetadata
import com.synevex.podlytics.error.SessionInfo
import com.synevex.podlytics.monitoring.ErrorReporter
import com.synevex.podlytics.utils.DeviceInfoCollector
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Detector for crashes that occurred in previous application sessions
 * Uses session markers to detect unexpected shutdowns
 * Automatically generates crash reports for detected previous crashes
 */
class PreviousSessionCrashDetector(
    private val context: Context,
    private val storage: CrashReportStorage
) {

    private val sessionMarkerPrefix = SdkConstants.Session.SESSION_MARKER_PREFIX
    private val markerFileExtension = SdkConstants.Session.MARKER_FILE_EXTENSION
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. A marker counts as a crashed session only when its file
     * was last modified longer ago than this.
     */
    private val maxMarkerAgeMS = SdkConstants.Session.MAX_MARKER_AGE_MS // 24 hours

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val deviceInfoCollector = DeviceInfoCollector(context)
    private var errorReporter: ErrorReporter? = null

    /**
     * Sets the ErrorReporter reference
     */
    fun setErrorReporter(reporter: ErrorReporter) {
        this.errorReporter = reporter
    }

    /**
     * Checks for previous session crashes using session markers
     * Automatically creates crash reports for found crashes
     */
    fun checkForPreviousSessionCrash(): Boolean {
        // Any failure, including an unreadable marker directory, is reported as no crash detected.
        return try {
            val markerDir = getMarkerDirectory()
            var crashDetected = false
            val oldMarkers = findOldSessionMarkers(markerDir)

            if (oldMarkers.isNotEmpty()) {
                handleSessionCrashDetection(oldMarkers)
                crashDetected = true
            }

            // Clean up corrupted or expired markers
            cleanupCorruptedMarkers(markerDir)

            crashDetected

        } catch (e: Exception) {
            false
        }
    }

    /**
     * Handles session crash detection by generating reports for old session markers
     */
    private fun handleSessionCrashDetection(oldMarkers: List<File>) {
        // Each marker is deleted whether or not a report was built, so a session is reported at
        // most once.
        for (markerFile in oldMarkers) {
            try {
                val markerContent = markerFile.readText()
                val sessionData = json.decodeFromString<SessionMarkerData>(markerContent)

                // Generate crash report for this previous session crash
                val crashReport = generateSessionCrashReport(sessionData)

                if (crashReport != null) {
                    val jsonReport = json.encodeToString(crashReport)

                    // Store asynchronously on the IO dispatcher
                    CoroutineScope(Dispatchers.IO).launch {
                        storage.storeCrashReport(jsonReport)
                    }
                }

                // Delete the marker file after processing
                markerFile.delete()

            } catch (e: Exception) {
                // If we can't read the marker, just delete it
                markerFile.delete()
            }
        }
    }

    /**
     * Generates crash report for session that didn't shut down properly
     */
    private fun generateSessionCrashReport(sessionData: SessionMarkerData): CrashReport? {
        return try {
            // This is the time from the marker's timestamp to now, not to the moment of the crash.
            // For example, a timestamp of 1,000 and a current time of 90,000,000 gives 89,999,000.
            val crashDuration = System.currentTimeMillis() - sessionData.timestamp
            val deviceInfo = deviceInfoCollector.collectBasicDeviceInfo()

            // Collect current session info
            val sessionInfo = collectSessionInfo()

            // Create stack trace indicating this was a session crash
            val stackTrace = """
                Session crash detected after ${crashDuration}ms
                Session started at: ${sessionData.timestamp}
                Process ID: ${sessionData.processId}
                App Version: ${sessionData.appVersion}
                Session ID: ${sessionData.sessionId}
            """.trimIndent()

            // Missing device or session IDs fall back to fixed placeholder strings so the report
            // can still be built.
            CrashReport.create(
                DeviceIdManager.getDeviceId() ?: "unknown-device",
                sessionData.sessionId ?: "unknown-session",
                "SessionCrash",
                "Application session terminated unexpectedly",
                stackTrace,
                "main",
                ErrorLevel.FATAL,
                true,
                ErrorType.UNCAUGHT_EXCEPTION,
                MemoryMetadata.from(deviceInfo.memoryInfo),
                sessionInfo,
                null,
                mapOf(
                    "crash_type" to "session_crash",
                    "session_duration_ms" to crashDuration.toString(),
                    "previous_process_id" to sessionData.processId.toString(),
                    "marker_timestamp" to sessionData.timestamp.toString()
                )
            )
        } catch (e: Exception) {
            // If we can't even generate the report, return null
            null
        }
    }

    /**
     * Collects session info for the crash report
     */
    private fun collectSessionInfo(): SessionInfo {
        // If any collector throws, the whole result falls back to placeholder values with a null
        // version code.
        return try {
            val appInfo = deviceInfoCollector.collectAppInfo()
            val systemInfo = deviceInfoCollector.collectSystemInfo()

            SessionInfo(
                DeviceInfoCollector.getManufacturer(),
                DeviceInfoCollector.getModel(),
                DeviceInfoCollector.getBrand(),
                DeviceInfoCollector.getOsVersion(),
                SdkConstants.Session.SDK_VERSION,
                appInfo.versionName,
                deviceInfoCollector.getDeviceIp(),
                Locale.getDefault().toString(),
                deviceInfoCollector.collectBasicDeviceInfo().apiLevel,
                context.packageName,
                systemInfo.isEmulator,
                null,
                null,
                appInfo.versionName,
                appInfo.versionCode.toString()
            )
        } catch (e: Exception) {
            // Create fallback session info
            SessionInfo(
                "unknown",
                "unknown",
                "unknown",
                "unknown",
                SdkConstants.Session.SDK_VERSION,
                "unknown",
                "0.0.0.0",
                Locale.getDefault().toString(),
                1,
                "unknown",
                false,
                null,
                null,
                "unknown",
                null
            )
        }
    }

    /**
     * Finds session markers older than the threshold (indicating crashed sessions)
     */
    private fun findOldSessionMarkers(markerDir: File): List<File> {
        return try {
            val currentTime = System.currentTimeMillis()
            // listFiles returns null when the directory is absent or cannot be read, which yields
            // an empty list here. Age comes from the file's modification time, not the stored
            // timestamp.
            markerDir.listFiles { file ->
                file.isFile && file.name.startsWith(sessionMarkerPrefix) &&
                        file.name.endsWith(markerFileExtension) &&
                        currentTime - file.lastModified() > maxMarkerAgeMS
            }?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun cleanupCorruptedMarkers(markerDir: File) {
        try {
            val currentTime = System.currentTimeMillis()
            markerDir.listFiles()?.forEach { file ->
                try {
                    // Delete if older than max age or corrupted
                    if (currentTime - file.lastModified() > maxMarkerAgeMS) {
                        file.delete()
                    } else if (file.name.endsWith(markerFileExtension)) {
                        // Check if marker file is readable/valid
                        val content = file.readText()
                        // This decodes only to validate the file; a parse failure reaches the
                        // catch and deletes the file.
                        json.decodeFromString<SessionMarkerData>(content)
                    }
                } catch (e: Exception) {
                    // Delete corrupted marker files
                    file.delete()
                }
            }
        } catch (e: Exception) {
            // Silently handle cleanup errors
        }
    }

    private fun getMarkerDirectory(): File {
        // The directory is not created here; when it is absent, both scans find nothing.
        return File(context.filesDir, "podlytics_markers")
    }
}
