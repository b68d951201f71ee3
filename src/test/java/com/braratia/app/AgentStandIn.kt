/*
 * Runs the PC agent as a child JVM for tests and mirrors its output into a shared line list. It
 * exposes the port, the pairing code and waits over that list. Construction blocks until the
 * pairing code appears, and close ends the process.
 */
package com.braratia.app

import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the PC agent stand-in (stubs/PcAgentStub.java) on loopback, on a free HTTP port and the
 * Wake-on-LAN port the app sends to (9), and reads what it prints.
 */
class AgentStandIn : Closeable {
    private val process: Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/PcAgentStub.java", "--port", "0", "--wol-port", "9",
    ).redirectErrorStream(true).start()
    /**
     * Thread-safe because the reader thread appends while test code reads.
     */
    val lines = CopyOnWriteArrayList<String>()
    val port: Int
    val code: String

    init {
        Thread {
            process.inputStream.bufferedReader().forEachLine { lines += it; println("[agent] $it") }
        }.apply { isDaemon = true }.start()
        // Blocks for up to the default timeout until the pairing line appears.
        code = awaitLine("Pairing code: ").substringAfter(": ")
        port = lines.first { it.startsWith("Listening on") }.substringAfterLast(':').toInt()
    }

    val address get() = "127.0.0.1:$port"

    fun awaitLine(prefix: String, timeoutMillis: Long = 20_000): String {
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        while (System.nanoTime() < deadline) {
            // Checks the newest matching line first, so a prefix printed twice returns its latest
            // line.
            lines.lastOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        error("The agent stand-in printed no line starting with '$prefix': $lines")
    }

    /**
     * True when a TCP connect to the HTTP port succeeds within one second.
     */
    fun awake(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1_000) }
    }.isSuccess

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
