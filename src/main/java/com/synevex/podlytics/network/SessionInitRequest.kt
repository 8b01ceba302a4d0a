package com.synevex.podlytics.network

import kotlinx.serialization.Serializable

/**
 * Request body that opens a session. The last four fields default to null, so whether they appear
 * in the encoded payload depends on the Json encodeDefaults setting.
 */
@Serializable
data class SessionInitRequest(
    val deviceId: String,
    val sessionId: String,
    val manufacturer: String,
    val deviceModel: String,
    val deviceBrand: String,
    val androidVersion: String,
    val sdkVersion: String,
    val appVersion: String,
    val deviceIp: String,
    val timestamp: Long,
    val locale: String,
    val androidAPILevel: Int,
    val packageName: String,          // Application package name
    val isEmulator: Boolean,          // Whether this is an emulator device
    val proguardUuid: String? = null, // Proguard mapping UUID
    val buildVariant: String? = null, // Android build variant (debug, release, etc.)
    val versionName: String? = null,  // App version name (e.g., "1.2.3")
    val versionCode: String? = null   // App version code/build number (e.g., "123")
)
