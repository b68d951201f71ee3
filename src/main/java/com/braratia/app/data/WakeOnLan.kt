/*
 * Builds a Wake-on-LAN magic packet from a MAC address and sends it by UDP to a list of addresses,
 * which broadcastAddresses can derive from a server URL's host.
 */
package com.braratia.app.data

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object WakeOnLan {
    /**
     * System property that replaces the limited broadcast 255.255.255.255, e.g. with 127.0.0.1 for
     * runs and tests that must stay on this machine.
     */
    const val LIMITED_BROADCAST_PROPERTY = "braratia.wol.limitedBroadcast"

    suspend fun send(macAddress: String, broadcastAddresses: List<String>, port: Int = 9) = withContext(Dispatchers.IO) {
        val packet = magicPacket(macAddress)
        var sent = false
        var lastError: Throwable? = null
        // Each distinct address is tried in each of three rounds, 250 ms apart; one successful
        // send anywhere is enough, otherwise the last error's message is thrown as an IOException.
        repeat(3) {
            broadcastAddresses.distinct().forEach { address ->
                runCatching {
                    DatagramSocket().use { socket ->
                        socket.broadcast = true
                        socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(address), port))
                    }
                    sent = true
                }.onFailure { lastError = it }
            }
            delay(250)
        }
        if (!sent) throw IOException(lastError?.message ?: "The wake packet could not be sent.")
    }

    fun broadcastAddresses(baseUrl: String): List<String> {
        val host = runCatching { URI(baseUrl).host }.getOrNull()
        val octets = host?.split('.')?.mapNotNull(String::toIntOrNull)
        val subnet = octets
            ?.takeIf { it.size == 4 && it.all { octet -> octet in 0..255 } }
            ?.let { "${it[0]}.${it[1]}.${it[2]}.255" }
        return listOfNotNull(subnet, host, System.getProperty(LIMITED_BROADCAST_PROPERTY) ?: "255.255.255.255").distinct()
    }

    fun magicPacket(macAddress: String): ByteArray {
        // Separators are dropped, so AA:BB:CC:DD:EE:FF and AA-BB-CC-DD-EE-FF both yield twelve
        // characters.
        val hex = macAddress.filter(Char::isLetterOrDigit)
        require(hex.length == 12) { "Enter a valid MAC address." }
        val macBytes = ByteArray(6) { index ->
            hex.substring(index * 2, index * 2 + 2).toIntOrNull(16)?.toByte()
                ?: throw IllegalArgumentException("Enter a valid MAC address.")
        }
        // Six 0xFF bytes, then the six MAC bytes repeated sixteen times: 6 + 16 × 6 = 102.
        return ByteArray(102) { index -> if (index < 6) 0xFF.toByte() else macBytes[(index - 6) % 6] }
    }
}
