/*
 * Serializable value holding one network interface's name, description, type, IPv4 address and MAC
 * address.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkInterfaceInfo(
    val name: String,
    val description: String,
    val type: String,
    val ipv4Address: String,
    val macAddress: String
)
