/*
 * Sealed set of error kinds; each variant carries only its own payload and compares by value.
 */
package com.synevex.podlytics.error

sealed class DetailedErrorType {
    data class UncaughtException(val throwable: Throwable) : DetailedErrorType()
    /**
     * isForeground defaults to true when the caller omits it.
     */
    data class AnrError(
        val duration: Long,
        val isForeground: Boolean = true
    ) : DetailedErrorType()

    data class NativeCrash(val crashData: String) : DetailedErrorType()
    data class HandledException(val throwable: Throwable) : DetailedErrorType()
    data class Custom(val message: String) : DetailedErrorType()
}
