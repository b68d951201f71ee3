/*
 * Runs an HTTP request on the IO dispatcher with a read timeout set for this call, then decodes
 * the body into the caller's type or turns a failed response into an AgentException. For an error
 * status, the message comes from a JSON "error" field if present, else from the first failed
 * action in a run or mode-switch result decoded from the body, else from a generic status text.
 * The decoded result, if any, is attached to the exception as its failure payload.
 */
package com.braratia.app.data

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

internal suspend inline fun <reified T> AgentApiClient.execute(
    timeoutMillis: Long,
    request: Request
): T = withContext(Dispatchers.IO) {
    // newBuilder derives a client from the shared one, so only this call gets the custom read
    // timeout.
    client.newBuilder()
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .build()
        .newCall(request)
        .execute()
        .use { response ->
            val body = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                // Any parse problem, such as non-JSON text, a non-object root or a missing field,
                // yields null instead of hiding the HTTP error.
                val apiMessage = runCatching {
                    json.parseToJsonElement(body)
                        .jsonObject["error"]
                        ?.jsonPrimitive
                        ?.contentOrNull
                }.getOrNull()

                // The error body may carry a run or a mode-switch result describing the failed action.
                val failurePayload = runCatching {
                    // The run shape is tried first; the switch shape is decoded only when that
                    // fails.
                    RoutineFailurePayload.Run(
                        json.decodeFromString(RoutineRunResult.serializer(), body)
                    )
                }.getOrNull() ?: runCatching {
                    RoutineFailurePayload.Switch(
                        json.decodeFromString(RoutineSwitchResult.serializer(), body)
                    )
                }.getOrNull()

                // Takes the first action whose success is false; if every action succeeded or the
                // list is empty, no action message is built.
                val failedAction = when (failurePayload) {
                    is RoutineFailurePayload.Run -> failurePayload.result.results
                        .firstOrNull { result -> !result.success }
                    is RoutineFailurePayload.Switch -> failurePayload.result.startedMode.results
                        .firstOrNull { result -> !result.success }
                    null -> null
                }

                val actionMessage = failedAction?.let { result ->
                    "${result.action.title} (${result.action.displayText}) failed: " +
                        (result.error ?: "Unknown error")
                }

                // Message precedence: with an "error" field of "Busy" the message is "Busy";
                // without one, a failed action gives "Title (text) failed: reason"; otherwise e.g.
                // "The PC agent returned HTTP 500.".
                throw AgentApiClient.AgentException(
                    statusCode = response.code,
                    message = apiMessage
                        ?: actionMessage
                        ?: "The PC agent returned HTTP ${response.code}.",
                    failure = failurePayload
                )
            }

            // A successful but blank response raises IOException rather than a serialization
            // error.
            if (body.isBlank()) {
                throw IOException("The PC agent returned an empty response.")
            }

            // Because T is reified, the serializer is resolved at each call site.
            json.decodeFromString<T>(body)
        }
}
