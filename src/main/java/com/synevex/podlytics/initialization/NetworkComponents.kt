package com.synevex.podlytics.initialization

import com.synevex.podlytics.network.ApiService
import com.synevex.podlytics.network.NetworkConfig

/**
 * Network configuration and API communication components
 */
data class NetworkComponents(
    val networkConfig: NetworkConfig,
    val apiService: ApiService
)
