package com.synevex.podlytics.facade

import com.synevex.podlytics.initialization.SdkComponents

/**
 * Session management facade.
 * Handles session lifecycle and session ID management.
 */
class PodlyticsSession(
    private val sdkComponents: SdkComponents?
) {
    
    /**
     * Start a new session.
     * 
     * @return New session ID or null if no session manager is available
     */
    fun startSession(): String? {
        // Null here means there are no components or no session manager.
        return sdkComponents?.sessionManager?.startSession()
    }
    
    /**
     * Get current session ID.
     * 
     * @return Current session ID or null if no active session
     */
    val currentSessionId: String?
        get() = sdkComponents?.sessionManager?.getCurrentSessionId()
    
    /**
     * End the current session.
     */
    fun endSession() {
        // Does nothing without a session manager, and no error is reported.
        sdkComponents?.sessionManager?.endSession()
    }
}
