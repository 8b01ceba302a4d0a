package com.synevex.podlytics

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class InitializationTest : BackendTest() {

    @Test
    fun initializeWithValidKeyPublishesTheInstance() {
        val podlytics = initialize()
        assertTrue(Podlytics.isInitialized())
        assertSame(podlytics, Podlytics.getInstance())
    }

    @Test
    fun invalidKeyThrowsAndALaterGoodKeySucceeds() {
        for (badKey in listOf("", "short")) {
            try {
                runBlocking { Podlytics.initialize(app, badKey) }
                fail("initialize accepted the key '$badKey'")
            } catch (expected: IllegalStateException) {
            }
            assertFalse(Podlytics.isInitialized())
        }
        initialize()
        assertTrue(Podlytics.isInitialized())
    }
}
