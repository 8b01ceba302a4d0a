/*
 * Gathers device, app, memory, system and network facts into the SDK's DeviceInfo, AppInfo,
 * MemoryInfo and SystemInfo models. collectBasicDeviceInfo is the composite path: it combines the
 * companion's Build readers with collectAppInfo, collectMemoryInfo and collectSystemInfo. The
 * companion readers need no Context, so callers without an instance can use them. The package
 * manager and network interface readers catch every exception, log a warning under the shared tag
 * and return placeholder values instead of throwing.
 */
package com.synevex.podlytics.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.config.SdkConstants.Storage.BYTES_IN_MB
import com.synevex.podlytics.error.AppInfo
import com.synevex.podlytics.error.DeviceInfo
import com.synevex.podlytics.error.MemoryInfo
import com.synevex.podlytics.error.SystemInfo
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Reads the device, app, memory and network facts that reports and session requests carry.
 * Every value is read fresh on each call, so a report shows the state at the moment it is made.
 */
class DeviceInfoCollector(context: Context) {

    private val tag = SdkConstants.Logging.TAG
    /**
     * When applicationContext is null, the given context is used as is. Otherwise only the
     * application context is held, so no Activity is kept alive by this object.
     */
    private val appContext = context.applicationContext ?: context

    companion object {
        /**
         * The elvis operator replaces a null platform value with "unknown", so the report models
         * get a string; each of the four string readers follows this rule.
         */
        fun getManufacturer(): String = Build.MANUFACTURER ?: "unknown"

        fun getModel(): String = Build.MODEL ?: "unknown"

        fun getBrand(): String = Build.BRAND ?: "unknown"

        fun getOsVersion(): String = Build.VERSION.RELEASE ?: "unknown"

        fun getCurrentTimestamp(): Long = System.currentTimeMillis()
    }

    /**
     * Maps a one-letter level to the matching android.util.Log call; any other letter logs
     * nothing.
     */
    private fun logPurple(level: String, message: String) {
        when (level) {
            "D" -> Log.d(tag, message)
            "I" -> Log.i(tag, message)
            "W" -> Log.w(tag, message)
            "E" -> Log.e(tag, message)
        }
    }

    /**
     * appInfo is read once and supplies both appVersion and packageName, so a failed package
     * lookup gives "unknown" as the version while the package name still comes from the context.
     */
    fun collectBasicDeviceInfo(): DeviceInfo {
        val appInfo = collectAppInfo()
        return DeviceInfo(
            manufacturer = getManufacturer(),
            model = getModel(),
            osVersion = getOsVersion(),
            apiLevel = Build.VERSION.SDK_INT,
            appVersion = appInfo.versionName,
            packageName = appInfo.packageName,
            memoryInfo = collectMemoryInfo(),
            systemInfo = collectSystemInfo()
        )
    }

    /**
     * Falls back to placeholder values when the package manager cannot describe this app, so a
     * report can still be built.
     */
    fun collectAppInfo(): AppInfo {
        return try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            // PackageInfo.applicationInfo is nullable; the context's own ApplicationInfo describes
            // the same package.
            val applicationInfo = packageInfo.applicationInfo ?: appContext.applicationInfo
            // From API 28 (P) longVersionCode replaces the deprecated int versionCode, and older
            // devices widen the int. isSystemApp tests only the FLAG_SYSTEM bit of flags.
            AppInfo(
                versionName = packageInfo.versionName ?: "unknown",
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong(),
                packageName = appContext.packageName,
                installTime = packageInfo.firstInstallTime,
                updateTime = packageInfo.lastUpdateTime,
                isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                targetSdkVersion = applicationInfo.targetSdkVersion,
                minSdkVersion = applicationInfo.minSdkVersion
            )
        } catch (e: Exception) {
            logPurple("W", "⚠️ APP_INFO_UNAVAILABLE - Failed to read package info: ${e.message}")
            // In the fallback, versionCode, both times and both SDK versions are 0 and isSystemApp
            // is false. Only packageName is real, because it needs no lookup.
            AppInfo("unknown", 0L, appContext.packageName, 0L, 0L, false, 0, 0)
        }
    }

    /**
     * Both values come from Build alone, with no system service or package lookup.
     */
    fun collectSystemInfo(): SystemInfo = SystemInfo(brand = getBrand(), isEmulator = isEmulator())

    /**
     * Device memory in MB from ActivityManager; used memory is what is not available.
     */
    fun collectMemoryInfo(): MemoryInfo {
        // A fresh MemoryInfo holds zeros. If the ActivityManager service is missing, the safe cast
        // yields null, getMemoryInfo is skipped and every figure below is 0.
        val memInfo = ActivityManager.MemoryInfo()
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memInfo)
        // Each figure is truncated by integer division. Used memory is subtracted before dividing,
        // so it can differ by one from total minus available: in units of 10, 25 total and 17
        // available give 2 and 1, but used is (25-17)/10 = 0.
        return MemoryInfo(
            totalMemoryMB = memInfo.totalMem / BYTES_IN_MB,
            availableMemoryMB = memInfo.availMem / BYTES_IN_MB,
            usedMemoryMB = (memInfo.totalMem - memInfo.availMem) / BYTES_IN_MB,
            lowMemoryThresholdMB = memInfo.threshold / BYTES_IN_MB
        )
    }

    /**
     * The IPv4 address of the first network interface that is up and not loopback, or "0.0.0.0"
     * when there is none.
     */
    fun getDeviceIp(): String {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress ?: "0.0.0.0"
        } catch (e: Exception) {
            // A failure while enumerating is logged and gives the same result as having no
            // address.
            logPurple("W", "⚠️ DEVICE_IP_UNAVAILABLE - Failed to read network interfaces: ${e.message}")
            "0.0.0.0"
        }
    }

    /**
     * Emulator images name themselves in these build fields.
     */
    private fun isEmulator(): Boolean {
        // Any single match is enough; the last test needs both brand and device to start with
        // "generic", so a generic brand alone does not count.
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.PRODUCT.contains("sdk") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }
}
