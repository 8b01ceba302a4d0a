/*
 * Exercises the report pipeline from capture to backend. recordException, captureMessage,
 * captureNativeCrash and uncaught exceptions write JSON files to crash_reports. Those files are
 * then sent to the crash endpoint with the API key and deleted once accepted. Tests read the
 * stored files and the requests the dispatcher recorded, and set statusByPath to make the backend
 * refuse.
 */
package com.synevex.podlytics

import android.content.Context
import android.os.Looper
import java.time.Duration
import com.synevex.podlytics.error.ErrorLevel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportsTest : BackendTest() {

    @Test
    fun recordExceptionStoresAReportWithItsContext() {
        val podlytics = initialize()
        podlytics.setCustomAttribute("plan", "pro")
        podlytics.registerUser("user-42", "Ada")
        // Registration completes only after the backend answers, so waiting for it ensures the
        // user appears in the report.
        await("the registered user") { podlytics.getCurrentUserId() }

        podlytics.recordException(IllegalStateException("boom"), ErrorLevel.ERROR, "x".repeat(1500))

        val report = awaitReports(1).single()
        val deviceId = app.getSharedPreferences("podlytics_device_prefs", Context.MODE_PRIVATE).getString("device_id", null)
        assertEquals("IllegalStateException", report.str("exceptionName"))
        // A 1500-character message keeps its first 1000 characters plus the "... (truncated)"
        // suffix.
        assertEquals("x".repeat(1000) + "... (truncated)", report.str("exceptionMessage"))
        assertEquals(deviceId, report.str("deviceId"))
        assertEquals(podlytics.getCurrentSessionId(), report.str("sessionId"))
        assertEquals("user-42", report["user"]!!.jsonObject.str("userId"))
        assertEquals("pro", report["customAttributes"]!!.jsonObject.str("plan"))
    }

    @Test
    fun levelsBelowWarningAreRefused() {
        val podlytics = initialize()
        podlytics.recordException(RuntimeException("debug"), ErrorLevel.DEBUG)
        podlytics.recordException(RuntimeException("info"), ErrorLevel.INFO)
        podlytics.recordException(RuntimeException("warning"), ErrorLevel.WARNING)
        // DEBUG and INFO are dropped, so only the WARNING call leaves a report.
        assertEquals(listOf("warning"), awaitReports(1).map { it.str("exceptionMessage") })
    }

    @Test
    fun messagesAndNativeCrashesAreStored() {
        val podlytics = initialize()
        podlytics.captureMessage("checkout slow", ErrorLevel.WARNING)
        podlytics.captureNativeCrash("SIGSEGV in libfoo.so")
        val reports = awaitReports(2).associateBy { it.str("exceptionMessage") }
        assertEquals("WARNING", reports["checkout slow"]!!.str("level"))
        assertEquals("FATAL", reports["Native crash: SIGSEGV in libfoo.so"]!!.str("level"))
    }

    @Test
    fun uncaughtExceptionIsStoredBeforeThePreviousHandlerGetsIt() {
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        try {
            initialize()
            val crash = RuntimeException("fatal crash")
            // Calls the installed handler directly. The report must be on disk when the call
            // returns, with no waiting, and the same exception must reach the handler that was set
            // before initialize.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            val report = storedReports().single()
            assertEquals("FATAL", report.str("level"))
            assertEquals("UNCAUGHT_EXCEPTION", report.str("errorType"))
            assertEquals(listOf(crash), passedOn)
        } finally {
            shutdownPodlytics()
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun fivePendingReportsAreDeliveredAndRemoved() {
        val podlytics = initialize()
        repeat(5) { podlytics.recordException(RuntimeException("failure $it")) }

        val sent = await("five reports at the backend") { requestsTo(CRASH).takeIf { it.size >= 5 } }
        // Every request carries the API key itself as the Authorization header.
        assertTrue(sent.all { it.authorization == API_KEY })
        await("the delivered reports to be removed") { storedReports().isEmpty().takeIf { it } }
    }

    @Test
    fun aReportTheBackendRefusesStaysStoredUntilItsRetryIsAccepted() {
        statusByPath[CRASH] = 400
        val podlytics = initialize()
        repeat(5) { podlytics.recordException(RuntimeException("failure $it")) }

        awaitRequest(CRASH)
        Thread.sleep(500)
        // After the first refused send, all five reports are still on disk.
        assertEquals(5, storedReports().size)

        statusByPath.clear()
        // Advancing the main looper by ten seconds runs the scheduled retry. With the backend
        // answering 200 again, report "failure 0" is accepted and removed, and the other four
        // stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        await("the retried report to be removed") { storedReports().takeIf { it.size == 4 } }
        assertTrue(storedReports().none { it.str("exceptionMessage") == "failure 0" })
    }

    @Test
    fun reportsPastThirtyAMinuteAreDropped() {
        statusByPath[CRASH] = 400
        val podlytics = initialize()
        // With the backend refusing, nothing is removed, so 31 captures within a minute leave
        // exactly 30 stored.
        repeat(31) { podlytics.recordException(RuntimeException("failure $it")) }
        awaitReports(30)
        Thread.sleep(500)
        assertEquals(30, storedReports().size)
    }

    @Test
    fun flushStoredReportsDeletesEveryReport() {
        val podlytics = initialize()
        podlytics.recordException(RuntimeException("to flush"))
        awaitReports(1)
        // flushStoredReports is a suspend call; it must return true and leave the directory empty.
        assertTrue(runBlocking { podlytics.flushStoredReports() })
        assertTrue(storedReports().isEmpty())
    }
}
