/*
 * Serializable snapshot pairing a machine name and port with its interfaces; suggestedBaseUrl
 * defaults to null when absent.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkStatus(
    val machineName: String,
    val port: Int,
    val suggestedBaseUrl: String? = null,
    val interfaces: List<NetworkInterfaceInfo>
)
