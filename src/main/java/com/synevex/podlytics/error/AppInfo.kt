package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

/**
 * Application metadata information.
 *
 * Contains version information, installation details, and SDK targeting data.
 */
@Serializable
data class AppInfo(
    val versionName: String,
    val versionCode: Long,
    val packageName: String,
    val installTime: Long,
    val updateTime: Long,
    val isSystemApp: Boolean,
    val targetSdkVersion: Int,
    val minSdkVersion: Int
)
