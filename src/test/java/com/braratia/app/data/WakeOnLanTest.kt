package com.braratia.app.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WakeOnLanTest {
    @Test fun magicPacket() {
        val packet = WakeOnLan.magicPacket("AA:BB:CC:DD:EE:0F")
        assertEquals(102, packet.size)
        assertArrayEquals(ByteArray(6) { 0xFF.toByte() }, packet.copyOfRange(0, 6))
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x0F), packet.copyOfRange(96, 102))
        assertArrayEquals(packet, WakeOnLan.magicPacket("aa-bb-cc-dd-ee-0f"))
        assertThrows(IllegalArgumentException::class.java) { WakeOnLan.magicPacket("AA:BB:CC:DD:EE") }
        assertThrows(IllegalArgumentException::class.java) { WakeOnLan.magicPacket("AA:BB:CC:DD:EE:GG") }
    }

    @Test fun broadcastAddresses() {
        // The pom points the limited broadcast at this machine (braratia.wol.limitedBroadcast).
        assertEquals(listOf("192.168.1.255", "192.168.1.20", "127.0.0.1"), WakeOnLan.broadcastAddresses("http://192.168.1.20:5057"))
        assertEquals(listOf("pc.local", "127.0.0.1"), WakeOnLan.broadcastAddresses("http://pc.local:5057"))
    }

}
