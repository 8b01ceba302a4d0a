package com.synevex.podlytics.facade

import com.synevex.podlytics.user.UserManager

/**
 * User management facade.
 * Simple wrapper around UserManager for consistent facade interface.
 */
class PodlyticsUser {
    
    /**
     * Register user with complete information.
     * 
     * @param userId Required user identifier
     * @param username Optional username/display name
     * @param avatar Optional avatar
     * @param phoneNumber Optional phone number
     */
    fun registerUser(
        userId: String, 
        username: String? = null, 
        avatar: String? = null, 
        phoneNumber: String? = null
    ) {
        // UserManager is called statically, so all PodlyticsUser instances share one user state,
        // and this facade holds none of its own.
        UserManager.registerUser(userId, username, avatar, phoneNumber)
    }
    
    /**
     * Get current user ID.
     * 
     * @return Current user ID or null if not logged in
     */
    val currentUserId: String?
        get() = UserManager.getCurrentUserId()
    
    /**
     * Check if user is logged in.
     * 
     * @return True if a user is currently logged in
     */
    fun hasUser(): Boolean {
        return UserManager.hasUser()
    }
    
    /**
     * Get all user information.
     * 
     * @return Map containing all user information
     */
    fun getUserInfo(): Map<String, Any> {
        // Passes the call straight through, so UserManager decides what the map contains.
        return UserManager.getUserInfo()
    }
}
