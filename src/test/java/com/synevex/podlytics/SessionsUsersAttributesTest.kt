/*
 * Covers sessions, user registration and custom attributes. Initialize starts a session and
 * announces it to the init endpoint, with device data and the manifest's build data. startSession
 * replaces the session and endSession clears it. Activity lifecycle events drive is_foreground in
 * the podlytics_session preferences. A user becomes current only after the register endpoint
 * accepts. Custom attributes are bounded by the limits getCustomAttributeLimits reports.
 */
package com.synevex.podlytics

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SessionsUsersAttributesTest : BackendTest() {

    @Test
    fun initializeStartsAndAnnouncesASession() {
        val podlytics = initialize()
        val sessionId = podlytics.getCurrentSessionId()!!

        // More than one init request can arrive, so the one naming this session's id is picked.
        val announced = parse(awaitRequest(INIT) { it.body.contains(sessionId) }.body)
        // The device id is read from the preferences the SDK writes, so the request and storage
        // must agree.
        val deviceId = app.getSharedPreferences("podlytics_device_prefs", Context.MODE_PRIVATE).getString("device_id", null)
        assertEquals(deviceId, announced.str("deviceId"))
        assertEquals("2.1.0", announced.str("appVersion"))
        assertEquals(app.packageName, announced.str("packageName"))
        assertEquals(PROGUARD_UUID, announced.str("proguardUuid"))
        assertEquals("release", announced.str("buildVariant"))
    }

    @Test
    fun startSessionAnnouncesANewIdAndEndSessionClearsIt() {
        val podlytics = initialize()
        val first = podlytics.getCurrentSessionId()

        val second = podlytics.startSession()!!
        assertNotEquals(first, second)
        assertEquals(second, podlytics.getCurrentSessionId())
        awaitRequest(INIT) { it.body.contains(second) }

        podlytics.endSession()
        assertNull(podlytics.getCurrentSessionId())
    }

    @Test
    fun activityLifecycleKeepsForegroundStateAndTheSession() {
        val podlytics = initialize()
        val sessionPrefs = app.getSharedPreferences("podlytics_session", Context.MODE_PRIVATE)
        // Ending the session first means a session present after setup was started by the activity
        // coming to the foreground.
        podlytics.endSession()

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val session = podlytics.getCurrentSessionId()
        assertTrue(sessionPrefs.getBoolean("is_foreground", false))
        activity.pause().stop()
        // The default of true makes a missing key fail, so only a stored false passes once the
        // only activity stops.
        assertFalse(sessionPrefs.getBoolean("is_foreground", true))

        activity.start().resume()
        // Returning to the foreground keeps the session begun at setup instead of starting
        // another.
        assertTrue(session != null && session == podlytics.getCurrentSessionId())
    }

    @Test
    fun registeredUserIsShownOnceTheBackendAccepts() {
        val podlytics = initialize()
        podlytics.registerUser("user-42", "Ada", "ada.png", "+15550100")

        val request = parse(awaitRequest(REGISTER).body)
        assertEquals("user-42", request.str("userId"))
        assertEquals("Ada", request.str("username"))
        await("the registered user") { podlytics.getCurrentUserId() }
        assertTrue(podlytics.hasUser())
        // The phone number is kept in the user info as given.
        assertEquals("+15550100", podlytics.getUserInfo()["phoneNumber"])
    }

    @Test
    fun invalidIdSendsNothingAndARefusedRegistrationLeavesNoUser() {
        statusByPath[REGISTER] = 400
        val podlytics = initialize()
        podlytics.registerUser("bad id!")
        // The id with a space and "!" is rejected before sending, while the valid id is sent and
        // then refused with 400.
        podlytics.registerUser("user-42")

        awaitRequest(REGISTER)
        // The pause gives a request for the bad id time to arrive, if it were sent.
        Thread.sleep(300)
        assertEquals(listOf("user-42"), requestsTo(REGISTER).map { parse(it.body).str("userId") })
        assertFalse(podlytics.hasUser())
        assertNull(podlytics.getCurrentUserId())
    }

    @Test
    fun customAttributesKeepTheirLimits() {
        val podlytics = initialize()
        // A key with invalid characters and a 257-character value are both refused, and of 21 keys
        // only the first 20 are kept.
        podlytics.setCustomAttribute("bad key!", "value")
        podlytics.setCustomAttribute("long", "v".repeat(257))
        (1..21).forEach { podlytics.setCustomAttribute("key$it", "value$it") }
        assertEquals((1..20).associate { "key$it" to "value$it" }, podlytics.getCustomAttributes())

        podlytics.removeCustomAttribute("key1")
        assertFalse("key1" in podlytics.getCustomAttributes())
        podlytics.clearCustomAttributes()
        assertTrue(podlytics.getCustomAttributes().isEmpty())
        assertEquals(
            mapOf("maxCount" to 20, "maxKeyLength" to 64, "maxValueLength" to 256, "maxTotalSize" to 4096),
            podlytics.getCustomAttributeLimits()
        )
    }
}
