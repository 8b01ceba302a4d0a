package com.synevex.podlytics.validation

import android.content.Context
import com.synevex.podlytics.config.SdkConstants

/**
 * Comprehensive parameter validator for Podlytics SDK initialization and data tracking.
 * Provides detailed error messages for debugging and validates against malformed inputs.
 */
class ParameterValidator {

    /**
     * Validates all required parameters for Podlytics initialization.
     * Throws IllegalArgumentException with descriptive messages on validation failure.
     *
     * @param context Android Context, must not be null
     * @param apiKey API key to validate
     * @param appVersion Version string of the application
     * @param locale Locale string such as 'en' or 'en_US'
     * @throws IllegalArgumentException if any parameter fails validation
     */
    fun validateInitializationParameters(
        context: Context?,
        apiKey: String?,
        appVersion: String?,
        locale: String?
    ) {
        // Validate Context parameter
        validateContextWithException(context)

        // Validate API Key parameter
        validateApiKeyWithException(apiKey)

        // Validate App Version parameter
        validateAppVersionWithException(appVersion)

        // Validate Locale parameter
        validateLocaleWithException(locale)
    }

    /**
     * Validates Context parameter with exception throwing for initialization.
     *
     * @param context The Android Context to validate
     * @throws IllegalArgumentException if context is null
     */
    private fun validateContextWithException(context: Context?) {
        // The when has no else branch, so a non-null context returns without further checks.
        when {
            context == null -> {
                throw IllegalArgumentException("Context parameter cannot be null. Please provide a valid Android Context.")
            }
        }
    }

    /**
     * Validates API Key parameter with exception throwing for initialization.
     *
     * @param apiKey The API key to validate
     * @throws IllegalArgumentException if API key fails validation
     */
    private fun validateApiKeyWithException(apiKey: String?) {
        // Branch order matters. The null branch must come first so the later branches can
        // smart-cast apiKey to String. The blank branch precedes the length check, so "   " gets
        // the whitespace message rather than "too short".
        when {
            // Null check
            apiKey == null -> {
                throw IllegalArgumentException("API key parameter cannot be null. Please provide a valid API key from your Podlytics dashboard.")
            }

            // Empty/blank check
            apiKey.isBlank() -> {
                throw IllegalArgumentException("API key cannot be empty or contain only whitespace. Please provide a valid API key.")
            }

            // Length validation (minimum 8 characters, maximum 128 characters)
            apiKey.length < SdkConstants.Network.MIN_API_KEY_LENGTH -> {
                throw IllegalArgumentException("API key appears to be invalid (too short: ${apiKey.length} characters). Expected at least 8 characters. Please check your API key.")
            }

            apiKey.length > SdkConstants.Network.MAX_API_KEY_LENGTH -> {
                throw IllegalArgumentException("API key appears to be invalid (too long: ${apiKey.length} characters). Expected maximum 128 characters. Please check your API key.")
            }

            // Format validation (alphanumeric with optional hyphens and underscores)
            !isValidApiKeyFormat(apiKey) -> {
                throw IllegalArgumentException("API key contains invalid characters. API key should contain only alphanumeric characters, hyphens, and underscores.")
            }
        }
    }

    /**
     * Validates App Version parameter with exception throwing for initialization.
     *
     * @param appVersion The app version string to validate
     * @throws IllegalArgumentException if app version fails validation
     */
    private fun validateAppVersionWithException(appVersion: String?) {
        // The null branch comes first so the later branches can smart-cast appVersion. The length
        // check runs before the regex, so an over-long string gets the length message.
        when {
            // Null check
            appVersion == null -> {
                throw IllegalArgumentException("App version parameter cannot be null. Please provide the application version.")
            }

            // Empty/blank check
            appVersion.isBlank() -> {
                throw IllegalArgumentException("App version cannot be empty or contain only whitespace.")
            }

            // Length validation (reasonable limits for version strings)
            appVersion.length > SdkConstants.Network.MAX_APP_VERSION_LENGTH -> {
                throw IllegalArgumentException("App version is too long (${appVersion.length} characters). Expected maximum 50 characters.")
            }

            // Basic format validation (must start with a digit)
            !isValidVersionFormat(appVersion) -> {
                throw IllegalArgumentException("App version format is invalid: '$appVersion'. Expected format like '1.0.0', '2.1.3-beta', etc.")
            }
        }
    }

    /**
     * Validates Locale parameter with exception throwing for initialization.
     *
     * @param locale The locale string to validate
     * @throws IllegalArgumentException if locale fails validation
     */
    private fun validateLocaleWithException(locale: String?) {
        // The null branch comes first so the later branches can smart-cast locale. Length failures
        // are reported before format failures.
        when {
            // Null check
            locale == null -> {
                throw IllegalArgumentException("Locale parameter cannot be null. Please provide a valid locale (e.g., 'en_US').")
            }

            // Empty/blank check
            locale.isBlank() -> {
                throw IllegalArgumentException("Locale cannot be empty or contain only whitespace.")
            }

            // Length validation (reasonable limits for locale strings)
            locale.length < SdkConstants.Network.MIN_LOCALE_LENGTH -> {
                throw IllegalArgumentException("Locale is too short: '$locale'. Expected format like 'en' or 'en_US'.")
            }

            // Together with the branch above, only lengths 2..10 reach the format check.
            locale.length > SdkConstants.Network.MAX_LOCALE_LENGTH -> {
                throw IllegalArgumentException("Locale is too long: '$locale'. Expected format like 'en' or 'en_US'.")
            }

            // Basic format validation (should follow language_COUNTRY or just language format)
            !isValidLocaleFormat(locale) -> {
                throw IllegalArgumentException("Locale format is invalid: '$locale'. Expected format like 'en', 'en_US', 'fr_FR', etc.")
            }
        }
    }

    /**
     * Validates API key format using regex pattern.
     * Allows alphanumeric characters, hyphens, and underscores.
     *
     * @param apiKey The API key to validate
     * @return true if format is valid, false otherwise
     */
    private fun isValidApiKeyFormat(apiKey: String): Boolean {
        // The hyphen at the end of the class is literal, so keys such as "abc_DEF-123" pass, while
        // dots, spaces and '+' fail. matches() tests the whole string, and the earlier branches
        // have already bounded the length to 8..128.
        val pattern = "^[a-zA-Z0-9_-]+$".toRegex()
        return apiKey.matches(pattern)
    }

    /**
     * Validates app version format using regex pattern.
     * Expects version-like format with numbers and optional separators.
     *
     * @param version The version string to validate
     * @return true if format is valid, false otherwise
     */
    private fun isValidVersionFormat(version: String): Boolean {
        // Dot-separated numbers with an optional '-' suffix
        // Allows formats like: 1.0, 1.0.0, 2.1.3-beta, etc.
        val pattern = "^\\d+(\\.\\d+)*(-[a-zA-Z0-9._-]+)?$".toRegex()
        return version.matches(pattern)
    }

    /**
     * Validates locale format using regex pattern.
     * Expects language code or language_COUNTRY format.
     *
     * @param locale The locale string to validate
     * @return true if format is valid, false otherwise
     */
    private fun isValidLocaleFormat(locale: String): Boolean {
        // Should be lowercase language code optionally followed by underscore and uppercase country
        // Examples: 'en', 'en_US', 'fr_FR', 'zh_CN', etc.
        val pattern = "^[a-z]{2,3}(_[A-Z]{2})?$".toRegex()
        return locale.matches(pattern)
    }

    /**
     * Validates user ID parameter for tracking purposes.
     * Ensures the user ID is valid.
     *
     * @param userId The user ID to validate
     * @return true if user ID is valid, false otherwise
     */
    fun validateUserId(userId: String?): Boolean {
        // Unlike the initialization checks, this reports failure as false instead of throwing. The
        // catch means no exception from these checks escapes to the caller.
        return try {
            when {
                userId == null -> false // Return false instead of throwing for user ID

                // Empty/blank check
                userId.isBlank() -> false

                // Length validation (reasonable limits for user ID)
                userId.length > 255 -> false

                // Format validation (alphanumeric with common special characters)
                !isValidUserIdFormat(userId) -> false

                else -> true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Validates user ID format using regex pattern.
     * Allows alphanumeric characters and common special characters.
     *
     * @param userId The user ID to validate
     * @return true if format is valid, false otherwise
     */
    private fun isValidUserIdFormat(userId: String): Boolean {
        // Allow alphanumeric characters, hyphens, underscores and dots
        val pattern = "^[a-zA-Z0-9._-]+$".toRegex()
        return userId.matches(pattern)
    }
}
