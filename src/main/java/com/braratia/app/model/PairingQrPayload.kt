/*
 * Serializable record of version, base URL, pairing code and machine name, all required.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingQrPayload(
    val version: Int,
    val baseUrl: String,
    val pairingCode: String,
    val machineName: String,
)
