package com.synevex.podlytics.attributes

import com.synevex.podlytics.config.SdkConstants
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Thread-safe custom attributes manager with size limits and validation
 */
internal object CustomAttributesManager {

    // Configuration constants
    private const val MAX_ATTRIBUTES_COUNT = SdkConstants.Attributes.DEFAULT_MAX_CUSTOM_ATTRIBUTES
    private const val MAX_KEY_LENGTH = SdkConstants.Attributes.DEFAULT_MAX_ATTRIBUTE_KEY_LENGTH
    private const val MAX_VALUE_LENGTH = SdkConstants.Attributes.DEFAULT_MAX_ATTRIBUTE_VALUE_LENGTH
    private const val MAX_TOTAL_SIZE = SdkConstants.Attributes.DEFAULT_MAX_TOTAL_ATTRIBUTES_SIZE

    // Thread-safe storage
    private val attributes = ConcurrentHashMap<String, String>()
    private val lock = ReentrantReadWriteLock()
    private val changeListeners = mutableListOf<AttributeChangeListener>()

    /**
     * Set a custom attribute with validation
     * @param key The attribute key (max 64 chars, alphanumeric and dots/dashes/underscores)
     * @param value The attribute value (max 256 chars)
     * @return true if attribute was set successfully, false otherwise
     */
    fun setAttribute(key: String, value: String): Boolean {
        // Validation and put share one write lock, so two concurrent calls cannot both pass the
        // count or size check and together exceed the limits.
        lock.write {
            return try {
                if (!validateAttribute(key, value)) {
                    // This returns from setAttribute itself. The inline write block still releases
                    // the lock.
                    return false
                }

                val previousValue = attributes.put(key, value)
                // Listeners run while the write lock is held, so a slow listener blocks every
                // other reader and writer until it returns.
                notifyAttributeChanged(key, value, previousValue)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Remove a custom attribute
     * @param key The attribute key to remove
     * @return true if attribute was removed, false if key didn't exist
     */
    fun removeAttribute(key: String): Boolean {
        lock.write {
            return try {
                val removedValue = attributes.remove(key)
                if (removedValue != null) {
                    notifyAttributeRemoved(key, removedValue)
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Clear all custom attributes
     * @return Number of attributes that were cleared
     */
    fun clearAttributes(): Int {
        lock.write {
            return try {
                val count = attributes.size
                // The copy is taken before clearing so listeners receive the entries that were
                // removed.
                val previousAttributes = attributes.toMap()
                attributes.clear()
                notifyAttributesCleared(previousAttributes)
                count
            } catch (e: Exception) {
                0
            }
        }
    }

    /**
     * Get all current attributes (read-only snapshot)
     * @return Map of all attributes
     */
    fun getAllAttributes(): Map<String, String> {
        lock.read {
            // Returns a copy, so later changes to the attributes do not show up in it.
            return attributes.toMap()
        }
    }

    /**
     * Validate attribute constraints
     */
    private fun validateAttribute(key: String, value: String): Boolean {
        // Validate key
        if (!validateKey(key)) {
            return false
        }

        // Validate value
        if (!validateValue(value)) {
            return false
        }

        // Validate limits
        if (!validateLimits(key, value)) {
            return false
        }

        return true
    }

    /**
     * Validate attribute key according to naming rules
     */
    private fun validateKey(key: String): Boolean {
        // Blank keys are rejected, while an empty value is allowed.
        if (key.isBlank()) {
            return false
        }

        if (key.length > MAX_KEY_LENGTH) {
            return false
        }

        // Allow alphanumeric, dots, dashes, underscores
        val validKeyPattern = Regex("^[a-zA-Z0-9._-]+$")
        if (!validKeyPattern.matches(key)) {
            return false
        }

        return true
    }

    /**
     * Validate attribute value
     */
    private fun validateValue(value: String): Boolean {
        // Allow empty values but limit length
        return value.length <= MAX_VALUE_LENGTH
    }

    /**
     * Validate against size and count limits
     */
    private fun validateLimits(key: String, value: String): Boolean {
        // Check count limit (accounting for update vs new)
        if (!attributes.containsKey(key) && attributes.size >= MAX_ATTRIBUTES_COUNT) {
            // Only new keys count against the limit, so updating an existing key still works when
            // 20 attributes are stored.
            return false
        }

        // Calculate current total size from attributes map
        val currentTotalSize = attributes.entries.sumOf { it.key.length + it.value.length }

        // Calculate size impact (accounting for replacing existing key)
        val existingKeyValueSize = if (attributes.containsKey(key)) {
            key.length + (attributes[key]?.length ?: 0)
        } else {
            0
        }

        // Replacing an existing key subtracts its old key and value size first. For example, with
        // a total of 4000, existing "user.id" (7 chars) holding 20 chars, and a new value of 100
        // chars: 4000 - 27 + 7 + 100 = 4080, which is within 4096.
        val newTotalSize = currentTotalSize - existingKeyValueSize + key.length + value.length

        if (newTotalSize > MAX_TOTAL_SIZE) {
            return false
        }

        return true
    }

    /**
     * Notify listeners about attribute changes
     */
    private fun notifyAttributeChanged(key: String, newValue: String, previousValue: String?) {
        try {
            // Iterates over a copy, so a change to the listener list during a callback does not
            // disturb the loop.
            changeListeners.toList().forEach { listener ->
                try {
                    listener.onAttributeChanged(key, newValue, previousValue)
                } catch (e: Exception) {
                    // Ignore listener exceptions
                }
            }
        } catch (e: Exception) {
            // Ignore notification errors
        }
    }

    private fun notifyAttributeRemoved(key: String, removedValue: String) {
        try {
            changeListeners.toList().forEach { listener ->
                try {
                    listener.onAttributeRemoved(key, removedValue)
                } catch (e: Exception) {
                    // Ignore listener exceptions
                }
            }
        } catch (e: Exception) {
            // Ignore notification errors
        }
    }

    private fun notifyAttributesCleared(previousAttributes: Map<String, String>) {
        try {
            changeListeners.toList().forEach { listener ->
                try {
                    listener.onAttributesCleared(previousAttributes)
                } catch (e: Exception) {
                    // Ignore listener exceptions
                }
            }
        } catch (e: Exception) {
            // Ignore notification errors
        }
    }

    /**
     * Get attribute limits configuration
     */
    fun getLimits(): AttributeLimits {
        // Mirrors the constants so callers can check input before calling setAttribute.
        return AttributeLimits(
            maxCount = MAX_ATTRIBUTES_COUNT,
            maxKeyLength = MAX_KEY_LENGTH,
            maxValueLength = MAX_VALUE_LENGTH,
            maxTotalSize = MAX_TOTAL_SIZE
        )
    }

    /**
     * Clear all attributes and change listeners
     */
    internal fun cleanup() {
        lock.write {
            // Unlike clearAttributes, this clears without notifying listeners, and it also drops
            // the listeners.
            attributes.clear()
            changeListeners.clear()
        }
    }

    /**
     * Listener interface for attribute changes
     */
    interface AttributeChangeListener {
        /**
         * Called when an attribute is set or updated
         */
        fun onAttributeChanged(key: String, newValue: String, previousValue: String?)

        /**
         * Called when an attribute is removed
         */
        fun onAttributeRemoved(key: String, removedValue: String)

        /**
         * Called when all attributes are cleared
         */
        fun onAttributesCleared(previousAttributes: Map<String, String>)
    }

    /**
     * Data class representing attribute limits
     */
    data class AttributeLimits(
        val maxCount: Int,
        val maxKeyLength: Int,
        val maxValueLength: Int,
        val maxTotalSize: Int
    )
}
