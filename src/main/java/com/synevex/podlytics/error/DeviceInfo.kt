package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

// Device and System Information
@Serializable
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val apiLevel: Int,
    val appVersion: String,
    val packageName: String,
    val memoryInfo: MemoryInfo,
    val systemInfo: SystemInfo
)
