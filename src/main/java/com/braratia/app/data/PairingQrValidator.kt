/*
 * Decodes the JSON text of a pairing QR code and checks the version, address, code and name in
 * order, turning the first failed check into a failed Result that carries a user-facing message. A
 * passing payload is returned with the machine name trimmed and any trailing slash removed from
 * the base URL.
 */
package com.braratia.app.data

import com.braratia.app.model.PairingQrPayload
import com.braratia.app.model.ValidatedPairingQrPayload
import java.net.URI
import kotlinx.serialization.json.Json

object PairingQrValidator {
    /**
     * Extra fields in the QR payload are ignored instead of rejecting the code.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun decodeAndValidate(raw: String): Result<ValidatedPairingQrPayload> = runCatching {
        val payload = try {
            json.decodeFromString<PairingQrPayload>(raw)
        } catch (_: Exception) {
            // error throws with a user-facing message, which runCatching turns into the failed
            // Result.
            error("This is not a valid PC Rituals pairing code.")
        }

        require(payload.version == 1) {
            "This pairing code was created by an unsupported version of PC Rituals."
        }

        // A malformed URI becomes null, so it fails with the same address message as a wrong port
        // or scheme.
        val uri = runCatching { URI(payload.baseUrl) }.getOrNull()
        require(
            uri != null &&
                uri.scheme.equals("http", ignoreCase = true) &&
                uri.host != null &&
                uri.port == 5057 &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                (uri.path.isNullOrEmpty() || uri.path == "/") &&
                isPrivateIpv4(uri.host)
        ) {
            "The QR code does not contain a valid local PC address on port 5057."
        }

        // Exactly six characters, each an ASCII digit '0' to '9'.
        require(payload.pairingCode.length == 6 && payload.pairingCode.all { it in '0'..'9' }) {
            "The QR code does not contain a valid six-digit pairing code."
        }

        val machineName = payload.machineName.trim()
        require(machineName.isNotEmpty()) {
            "The QR code does not include a PC name."
        }

        ValidatedPairingQrPayload(
            baseUrl = payload.baseUrl.removeSuffix("/"),
            pairingCode = payload.pairingCode,
            machineName = machineName
        )
    }

    private fun isPrivateIpv4(host: String): Boolean {
        // The return inside map exits isPrivateIpv4 at the first non-numeric part, so a hostname
        // like "pc.local" is rejected.
        val parts = host.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false

        return parts[0] == 10 ||
            parts[0] == 172 && parts[1] in 16..31 ||
            parts[0] == 192 && parts[1] == 168
    }
}
