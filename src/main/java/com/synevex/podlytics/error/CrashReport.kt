/*
 * Holds one serializable crash record and builds, checks and summarizes it. Callers go through
 * create, which folds the stack trace, thread and memory data into one Metadata value and stamps
 * the time. validate checks required fields and nested parts, while getSummary and
 * requiresImmediateSending only read the finished record.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

@Serializable
data class CrashReport(
    val deviceId: String,
    val sessionId: String,
    val timestamp: Long,
    val exceptionName: String,
    val exceptionMessage: String?,
    val level: ErrorLevel,
    val isFatal: Boolean,
    val errorType: ErrorType,
    val metadata: Metadata,
    val sessionInfo: SessionInfo,
    val user: User?,
    val customAttributes: Map<String, String> = emptyMap()
) {
    companion object {
        
        /**
         * The timestamp is taken when create runs, since no time is passed in.
         */
        fun create(
            deviceId: String,
            sessionId: String,
            exceptionName: String,
            exceptionMessage: String?,
            stackTrace: String,
            thread: String,
            level: ErrorLevel,
            isFatal: Boolean,
            errorType: ErrorType,
            memoryMetadata: MemoryMetadata,
            sessionInfo: SessionInfo,
            user: User? = null,
            customAttributes: Map<String, String> = emptyMap()
        ): CrashReport {
            
            val metadata = Metadata.from(stackTrace, thread, memoryMetadata)
            
            return CrashReport(
                deviceId = deviceId,
                sessionId = sessionId,
                timestamp = System.currentTimeMillis(),
                exceptionName = exceptionName,
                exceptionMessage = exceptionMessage,
                level = level,
                isFatal = isFatal,
                errorType = errorType,
                metadata = metadata,
                sessionInfo = sessionInfo,
                user = user,
                customAttributes = customAttributes
            )
        }
    }
    
    /**
     * 验证数据有效性
     */
    fun validate(): Boolean {
        // Checks run left to right and stop at the first failure; an empty attribute map passes,
        // but mapOf("tier" to " ") fails the whole report.
        return deviceId.isNotBlank() &&
               sessionId.isNotBlank() &&
               timestamp > 0 &&
               exceptionName.isNotBlank() &&
               // exceptionMessage可以为null，因为某些异常可能没有message
               // level和errorType都是enum类型，不会为null
               metadata.validate() &&
               sessionInfo.validate() &&
               // user可以为null，所以不需要验证
               customAttributes.all { (key, value) -> 
                   key.isNotBlank() && value.isNotBlank()
               }
    }
    
    /**
     * 获取错误概要
     */
    fun getSummary(): String {
        // This local shadows the sessionInfo property, so the summary uses this string, not the
        // SessionInfo object.
        val sessionInfo = "Session: $sessionId"
        // take(8) keeps at most eight characters; a short ID like "abc" shows whole, still
        // followed by "...".
        val deviceInfo = "Device: ${deviceId.take(8)}..."
        return "Crash: ${level.displayName} $exceptionName in thread '${metadata.thread}' ($deviceInfo, $sessionInfo)"
    }
    
    /**
     * 检查是否需要立即发送（致命级别或未捕获异常）
     */
    fun requiresImmediateSending(): Boolean {
        // This ignores the report's own isFatal field and reads only the level and the error type.
        return level.isFatal() || errorType == ErrorType.UNCAUGHT_EXCEPTION
    }
}
