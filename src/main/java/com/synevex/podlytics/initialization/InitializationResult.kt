/*
 * Initialization ends as exactly one of two sealed outcomes, so a `when` over the result needs no
 * else branch.
 */
package com.synevex.podlytics.initialization

import com.synevex.podlytics.config.SdkConfiguration

/**
 * Result of SDK initialization
 */
sealed class InitializationResult {
    /**
     * Carries the built components together with the configuration and monitoring components.
     */
    data class Success(
        val components: SdkComponents,
        val configuration: SdkConfiguration,
        val monitoringComponents: MonitoringComponents
    ) : InitializationResult()
    
    data class Failure(val exception: Exception) : InitializationResult()
}
