/*
 * Four serializable error kinds, referenced by ExceptionInfo.errorType.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

/**
 * Error types
 */
@Serializable
enum class ErrorType {
    /**
     * Serialized by constant name, so renaming one changes the encoded value.
     */
    UNCAUGHT_EXCEPTION,
    HANDLED_EXCEPTION,
    ANR,
    NATIVE_CRASH
}
