/*
 * Checks that shutdown restores the uncaught-exception handler in place before initialize and
 * clears the singleton. A call on the old instance afterwards must store nothing. A second
 * initialize on another thread must bring up a working instance with a newly announced session.
 */
package com.synevex.podlytics

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class ShutdownTest : BackendTest() {

    @Test
    fun shutdownRestoresTheHandlerAndInitializeWorksAgain() {
        val previousHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        try {
            val first = initialize()
            first.shutdown()
            // The very handler object set before initialize must be back, not a wrapper around it.
            assertSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler())
            assertFalse(Podlytics.isInitialized())
            // Nothing must be stored for this call; the later awaitReports sees only "again".
            first.recordException(RuntimeException("after shutdown"))

            // A hang here fails the test instead of stalling the run.
            val second = Executors.newSingleThreadExecutor().submit<Podlytics> {
                runBlocking { Podlytics.initialize(app, API_KEY) }
            }.get(30, TimeUnit.SECONDS)
            val sessionId = second.getCurrentSessionId()!!
            // The new session is announced to the init endpoint, as on a first start.
            awaitRequest(INIT) { sessionId in it.body }
            second.recordException(RuntimeException("again"))
            assertEquals(listOf("again"), awaitReports(1).map { it.str("exceptionMessage") })
        } finally {
            shutdownPodlytics()
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }
}
