/*
 * Tests AgentApiClient against a JDK HttpServer on a loopback port. `answer` registers a fixed
 * status and body for each path, the test starts the server and calls the client. Each call is
 * checked for the exception type it throws, its status code, its message and the failure payload
 * parsed from the body. normalizedBaseUrl is a pure function and needs no server.
 */
package com.braratia.app.data

import com.braratia.app.model.PcConnection
import com.braratia.app.model.RoutineFailurePayload
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric: in a plain JVM, OkHttp and Compose would find the android-all stubs and fail. */
@RunWith(AndroidJUnit4::class)
class AgentApiClientTest {
    /** A loopback server answering each path with a fixed status and body. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Port 0 lets the system pick a free port; reading server.address.port after the server binds
     * points the client at the real port. The server is created here but started only inside a
     * test.
     */
    private val client = AgentApiClient(PcConnection("http://127.0.0.1:${server.address.port}", "token"))

    private fun answer(path: String, code: Int, body: String) = server.createContext(path) { exchange ->
        val bytes = body.toByteArray()
        // A length of -1 tells HttpServer there is no body, which is how the empty /routines reply
        // is sent.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Runs after every test, with no delay, so the port is released.
     */
    @After fun stop() = server.stop(0)

    /**
     * Returns the thrown error when it is a T and rethrows any other error. It fails when nothing
     * is thrown. `reified` is what allows the `is T` check.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try {
            block()
        } catch (error: Throwable) {
            if (error is T) return error
            throw error
        }
        fail("Expected ${T::class.simpleName}")
        // fail always throws, so this only gives the function a result of type T.
        error("unreachable")
    }

    @Test fun normalizedBaseUrl() {
        // A bare address gains an http scheme and port 5057 and loses its spaces, a trailing slash
        // is dropped, and an https address or one with no host gives null.
        assertEquals("http://192.168.1.20:5057", AgentApiClient.normalizedBaseUrl(" 192.168.1.20 "))
        assertEquals("http://pc.local:8080", AgentApiClient.normalizedBaseUrl("http://pc.local:8080/"))
        assertNull(AgentApiClient.normalizedBaseUrl("https://192.168.1.20"))
        assertNull(AgentApiClient.normalizedBaseUrl("http://"))
    }

    @Test fun errorBodiesBecomeAgentExceptions() = runBlocking {
        val failedAction = """{"action":{"type":"OpenUrl","value":"x"},"success":false,"error":"Blocked"}"""
        // A run result whose only action failed, served with status 500.
        val run = """{"routine":"Work","success":false,"results":[$failedAction]}"""
        answer("/routine/start", 500, run)
        answer("/routine/switch", 500, """{"routine":"Game","success":false,"closedPreviousMode":{"success":true},"startedMode":$run}""")
        answer("/power/sleep", 404, """{"error":"No mode named X."}""")
        answer("/routines", 200, "")
        server.start()

        val started = failure<AgentApiClient.AgentException> { runBlocking { client.startRoutine("Work") } }
        assertEquals(500, started.statusCode)
        // The message is built from the failed action's kind, value and error.
        assertEquals("Open URL (x) failed: Blocked", started.message)
        assertTrue(started.failure is RoutineFailurePayload.Run)

        val switched = failure<AgentApiClient.AgentException> { runBlocking { client.switchRoutine("Game") } }
        // The switch body carries the whole run inside startedMode, and the failure keeps it as a
        // Switch payload.
        assertEquals("Game", (switched.failure as RoutineFailurePayload.Switch).result.routine)

        // A plain error body gives its text as the message and leaves the failure payload null.
        val refused = failure<AgentApiClient.AgentException> { runBlocking { client.sleepPc() } }
        assertEquals("No mode named X.", refused.message)
        assertNull(refused.failure)

        // A 200 with an empty body still fails, as an IOException and not as an AgentException.
        val empty = failure<IOException> { runBlocking { client.routines() } }
        assertEquals("The PC agent returned an empty response.", empty.message)
    }
}
