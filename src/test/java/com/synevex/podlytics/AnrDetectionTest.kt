/*
 * Checks the SDK's ANR watchdog end to end. A main thread blocked past five seconds gives exactly
 * one stored report named "ANR"; shorter blocks and paused or disabled detection give none.
 * Blocking is a plain sleep on the test thread, which is the main thread here. Responsiveness is
 * simulated by idling the main looper so that queued pings run.
 */
package com.synevex.podlytics

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Under Robolectric the main looper runs only when idled: not idling it blocks the main thread,
 * idling it answers the watchdog's pings.
 */
class AnrDetectionTest : BackendTest() {

    private fun anrReports() = storedReports().filter { it.str("exceptionName") == "ANR" }

    private fun blockMainThread(ms: Long) = Thread.sleep(ms)

    /**
     * Idles the looper every 50 ms until the time has passed, so each ping is answered within
     * about 50 ms.
     */
    private fun keepMainThreadResponsive(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Reads the SDK's log lines through ShadowLog and pulls the millisecond count out of each "ANR
     * resolved after" message.
     */
    private fun resolvedAfterMs() = ShadowLog.getLogsForTag("Podlytics-Logger")
        .mapNotNull { Regex("ANR resolved after (\\d+)ms").find(it.msg)?.groupValues?.get(1)?.toLong() }

    @Test
    fun mainThreadBlockedPastFiveSecondsGivesOneAnrReportResolvedOnlyWhenItAnswers() {
        initialize()
        val blockedFrom = System.currentTimeMillis()
        blockMainThread(8500)
        val blockedFor = System.currentTimeMillis() - blockedFrom

        val message = await("an ANR report") { anrReports().firstOrNull() }.str("exceptionMessage")!!
        val duration = Regex("Application Not Responding for (\\d+)ms").find(message)!!.groupValues[1].toLong()
        // The reported duration must be at least 5000 ms and less than the measured block plus
        // 3000 ms, which allows slack for polling. For example, an 8512 ms block accepts 5000
        // through 11511.
        assertTrue("duration $duration after a block of $blockedFor ms", duration in 5000 until blockedFor + 3000)
        keepMainThreadResponsive(1500)
        assertEquals(1, anrReports().size)
        val resolvedAfter = resolvedAfterMs().single()
        // Exactly one resolution is logged, and it happens only once the looper answers, so it
        // cannot be shorter than the whole block.
        assertTrue("resolved after $resolvedAfter ms of a $blockedFor ms block", resolvedAfter >= blockedFor)
    }

    @Test
    fun shortBlocksAndPausedDetectionGiveNoneAndResumedDetectionWorks() {
        val podlytics = initialize()
        blockMainThread(2000)
        // 2000 ms is under the limit, so no report is expected.
        keepMainThreadResponsive(1500)

        podlytics.pauseAnrDetection()
        // The 6500 ms block while paused plus the 2500 ms block after resuming must still give no
        // report. This shows that time spent paused is not counted after resuming.
        blockMainThread(6500)
        podlytics.resumeAnrDetection()
        blockMainThread(2500)
        keepMainThreadResponsive(1500)
        assertTrue(anrReports().isEmpty())

        // A full block past the limit after resuming is detected again.
        blockMainThread(6500)
        await("an ANR report after resuming") { anrReports().firstOrNull() }
    }

    @Test
    fun disabledAnrReportingReportsNone() {
        // With enableAnrReport false, a block past the limit stores nothing.
        initialize(enableAnrReport = false)
        blockMainThread(6500)
        keepMainThreadResponsive(1500)
        assertTrue(anrReports().isEmpty())
    }
}
