/*
 * Instance facade whose every method forwards to calls on CustomAttributesManager itself, so all
 * PodlyticsAttributes instances read and change the same attributes.
 */
package com.synevex.podlytics.facade

import com.synevex.podlytics.attributes.CustomAttributesManager

class PodlyticsAttributes {
    
    fun setCustomAttribute(key: String, value: String) {
        CustomAttributesManager.setAttribute(key, value)
    }
    
    fun removeCustomAttribute(key: String) {
        CustomAttributesManager.removeAttribute(key)
    }
    
    fun clearCustomAttributes() {
        CustomAttributesManager.clearAttributes()
    }
    
    fun getCustomAttributes(): Map<String, String> {
        return CustomAttributesManager.getAllAttributes()
    }
    
    fun getCustomAttributeLimits(): Map<String, Int> {
        val limits = CustomAttributesManager.getLimits()
        // Flattens the limits object into a map with four fixed string keys, so callers read
        // limits by name without depending on the limits type.
        return mapOf(
            "maxCount" to limits.maxCount,
            "maxKeyLength" to limits.maxKeyLength,
            "maxValueLength" to limits.maxValueLength,
            "maxTotalSize" to limits.maxTotalSize
        )
    }
}
