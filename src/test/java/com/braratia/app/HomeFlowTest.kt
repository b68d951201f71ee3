/*
 * Drives the home screen end to end through the Compose test rule against an AgentStandIn. Each
 * test starts an app already paired with that agent, launches MainActivity, then taps mode cards,
 * dialogs and the power sheet. It checks both the text on screen and the request lines the agent
 * logs through awaitLine. The `app` field is filled by launchHome and later read to open an
 * AppStore on the same Application, so launchHome must run first in every test. Each agent is
 * wrapped in `use`, so it is closed when its test ends.
 */
package com.braratia.app

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.braratia.app.data.AgentApiClient
import com.braratia.app.data.AppStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Home, mode details, run, switch, favorites, offline modes and power controls. */
@RunWith(AndroidJUnit4::class)
class HomeFlowTest {
    /**
     * The empty rule sets no content of its own; it finds the Compose hierarchy of whatever
     * activity the test launches, which is why every test calls ActivityScenario.launch itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set only in launchHome; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Application

    /** Pairs through the app's client, skips the tour, launches and waits for the agent's status. */
    private fun launchHome(agent: AgentStandIn): ActivityScenario<MainActivity> {
        // startPaired returns a pair, and only its Application is kept here.
        app = AppHost.startPaired(agent).first
        // Waiting for the machine name means the status request has answered before any test taps.
        // The scenario is returned so that a caller can close it and launch again.
        return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForText("STAND-IN-PC") }
    }

    /** Taps [button] on the card of [mode] in the home list. */
    private fun tap(button: String, mode: String) {
        // Cards lower in the list may not be composed yet, so the list scrolls to the mode first;
        // hasText here matches the whole text, not a substring.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(mode))
        // A button's text plus an ancestor holding the mode name picks the button inside that one
        // card, for example the Run under Work rather than the Run under Game. onNode fails if no
        // node or more than one node matches.
        rule.onNode(hasText(button) and hasAnyAncestor(hasText(mode))).performClick()
    }

    /**
     * Returns false instead of failing when nothing matches, so it can serve in assertFalse and in
     * waitFor conditions; `substring = true` lets it match part of a longer line.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeShowsStatusModesAndDetails() = AgentStandIn().use { agent ->
        launchHome(agent)
        listOf("Online", "Wi-Fi connected", "All Modes", "Ready on STAND-IN-PC", "Work", "Game", "Chill")
            .forEach(rule::waitForText)
        // assertCountEquals(1) requires the summary to appear on a single card only.
        rule.onAllNodes(hasText("1 App  |  1 Site  |  1 Wallpaper")).assertCountEquals(1)
        // Tapping the mode's title opens its details, where every action shows its kind, its label
        // and a line saying what the agent does with it.
        rule.onNodeWithText("Work").performClick()
        listOf(
            "Launch app", "Application", "VS Code", "The Windows agent asks the PC to start this app or executable.",
            "Open URL", "URL", "Task board", "The Windows agent opens this web address in the PC's default browser.",
            "Image path", "Calm desk", "The Windows agent changes the desktop wallpaper to this image path.",
            "OpenRGB profile", "Work white", "The Windows agent asks OpenRGB to apply this lighting profile.",
        ).forEach(rule::waitForText)
        rule.printScreen("Work details")
    }

    @Test fun runShowsStartedOrFailedSteps() = AgentStandIn().use { agent ->
        launchHome(agent)
        tap("Run", "Work")
        rule.waitForText("Work started.")
        // The message on screen alone does not prove that the request reached the agent, so the
        // agent's log must also show the start call answered with 200.
        agent.awaitLine("POST /routine/start -> 200")

        tap("Run", "Broken")
        rule.waitForText("Mode failed")
        // The failure details name the mode and list each failing step as "kind (label): error".
        listOf(
            "Mode: Broken",
            "Unsupported action (The Moon): Unsupported action type: FlyToMoon",
            "Open URL (Nowhere): The action has no value.",
        ).forEach(rule::waitForText)
        // `has` matches substrings, so any line mentioning the Notepad step would fail this check.
        assertFalse("a step that worked is listed", has("Launch app (Notepad)"))
        rule.printScreen("Broken failed")
        rule.onNodeWithText("Dismiss").performClick()
        // Polled, because the details may take more than one frame to leave the screen.
        rule.waitFor("the failure details to close") { !has("Mode: Broken") }
    }

    /**
     * The explicit Unit keeps the test method void for JUnit, whatever type awaitLine, the
     * lambda's last expression, returns.
     */
    @Test fun switchShowsSwitched(): Unit = AgentStandIn().use { agent ->
        launchHome(agent)
        tap("Switch", "Game")
        rule.waitForText("Switched to Game.")
        agent.awaitLine("POST /routine/switch -> 200")
    }

    @Test fun favoriteShowsInSectionAndSurvivesRestart() = AgentStandIn().use { agent ->
        launchHome(agent).use {
            rule.onNodeWithContentDescription("Add Chill to favorites").performClick()
            rule.waitForText("Favorites")
            rule.waitForText("Run Chill")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Favorites")
            rule.waitForText("Run Chill")
            rule.printScreen("Restarted with a favorite")
        }
    }

    @Test fun offlineModeWakesThenRunsOrOnlyWakes() = AgentStandIn().use { agent ->
        launchHome(agent)
        // Reads the connection stored by pairing; `!!` fails the test at once if none was stored.
        val connection = runBlocking { AppStore(app).connection.first()!! }
        // Used twice. It sleeps the PC through the app's own client instead of the UI, waits until
        // the agent reports that it is asleep, then moves the test clock forward so the home
        // screen polls again and shows Offline.
        fun sleepAgent() {
            runBlocking { AgentApiClient(connection).sleepPc() }
            rule.waitFor("the agent to sleep") { !agent.awake() }
            rule.mainClock.advanceTimeBy(3_000) // the home screen's status poll
            rule.waitForText("Offline")
        }
        sleepAgent()
        tap("Run", "Work")
        rule.waitForText("PC is sleeping: Wake and Run")
        rule.printScreen("Offline prompt")
        rule.onNodeWithText("PC is sleeping: Wake and Run").performClick()
        // Waking and then starting the mode waits for the agent to come back, so this wait is
        // allowed 60 s instead of the default.
        rule.waitForText("Work started.", timeoutMillis = 60_000)
        // The wake packet must be logged before the start request that follows it.
        agent.awaitLine("Woken by magic packet")
        agent.awaitLine("POST /routine/start -> 200")

        sleepAgent()
        // The second pass takes the other choice of the same prompt.
        tap("Run", "Work")
        rule.waitForText("Wake only")
        rule.onNodeWithText("Wake only").performClick()
        rule.waitForText("Wake packet sent. Run Work when the PC shows online.")
        rule.waitFor("the agent to wake") { agent.awake() }
    }

    @Test fun powerControlsShutDownCancelSleepAndWake() = AgentStandIn().use { agent ->
        launchHome(agent)
        rule.onNodeWithContentDescription("Power controls").performClick()
        rule.waitForText("Online and ready")
        rule.onNodeWithText("Shut Down").performClick()
        rule.waitForText("Shut down PC?")
        rule.onAllNodesWithText("Shut Down").onLast().performClick() // the dialog's
        rule.waitForText("Shutting down in 5 s.")
        agent.awaitLine("POST /power/shutdown -> 200")
        // The Cancel button is enabled only some time after the shutdown reply, so the test polls
        // for an enabled node before it clicks.
        rule.waitFor("Cancel to be enabled") {
            rule.onAllNodes(hasText("Cancel Scheduled Shutdown") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Cancel Scheduled Shutdown").performClick()
        rule.waitForText("Scheduled shutdown cancelled.")

        rule.waitFor("Sleep to be enabled") {
            rule.onAllNodes(hasText("Sleep") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Sleep").performClick()
        rule.waitForText("Sleeping in 1 s.")
        agent.awaitLine("Going to sleep")
        rule.waitForText("PC Power") // the sheet's title once the status drops
        // Wake PC becomes enabled only after the status drops, so the test polls for it the same
        // way.
        rule.waitFor("Wake PC to be enabled") {
            rule.onAllNodes(hasText("Wake PC") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Wake PC").performClick()
        rule.waitForText("Wake packet sent.")
        agent.awaitLine("Woken by magic packet")
        rule.printScreen("Power sheet")
    }
}
