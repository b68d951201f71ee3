/*
 * Runs widget-triggered PC commands as one-time background work. enqueue packs the action and an
 * optional routine. doWork loads the saved connection and dispatches on the action, waking and
 * polling the PC before mode commands. Success refreshes both widgets, and any exception becomes a
 * failure carrying its message.
 */
package com.braratia.app.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.CoroutineWorker
import androidx.work.workDataOf
import com.braratia.app.data.AgentApiClient
import com.braratia.app.data.AppStore
import com.braratia.app.data.WakeOnLan
import com.braratia.app.model.PcConnection
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class WidgetActionWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // With no saved connection, the work fails at once.
        val connection = AppStore(applicationContext).connection.first()
            ?: return Result.failure()

        return try {
            // Only switch and run wait for the PC to answer; shutdown and sleep call the agent
            // without checking it first.
            when (inputData.getString(KEY_ACTION)) {
                "switch" -> {
                    ensureOnline(connection)
                    AgentApiClient(connection).switchRoutine(requireRoutine())
                }
                "run" -> {
                    ensureOnline(connection)
                    AgentApiClient(connection).startRoutine(requireRoutine())
                }
                "wake" -> wake(connection)
                "shutdown" -> AgentApiClient(connection).shutdownPc()
                "sleep" -> AgentApiClient(connection).sleepPc()
                else -> error("Unsupported widget action.")
            }
            ModeWidget().updateAll(applicationContext)
            PowerWidget().updateAll(applicationContext)
            Result.success()
        } catch (error: Throwable) {
            // The output data carries the message under "error".
            Result.failure(workDataOf("error" to error.message))
        }
    }

    /**
     * A missing or blank routine throws into doWork's catch.
     */
    private fun requireRoutine(): String =
        inputData.getString(KEY_ROUTINE)?.takeIf(String::isNotBlank)
            ?: error("No mode was selected.")

    /**
     * One check, then up to 60 polls 5 s apart: about five minutes of delay before giving up.
     */
    private suspend fun ensureOnline(connection: PcConnection) {
        if (isOnline(connection)) return
        wake(connection)
        repeat(60) {
            delay(5_000)
            if (isOnline(connection)) return
        }
        error("The PC did not come online.")
    }

    private suspend fun isOnline(connection: PcConnection) =
        runCatching {
            AgentApiClient(connection).status(timeoutMillis = 2_500)
        }.isSuccess

    private suspend fun wake(connection: PcConnection) {
        // Without a MAC address, no wake packet can be sent.
        val mac = connection.macAddress ?: error("This pairing has no MAC address.")
        WakeOnLan.send(mac, WakeOnLan.broadcastAddresses(connection.baseUrl))
    }

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_ROUTINE = "routine"

        fun enqueue(context: Context, action: String, routine: String? = null) {
            // A blank routine is still stored here, and requireRoutine rejects it later.
            val data = workDataOf(KEY_ACTION to action).let { input ->
                if (routine == null) input else {
                    Data.Builder()
                        .putAll(input)
                        .putString(KEY_ROUTINE, routine)
                        .build()
                }
            }
            // Each call queues a separate request, so repeated taps are not merged.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<WidgetActionWorker>().setInputData(data).build()
            )
        }
    }
}
