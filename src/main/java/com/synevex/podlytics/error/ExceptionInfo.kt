package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

/**
 * Exception information
 */
@Serializable
data class ExceptionInfo(
    val type: String,
    val message: String?,
    val stackTrace: String,
    val thread: String,
    val level: ErrorLevel,
    val isFatal: Boolean,
    val errorType: ErrorType
)
