/*
 * Ranks error severity from DEBUG (1) to FATAL (5); comparisons use the numeric value, not
 * declaration order.
 */
package com.synevex.podlytics.error

enum class ErrorLevel(val value: Int, val displayName: String) {
    DEBUG(1, "DEBUG"),
    INFO(2, "INFO"),
    WARNING(3, "WARNING"),
    ERROR(4, "ERROR"),
    FATAL(5, "FATAL");

    fun isFatal(): Boolean = this == FATAL

    fun isHigherThan(other: ErrorLevel): Boolean = this.value > other.value
}
