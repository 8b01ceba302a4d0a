/*
 * Checks initialize's contract. A valid call publishes a singleton, and concurrent calls yield
 * that same instance. A bad key, version, locale or backend scheme throws IllegalStateException
 * and leaves nothing initialized, without blocking a later valid call.
 */
package com.synevex.podlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InitializationTest : BackendTest() {

    @Test
    fun initializeWithValidKeyPublishesTheInstance() {
        val podlytics = initialize()
        assertTrue(Podlytics.isInitialized())
        assertSame(podlytics, Podlytics.getInstance())
    }

    @Test
    fun concurrentInitializeCallsShareOneInstance() {
        val both = runBlocking(Dispatchers.IO) {
            // Two coroutines on Dispatchers.IO race initialize; both must get the instance that
            // getInstance returns.
            List(2) { async { Podlytics.initialize(app, API_KEY) } }.awaitAll()
        }
        assertSame(both[0], both[1])
        assertSame(both[0], Podlytics.getInstance())
    }

    /**
     * Only IllegalStateException counts as a refusal. Any other exception escapes and fails the
     * test, and a successful call fails through fail.
     */
    private fun assertRefused(apiKey: String = API_KEY, appVersion: String = "2.1.0", locale: String = "en_US") {
        try {
            runBlocking { Podlytics.initialize(app, apiKey, appVersion, locale) }
            fail("initialize accepted key '$apiKey', version '$appVersion', locale '$locale'")
        } catch (expected: IllegalStateException) {
        }
        assertFalse(Podlytics.isInitialized())
    }

    @Test
    fun invalidParametersThrowAndALaterGoodCallSucceeds() {
        // Each bad value is refused on its own, with the other two parameters valid.
        assertRefused(apiKey = "")
        assertRefused(apiKey = "short")
        assertRefused(appVersion = "v1")
        assertRefused(locale = "english")
        initialize()
        assertTrue(Podlytics.isInitialized())
    }

    @Test
    fun backendAddressMustBeHttp() {
        // The meta-data bundle set up in BackendTest is edited in place, so only the scheme
        // differs.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("com.synevex.podlytics.BaseUrl", "ftp://127.0.0.1")
        assertRefused()
    }
}
