/*
 * Tests the widget, shortcut and intent entry points end to end against a real agent process, and
 * WidgetActionWorker's failures without one. Each test starts an AgentStandIn, pairs through
 * AppHost.startPaired, triggers an entry point, then waits for the agent to print the request or
 * effect expected. The Compose rule only keeps launched activities settling.
 */
package com.braratia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.braratia.app.data.AppStore
import com.braratia.app.model.PcConnection
import com.braratia.app.model.Routine
import com.braratia.app.widget.ExternalSurfacePublisher
import com.braratia.app.widget.WidgetActionCallback
import com.braratia.app.widget.WidgetActionWorker
import com.braratia.app.widget.actionKey
import com.braratia.app.widget.routineKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The mode and power widgets, launcher shortcuts and external intents, each reaching the agent
 * stand-in through WidgetActionWorker; then the worker's error paths.
 */
@RunWith(AndroidJUnit4::class)
class ExternalSurfacesTest {
    /** Drives Compose frames so a launched MainActivity settles (without it launch never idles). */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * An anonymous GlanceId passed to every tap; no widget instance is created.
     */
    private val widgetId = object : GlanceId {}

    /**
     * Builds the action parameters, adding the routine key only when a routine is given, and calls
     * WidgetActionCallback directly.
     */
    private fun tap(app: Application, action: String, routine: String? = null) = runBlocking {
        val params = if (routine == null) actionParametersOf(actionKey to action)
        else actionParametersOf(actionKey to action, routineKey to routine)
        WidgetActionCallback().onAction(app, widgetId, params)
    }

    @Test fun modeWidgetRunTapStartsTheModeOnThePc(): Unit = AgentStandIn().use { agent ->
        val (app, _) = AppHost.startPaired(agent)
        tap(app, "run", "Work")
        // Passes once the agent logs a successful routine start; otherwise awaitLine fails after
        // its timeout.
        agent.awaitLine("POST /routine/start -> 200")
    }

    @Test fun powerWidgetSleepsAndWakesThePc() = AgentStandIn().use { agent ->
        val (app, _) = AppHost.startPaired(agent)
        tap(app, "sleep")
        agent.awaitLine("Going to sleep")
        // After sleep, the agent's HTTP port refuses connections, so awake() stays false until the
        // wake packet arrives.
        assertFalse(agent.awake())
        tap(app, "wake")
        agent.awaitLine("Woken by magic packet")
        assertTrue(agent.awake())
    }

    @Test fun favoriteBecomesLauncherShortcutThatRunsTheMode(): Unit = AgentStandIn().use { agent ->
        val (app, connection) = AppHost.startPaired(agent)
        runBlocking {
            // Caches two routines, marks Work as a favorite and republishes. The assertion then
            // expects one Run and one Switch shortcut for that single favorite, in that order.
            AppStore(app).cacheRoutines(listOf("Work", "Game").map { Routine(it, emptyList()) }, connection)
            AppStore(app).setFavorite(true, "Work", connection)
            ExternalSurfacePublisher.refresh(app)
        }
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app)
        assertEquals(listOf("Run Work", "Switch Work"), shortcuts.map { it.shortLabel.toString() })
        // Launching the Run Work shortcut's intent must reach the agent's routine start.
        ActivityScenario.launch<MainActivity>(shortcuts.first { it.shortLabel == "Run Work" }.intent).use {
            agent.awaitLine("POST /routine/start -> 200")
        }
    }

    @Test fun assistantPowerActionShutsThePcDown(): Unit = AgentStandIn().use { agent ->
        val (app, _) = AppHost.startPaired(agent)
        val intent = Intent(app, MainActivity::class.java).putExtra("power_action", "shut down")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            agent.awaitLine("POST /power/shutdown -> 200")
            // Rotating the phone recreates the activity with the same intent: nothing is sent again.
            scenario.recreate()
            // Waits until no work is queued or running, then expects exactly one shutdown request
            // despite the recreate.
            val unfinished = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
            rule.waitFor("the power work to end") {
                WorkManager.getInstance(app).getWorkInfos(unfinished).get().isEmpty()
            }
            assertEquals(1, agent.lines.count { it.startsWith("POST /power/shutdown ") })
        }
    }

    @Test fun workerFailsWithoutPairingOrForUnknownAction() {
        // Started without an agent, so nothing is paired and even a known action fails with no
        // output data. Once a connection is saved, an unknown action fails with the Unsupported
        // widget action. error.
        val app = AppHost.start()
        fun work(action: String) = runBlocking {
            TestListenableWorkerBuilder<WidgetActionWorker>(app, workDataOf("action" to action)).build().doWork()
        }
        assertEquals(Result.failure(), work("sleep"))
        runBlocking { AppStore(app).saveConnection(PcConnection("http://127.0.0.1:1", "token")) }
        assertEquals(Result.failure(workDataOf("error" to "Unsupported widget action.")), work("fly"))
    }
}
