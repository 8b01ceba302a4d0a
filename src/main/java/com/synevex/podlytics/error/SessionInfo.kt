/*
 * Holds a serializable snapshot of device, app and build details, with a check that the required
 * fields are filled.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val manufacturer: String,
    val deviceModel: String,
    val deviceBrand: String,
    val androidVersion: String,
    val sdkVersion: String,
    val appVersion: String,
    val deviceIp: String,
    val locale: String,
    val androidAPILevel: Int,
    val packageName: String,
    val isEmulator: Boolean,
    val proguardUuid: String? = null,
    val buildVariant: String? = null,
    val versionName: String? = null,
    val versionCode: String? = null
) {
    /**
     * Every non-null text field must be non-blank and androidAPILevel above zero, while the
     * nullable fields and isEmulator are never checked; for example, androidAPILevel 0 returns
     * false even when all text is set.
     */
    fun validate(): Boolean = when {
        manufacturer.isBlank() -> false
        deviceModel.isBlank() -> false
        deviceBrand.isBlank() -> false
        androidVersion.isBlank() -> false
        sdkVersion.isBlank() -> false
        appVersion.isBlank() -> false
        deviceIp.isBlank() -> false
        locale.isBlank() -> false
        packageName.isBlank() -> false
        androidAPILevel <= 0 -> false
        else -> true
    }
}
