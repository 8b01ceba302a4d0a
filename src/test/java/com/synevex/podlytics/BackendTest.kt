package com.synevex.podlytics

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.BatteryManager
import android.os.Bundle
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs each test as an app would: the Application from Robolectric, its manifest meta-data
 * pointing Podlytics at MockWebServer on 127.0.0.1, the backend's stand-in, and a full battery.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {

    data class Received(val method: String, val path: String, val authorization: String?, val body: String)

    companion object {
        const val API_KEY = "test-api-key-123"
        const val PROGUARD_UUID = "0123456789abcdef"
        const val CRASH = "/api/android/crash"
        const val INIT = "/api/android/init"
        const val REGISTER = "/api/android/register"

        /** Every request the backend received, in order of arrival. */
        val received = CopyOnWriteArrayList<Received>()

        /** Status codes the backend answers per path instead of 200. */
        val statusByPath = ConcurrentHashMap<String, Int>()

        /**
         * One server for the whole test run: ApiService keeps the base URL of the first
         * initialize in a process, as an app keeps its manifest.
         */
        val backend: MockWebServer by lazy {
            MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        val path = request.path ?: ""
                        received += Received(request.method ?: "", path, request.getHeader("Authorization"), request.body.readUtf8())
                        val status = statusByPath[path] ?: 200
                        return MockResponse().setResponseCode(status).setBody("""{"status":"${if (status == 200) "success" else "error"}"}""")
                    }
                }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
        }

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The SDK's singletons keep the first Application of the process, as a real app has only
         * one; Robolectric makes one per test, so each is kept alive here.
         */
        private val applications = CopyOnWriteArrayList<Application>()

        fun parse(body: String): JsonObject = json.parseToJsonElement(body).jsonObject

        fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    }

    protected val app: Application = RuntimeEnvironment.getApplication().also { applications += it }

    @Before
    fun pointPodlyticsAtBackend() {
        received.clear()
        statusByPath.clear()
        val baseUrl = backend.url("/").toString().trimEnd('/')
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("com.synevex.podlytics.BaseUrl", baseUrl)
            putString("com.synevex.podlytics.ProguardUuid", PROGUARD_UUID)
            putString("com.synevex.podlytics.BuildVariant", "release")
        }
        setBatteryCapacity(100)
    }

    @After
    fun shutdownPodlytics() {
        if (Podlytics.isInitialized()) Podlytics.getInstance().shutdown()
    }

    protected fun setBatteryCapacity(percent: Int) {
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)
    }

    /** Battery state as a device broadcasts it, which ReportProcessor reads. */
    protected fun broadcastBattery(percent: Int) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    protected fun initialize(enableAnrReport: Boolean = true): Podlytics = runBlocking {
        Podlytics.initialize(app, API_KEY, "2.1.0", "en_US", enableAnrReport)
    }

    protected fun reportDir() = File(app.filesDir, "crash_reports")

    /** The stored reports, parsed. */
    protected fun storedReports(): List<JsonObject> =
        reportDir().listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }.map { parse(it.readText()) }

    /** Waits with a responsive main thread: the main looper answers the ANR watchdog's pings. */
    protected fun <T> await(what: String, timeoutMs: Long = 10_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            probe()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
        throw AssertionError()
    }

    protected fun awaitReports(count: Int): List<JsonObject> =
        await("$count stored reports") { storedReports().takeIf { it.size >= count } }

    protected fun requestsTo(path: String) = received.filter { it.path == path }

    protected fun awaitRequest(path: String, timeoutMs: Long = 10_000, match: (Received) -> Boolean = { true }): Received =
        await("a request to $path", timeoutMs) { requestsTo(path).firstOrNull(match) }
}
