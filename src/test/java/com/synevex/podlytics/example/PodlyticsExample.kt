package com.synevex.podlytics.example

import android.os.BatteryManager
import android.os.Bundle
import com.synevex.podlytics.Podlytics
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, outside the normal test run: it plays an app that reports to its backend,
 * with MockWebServer on 127.0.0.1 as that backend, and prints every request the backend receives.
 */
@RunWith(RobolectricTestRunner::class)
class PodlyticsExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val backend = MockWebServer().apply {
            // The backend accepts every request.
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"status":"success"}""")
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // What the app's manifest says:
        // <meta-data android:name="com.synevex.podlytics.BaseUrl" android:value="http://127.0.0.1:PORT" />
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.synevex.podlytics.BaseUrl", backend.url("/").toString().trimEnd('/')) }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)

        val podlytics = runBlocking { Podlytics.initialize(app, "example-api-key", "1.0.0") }
        podlytics.setCustomAttribute("plan", "pro")
        podlytics.registerUser("user-42", "Ada")
        // The user counts once the backend has accepted the registration.
        val deadline = System.currentTimeMillis() + 10_000
        while (podlytics.getCurrentUserId() == null) {
            check(System.currentTimeMillis() < deadline) { "user-42 was not registered" }
            Thread.sleep(50)
        }
        podlytics.recordException(IllegalStateException("Checkout failed"))
        printRequests(backend, "/api/android/init", "/api/android/register")

        // Stored reports go out at start, every five minutes, or once five are pending:
        // here the app's next start delivers the one just recorded.
        while (File(app.filesDir, "crash_reports").list().isNullOrEmpty()) Thread.sleep(50)
        podlytics.shutdown()
        runBlocking { Podlytics.initialize(app, "example-api-key", "1.0.0") }
        printRequests(backend, "/api/android/crash")

        Podlytics.getInstance().shutdown()
        backend.shutdown()
    }

    private fun printRequests(backend: MockWebServer, vararg paths: String) {
        val awaited = paths.toMutableSet()
        while (awaited.isNotEmpty()) {
            val request = backend.takeRequest(10, TimeUnit.SECONDS) ?: error("The backend received nothing for $awaited")
            println("${request.method} ${request.path}\n${request.body.readUtf8()}\n")
            awaited -= request.path ?: ""
        }
    }
}
