package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

/**
 * Contains additional information about the system.
 */
@Serializable
data class SystemInfo(val brand: String, val isEmulator: Boolean)
