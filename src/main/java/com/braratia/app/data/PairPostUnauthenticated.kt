/*
 * Runs a request on the IO dispatcher with a per-call read timeout and decodes a successful body
 * as a PairingCompleteResponse. Its error handling matches the generic GET helper line for line.
 * For a non-success status, the body is probed for an "error" string and for a routine run or
 * switch result, and an AgentException is thrown carrying the status code. A blank success body
 * raises IOException instead of reaching the decoder.
 */
package com.braratia.app.data

import com.braratia.app.model.PairingCompleteResponse
import com.braratia.app.model.RoutineFailurePayload
import com.braratia.app.model.RoutineRunResult
import com.braratia.app.model.RoutineSwitchResult
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * This function is not inline because the result type is fixed, so the serializer is passed
 * explicitly at the end.
 */
internal suspend fun AgentApiClient.postPairUnauthenticated(
    timeoutMillis: Long,
    request: Request,
): PairingCompleteResponse = withContext(Dispatchers.IO) {
    // Each call builds its own client from the shared one so that timeoutMillis affects only this
    // call; use releases the response on every exit path.
    client.newBuilder()
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .build()
        .newCall(request)
        .execute()
        .use { response ->
            val rawBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A parse failure or a missing or non-string "error" field is turned into null by
                // runCatching, so it never hides the HTTP error.
                val errorMessage = runCatching {
                    json.parseToJsonElement(rawBody).jsonObject["error"]
                        ?.jsonPrimitive
                        ?.contentOrNull
                }.getOrNull()
                // An error body may carry a routine run or switch result describing the failed action.
                val failurePayload = runCatching {
                    RoutineFailurePayload.Run(
                        json.decodeFromString(RoutineRunResult.serializer(), rawBody),
                    )
                }.getOrNull() ?: runCatching {
                    RoutineFailurePayload.Switch(
                        json.decodeFromString(RoutineSwitchResult.serializer(), rawBody),
                    )
                }.getOrNull()
                // For a switch result, only the actions of startedMode are searched, and the first
                // one with success false supplies the message.
                val actionFailureMessage = when (failurePayload) {
                    is RoutineFailurePayload.Run ->
                        failurePayload.result.results
                            .firstOrNull { !it.success }
                            ?.let { action ->
                                "${action.action.title} (${action.action.displayText}) failed: " +
                                    (action.error ?: "Unknown error")
                            }

                    is RoutineFailurePayload.Switch ->
                        failurePayload.result.startedMode.results
                            .firstOrNull { !it.success }
                            ?.let { action ->
                                "${action.action.title} (${action.action.displayText}) failed: " +
                                    (action.error ?: "Unknown error")
                            }

                    null -> null
                }
                // When no "error" field and no failed action are found, a 401 response yields "The
                // PC agent returned HTTP 401.".
                throw AgentApiClient.AgentException(
                    statusCode = response.code,
                    message = errorMessage
                        ?: actionFailureMessage
                        ?: "The PC agent returned HTTP ${response.code}.",
                    failure = failurePayload,
                )
            }

            if (rawBody.isBlank()) {
                throw IOException("The PC agent returned an empty response.")
            }

            // Decode errors from a malformed success body propagate to the caller as serialization
            // exceptions, not as AgentException.
            json.decodeFromString(PairingCompleteResponse.serializer(), rawBody)
        }
}
