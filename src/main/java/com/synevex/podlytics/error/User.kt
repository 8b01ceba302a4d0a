/*
 * Serializable user record that counts as valid only when userId is not blank.
 */
package com.synevex.podlytics.error

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val userId: String,
    val username: String?,
    val avatar: String?,
    val phoneNumber: String?
) {
    fun validate(): Boolean {
        return userId.isNotBlank()
    }
}
