/*
 * Talks to a PC agent over HTTP with JSON bodies: routine start and switch, sleep, shutdown,
 * shutdown cancel, status, network info and the routine list. Each call builds an OkHttp request
 * against the connection's base URL and derives a client from the shared one with its own read
 * timeout. It runs the blocking call on Dispatchers.IO and decodes the body with the shared Json
 * instance. Every non-2xx response becomes an AgentException, whose message is picked from the
 * body's "error" field, then the first failed action, then the HTTP code. The companion object
 * normalizes user-typed addresses and pairs with the agent: an unauthenticated code exchange, then
 * an optional network lookup that can refine the stored address.
 */
package com.braratia.app.data

import com.braratia.app.model.AgentStatus
import com.braratia.app.model.EmptyRequest
import com.braratia.app.model.NetworkStatus
import com.braratia.app.model.PairingCompleteResponse
import com.braratia.app.model.PairingRequest
import com.braratia.app.model.PcConnection
import com.braratia.app.model.PowerActionResult
import com.braratia.app.model.PowerRequest
import com.braratia.app.model.Routine
import com.braratia.app.model.RoutineFailurePayload
import com.braratia.app.model.RoutineRequest
import com.braratia.app.model.RoutineRunResult
import com.braratia.app.model.RoutineSwitchResult
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps one PcConnection, which is fixed for the client's lifetime. Its baseUrl is prefixed to
 * every path and its token is sent as a Bearer Authorization header on every request except status
 * and postUnauthenticated.
 */
class AgentApiClient(
    private val connection: PcConnection
) {
    /**
     * Skips JSON fields the model classes don't declare, so extra fields from the agent don't fail
     * decoding. Missing required fields still throw.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * Shared base client with a 5 second connect timeout. Every request path calls newBuilder()
     * and replaces the read timeout, so the 90 second value here is always overridden. OkHttp
     * builders made this way share the base client's connection pool and dispatcher.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Posts the routine name to /routine/start and returns the agent's run result. The read
     * timeout is set to 75 seconds because the agent answers only after the routine's actions have
     * run.
     */
    suspend fun startRoutine(name: String): RoutineRunResult {
        val request = Request.Builder()
            .url("${connection.baseUrl}/routine/start")
            .header("Authorization", "Bearer ${connection.token}")
            .post(json.encodeToString(RoutineRequest(name)).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // execute() blocks the calling thread, so the whole exchange is moved to Dispatchers.IO.
        // The use block closes the response even when an exception is thrown.
        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(75, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // On a non-2xx code the body is read for detail before throwing, so callers
                    // get a readable message and, when the body allows it, the decoded failure
                    // payload.
                    if (!response.isSuccessful) {
                        // Error bodies may still carry a run or switch result describing the failed action.
                        val failure: RoutineFailurePayload? = runCatching {
                            // The body is tried as a run result first, and as a switch result only
                            // if that decode throws. If the body is not JSON or matches neither
                            // shape, both runCatching blocks yield null and failure stays null.
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        // Reads a top-level "error" string. A body that is not a JSON object makes
                        // jsonObject throw, which runCatching turns into null. A JSON null value
                        // or a missing key also gives null.
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        // Takes the first action whose success flag is false. For a switch payload
                        // the actions come from startedMode. If every action succeeded, or the
                        // list is empty, no detail is produced.
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        // The message is chosen in order: the agent's "error" text, then the
                        // failed-action detail, then a generic HTTP line. For example, a 500 reply
                        // with no "error" field whose run result has a failed action with a null
                        // error gives "<title> (<displayText>) failed: Unknown error". A 404 reply
                        // with an empty body gives "The PC agent returned HTTP 404.".
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    // A missing body has already become "" through orEmpty. A blank success body
                    // is reported as an IOException here rather than as a JSON decode error.
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    // Malformed or mismatched JSON throws a kotlinx serialization exception here,
                    // which is not an IOException, so callers must catch it separately.
                    json.decodeFromString<RoutineRunResult>(body)
                }
        }
    }

    /**
     * Posts the routine name to /routine/switch and returns the switch result. It uses a 90 second
     * read timeout.
     */
    suspend fun switchRoutine(name: String): RoutineSwitchResult {
        val request = Request.Builder()
            .url("${connection.baseUrl}/routine/switch")
            .header("Authorization", "Bearer ${connection.token}")
            .post(json.encodeToString(RoutineRequest(name)).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Same failure mapping as startRoutine: both payload shapes are tried, and a
                    // switch payload's failed action is looked up in startedMode.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    // A blank 2xx body throws IOException here, as in the other calls.
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    json.decodeFromString<RoutineSwitchResult>(body)
                }
        }
    }

    /**
     * Asks the agent to sleep the PC, with delaySeconds set to 1. It allows only a 10 second read
     * timeout, so the agent is expected to reply before it acts.
     */
    suspend fun sleepPc(): PowerActionResult {
        val request = Request.Builder()
            .url("${connection.baseUrl}/power/sleep")
            .header("Authorization", "Bearer ${connection.token}")
            .post(json.encodeToString(PowerRequest(delaySeconds = 1)).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Power failures go through the same routine-payload decoding. If the body
                    // fits neither shape, only the "error" field or the HTTP code can supply the
                    // message.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    // Decodes a 2xx body as PowerActionResult.
                    json.decodeFromString<PowerActionResult>(body)
                }
        }
    }

    /**
     * Same flow as sleepPc but posts to /power/shutdown with delaySeconds set to 5.
     */
    suspend fun shutdownPc(): PowerActionResult {
        val request = Request.Builder()
            .url("${connection.baseUrl}/power/shutdown")
            .header("Authorization", "Bearer ${connection.token}")
            .post(
                json.encodeToString(
                    PowerRequest(delaySeconds = 5)
                ).toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()

        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Same mapping from error body to AgentException as in the routine calls.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    json.decodeFromString<PowerActionResult>(body)
                }
        }
    }

    /**
     * Posts the serialized EmptyRequest to /power/shutdown/cancel. The shared JSON media type and
     * error mapping apply, with a 10 second read timeout.
     */
    suspend fun cancelShutdown(): PowerActionResult {
        val request = Request.Builder()
            .url("${connection.baseUrl}/power/shutdown/cancel")
            .header("Authorization", "Bearer ${connection.token}")
            .post(json.encodeToString(EmptyRequest).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Non-2xx replies are mapped exactly as for the other power calls.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    json.decodeFromString<PowerActionResult>(body)
                }
        }
    }

    /**
     * Generic GET helper. It is inline with a reified T so that decodeFromString<T> knows the
     * target type at each call site. The token is sent unless authenticated is false, and the read
     * timeout defaults to 5000 ms.
     */
    private suspend inline fun <reified T : Any> get(
        path: String,
        authenticated: Boolean = true,
        timeoutMillis: Long = 5_000
    ): T {
        val request = Request.Builder()
            .url("${connection.baseUrl}$path")
            .apply {
                // The Authorization header is added only when authenticated is true. Otherwise the
                // request carries no credentials.
                if (authenticated) {
                    header("Authorization", "Bearer ${connection.token}")
                }
            }
            .get()
            .build()

        // Same dispatch, timeout override and error mapping as the named calls, but with the
        // caller's timeout in milliseconds.
        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    // The type is resolved from the call site. For example, routines() decodes a
                    // JSON array into List<Routine>.
                    json.decodeFromString<T>(body)
                }
        }
    }

    /**
     * Authenticated generic POST that serializes body with its reified type B and hands the built
     * request to execute. The read timeout defaults to 10000 ms.
     */
    private suspend inline fun <reified T : Any, reified B : Any> post(
        path: String,
        body: B,
        timeoutMillis: Long = 10_000
    ): T {
        val request = Request.Builder()
            .url("${connection.baseUrl}$path")
            .header("Authorization", "Bearer ${connection.token}")
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // The request is fully built here; execute only runs it and interprets the reply.
        return execute(request, timeoutMillis)
    }

    /**
     * Runs an already-built request with a given read timeout and decodes a 2xx body as T. Other
     * codes go through the shared AgentException mapping.
     */
    private suspend inline fun <reified T : Any> execute(
        request: Request,
        timeoutMillis: Long
    ): T {
        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Non-2xx replies are mapped exactly as in every other request path in this
                    // class.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    json.decodeFromString<T>(body)
                }
        }
    }

    /**
     * POST without an Authorization header, for endpoints reached before a token exists. The read
     * timeout is fixed at 5000 ms.
     */
    private suspend inline fun <reified T : Any, reified B : Any> postUnauthenticated(
        path: String,
        body: B
    ): T {
        // No token header is set, so the connection's token value plays no part in this request.
        val request = Request.Builder()
            .url("${connection.baseUrl}$path")
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(5_000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // A failed pairing (for example, a rejected code) arrives here and throws
                    // AgentException, with the agent's "error" text as the message when the body
                    // has one.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    json.decodeFromString<T>(body)
                }
        }
    }

    /**
     * Reads /status without a token, so it works with any connection, whether or not it has been
     * paired. Callers can shorten or lengthen the read timeout, which defaults to 5000 ms.
     */
    suspend fun status(timeoutMillis: Long = 5_000): AgentStatus {
        val request = Request.Builder()
            .url("${connection.baseUrl}/status")
            .get()
            .build()

        return withContext(Dispatchers.IO) {
            client.newBuilder()
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Error handling is the same as in the authenticated calls, so a status
                    // failure also surfaces as AgentException with the HTTP code.
                    if (!response.isSuccessful) {
                        val failure: RoutineFailurePayload? = runCatching {
                            RoutineFailurePayload.Run(json.decodeFromString<RoutineRunResult>(body))
                        }.getOrNull() ?: runCatching {
                            RoutineFailurePayload.Switch(json.decodeFromString<RoutineSwitchResult>(body))
                        }.getOrNull()
                        val reason = runCatching {
                            json.parseToJsonElement(body).jsonObject["error"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                        }.getOrNull()
                        val failureDetail = when (failure) {
                            is RoutineFailurePayload.Run ->
                                failure.result.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            is RoutineFailurePayload.Switch ->
                                failure.result.startedMode.results.firstOrNull { !it.success }?.let { action ->
                                    "${action.action.title} (${action.action.displayText}) failed: ${action.error ?: "Unknown error"}"
                                }
                            null -> null
                        }
                        throw AgentException(
                            response.code,
                            reason
                                ?: failureDetail
                                ?: "The PC agent returned HTTP ${response.code}.",
                            failure
                        )
                    }
                    if (body.isBlank()) {
                        throw IOException("The PC agent returned an empty response.")
                    }
                    json.decodeFromString<AgentStatus>(body)
                }
        }
    }

    /**
     * Authenticated GET of /network with the default 5 second timeout. pair uses it to refine the
     * stored address and MAC.
     */
    suspend fun network(): NetworkStatus = get("/network")

    /**
     * Authenticated GET of /routines, which expects a JSON array in the body.
     */
    suspend fun routines(): List<Routine> = get("/routines")

    /**
     * Subclass of IOException, so a catch of IOException also sees agent errors. statusCode holds
     * the HTTP code, and failure holds the decoded run or switch payload when the error body had
     * one.
     */
    class AgentException(
        val statusCode: Int,
        message: String,
        val failure: RoutineFailurePayload? = null
    ) : IOException(message)

    companion object {
        // Content type for every JSON request body built in this class.
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        fun normalizedBaseUrl(raw: String): String? {
            val candidate = raw.trim()
                .let { if (it.contains("://")) it else "http://$it" }
            // Text that java.net.URI rejects, such as a string with spaces, gives null instead of
            // throwing.
            val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
            // A parsed URI can still lack a host, for example when URI cannot read it as a server
            // address. Those inputs, and any scheme other than http, are refused.
            if (uri.host == null || !uri.scheme.equals("http", ignoreCase = true)) {
                return null
            }
            // java.net.URI reports -1 when no port was written, and the agent's default port 5057
            // is used in that case.
            val port = if (uri.port == -1) 5057 else uri.port
            // The result has no trailing slash or path, so request paths such as "/status" can be
            // appended directly.
            return "http://${uri.host}:$port"
        }

        // Exchanges a pairing code for a token and returns the connection to store. A pairing
        // failure propagates as AgentException or IOException. A failure of the later network
        // lookup does not.
        suspend fun pair(baseUrl: String, code: String): PcConnection {
            // A throwaway client is needed only to reach postUnauthenticated. Its token is never
            // sent because that helper adds no Authorization header.
            val client = AgentApiClient(PcConnection(baseUrl, ""))
            // Posts the code to /pairing/complete and decodes the reply that carries the new
            // token.
            val response = client.postUnauthenticated<PairingCompleteResponse, PairingRequest>(
                "/pairing/complete",
                PairingRequest(code)
            )
            // The returned token is attached to the same base URL, and a second client is built so
            // the network lookup is authenticated.
            val paired = PcConnection(baseUrl, response.token)
            val authenticatedClient = AgentApiClient(paired)
            // Network details are optional; pairing still succeeds without them.
            val network = runCatching { authenticatedClient.network() }.getOrNull() ?: return paired
            return paired.copy(
                baseUrl = network.suggestedBaseUrl?.removeSuffix("/") ?: paired.baseUrl,
                macAddress = network.interfaces.firstOrNull()?.macAddress
            )
        }
    }
}
