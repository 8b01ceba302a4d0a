/*
 * Covers what a start does with leftovers from earlier runs, and how battery state changes
 * delivery. Earlier runs are staged by writing marker files into podlytics_markers and report
 * files into crash_reports before initialize. Battery is set through BackendTest's capacity
 * property or sticky ACTION_BATTERY_CHANGED broadcast. Several tests shut down and initialize
 * again, because reports stored during one start are sent on the next.
 */
package com.synevex.podlytics

import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EarlierRunsAndBatteryTest : BackendTest() {

    private val day = 24 * 60 * 60 * 1000L

    /**
     * This file name must match the one the SDK writes; sessionMarkerLastsAsLongAsItsSession
     * checks it against the live session.
     */
    private fun markerOf(sessionId: String) = File(app.filesDir, "podlytics_markers/session_marker_$sessionId.marker")

    /** The marker that a run which never ended its session leaves behind. */
    private fun leaveMarker(sessionId: String, ageMs: Long): File {
        val startedAt = System.currentTimeMillis() - ageMs
        return markerOf(sessionId).apply {
            parentFile!!.mkdirs()
            // The JSON follows SessionMarkerData's fields, and the file's modification time is set
            // to the same start, so the age reads the same from either source.
            writeText("""{"sessionId":"$sessionId","timestamp":$startedAt,"processId":4242,"appVersion":"2.0.0"}""")
            setLastModified(startedAt)
        }
    }

    /**
     * The report may already have been sent and deleted by the time this runs, so either a stored
     * file or a received request counts.
     */
    private fun sessionCrashHandled() =
        storedReports().any { it.str("exceptionName") == "SessionCrash" } || requestsTo(CRASH).any { "SessionCrash" in it.body }

    @Test
    fun markerOlderThanADayBecomesASessionCrashReport() {
        // One day plus a minute is old enough to count as a crashed run and one minute is not, so
        // only "crashed-run" should become a report.
        val crashed = leaveMarker("crashed-run", day + 60_000)
        val recent = leaveMarker("recent-run", 60_000)
        initialize()
        await("the SessionCrash report") { sessionCrashHandled().takeIf { it } }

        // The next start delivers whatever the last one stored.
        Podlytics.getInstance().shutdown()
        initialize()
        val sent = parse(awaitRequest(CRASH) { "SessionCrash" in it.body }.body)
        assertEquals("crashed-run", sent.str("sessionId"))
        assertEquals("FATAL", sent.str("level"))
        // The old marker is consumed, while the recent one stays and its id appears in no request.
        assertFalse(crashed.exists())
        assertTrue(recent.exists())
        assertTrue(received.none { "recent-run" in it.body })
    }

    @Test
    fun leftoverTempFileAndMalformedReportDoNotKeepAStoredReportFromTheBackend() {
        val podlytics = initialize()
        podlytics.recordException(RuntimeException("from the earlier run"))
        awaitReports(1)
        podlytics.shutdown()
        assertTrue(requestsTo(CRASH).isEmpty())
        // A 10 MB leftover .tmp file and a truncated JSON report must not block delivery of the
        // valid report, and the malformed file is expected to be deleted.
        RandomAccessFile(File(reportDir(), "crash_interrupted.tmp"), "rw").use { it.setLength(10L * 1024 * 1024) }
        val malformed = File(reportDir(), "crash_00000000_000000_000_broken.json").apply { writeText("{\"deviceId\":") }

        initialize()
        awaitRequest(CRASH) { "from the earlier run" in it.body }
        assertFalse(malformed.exists())
    }

    @Test
    fun sessionMarkerLastsAsLongAsItsSession() {
        val podlytics = initialize()
        val marker = markerOf(podlytics.getCurrentSessionId()!!)
        assertTrue(marker.exists())
        podlytics.endSession()
        assertFalse(marker.exists())
    }

    @Test
    fun lowBatteryDefersTheEarlierRunCheckOnlyWhileTheModeIsOn() {
        val crashed = leaveMarker("crashed-run", day + 60_000)
        // Capacity 10 defers the earlier-run check, so a second later the old marker is still
        // there and no SessionCrash exists.
        setBatteryCapacity(10)
        val podlytics = initialize()
        Thread.sleep(1000)
        assertTrue(crashed.exists())
        assertFalse(sessionCrashHandled())

        // With the optimisation off, the next start ignores the low battery. The finally block
        // turns it back on, on whichever instance is current, so later tests keep the default.
        podlytics.setBatteryOptimizationEnabled(false)
        try {
            podlytics.shutdown()
            initialize()
            await("the SessionCrash report") { sessionCrashHandled().takeIf { it } }
        } finally {
            Podlytics.getInstance().setBatteryOptimizationEnabled(true)
        }
    }

    @Test
    fun criticalBatterySendsCriticalReportsAndLeavesOthersForLater() {
        // At level 5 of 100 the five native crashes, which are FATAL, are still sent, while the
        // five recorded exceptions stay stored.
        broadcastBattery(5)
        val podlytics = initialize()
        repeat(5) { podlytics.captureNativeCrash("crash $it") }
        await("five FATAL reports at the backend") { requestsTo(CRASH).takeIf { it.size == 5 } }

        repeat(5) { podlytics.recordException(RuntimeException("minor $it")) }
        awaitReports(5)
        Thread.sleep(500)
        assertEquals(5, requestsTo(CRASH).size)

        broadcastBattery(100)
        podlytics.recordException(RuntimeException("minor 5"))
        // Eleven requests means 5 FATAL reports, plus the 5 deferred ones, plus "minor 5", all
        // sent once the broadcast level reads 100.
        await("the other reports once the battery recovered") { requestsTo(CRASH).takeIf { it.size == 11 } }
    }
}
