/*
 * Holder, not marked serializable, for a pairing QR's base URL, code and machine name.
 */
package com.braratia.app.model

data class ValidatedPairingQrPayload(
    val baseUrl: String,
    val pairingCode: String,
    val machineName: String,
)
