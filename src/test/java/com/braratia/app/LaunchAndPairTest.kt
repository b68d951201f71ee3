/*
 * Walks the first run from an unpaired app. AppHost.start(agent) leaves nothing stored, so
 * MainActivity opens on onboarding. The test then clicks through the welcome, network and prepare
 * steps and fills the Link form, first with a wrong code to see it refused and then with the
 * agent's code. It finishes the tour, waits for the agent's modes and machine name on home, and
 * checks the connection that was saved.
 */
package com.braratia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.braratia.app.data.AppStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start: the app launches to onboarding, walks to the Link step, pairs with the
 * agent stand-in by address and code, tours, and shows the agent's modes.
 */
@RunWith(AndroidJUnit4::class)
class LaunchAndPairTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launchPairTourAndHome() = AgentStandIn().use { agent ->
        val app = AppHost.start(agent)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Welcome to PC Rituals")
            rule.printScreen("Welcome")
            rule.onNodeWithText("Set Up My PC").performClick()
            rule.waitForText("Connect locally")
            rule.printScreen("Connect locally")
            rule.onNodeWithText("Allow Local Network Access").performClick()
            rule.waitForText("Prepare your PC")
            rule.printScreen("Prepare")
            rule.onNodeWithText("My Agent Is Open").performClick()
            rule.waitForText("Link your PC")

            rule.onNodeWithText("PC address").performTextInput(agent.address)
            // Yields a six-digit code that always differs from the agent's: "000000", or "111111"
            // when the agent's code is "000000".
            rule.onNodeWithText("Pairing code").performTextInput("000000".takeIf { it != agent.code } ?: "111111")
            rule.printScreen("Link")
            rule.onNodeWithText("Link PC").performClick()
            rule.waitForText("The pairing code is not valid.")
            rule.printScreen("Link, code refused")

            // Each field is now found by the text typed into it. The address is rewritten
            // unchanged, and the next line recomputes the wrong code to find its field and replace
            // it with the agent's.
            rule.onNodeWithText(agent.address).performTextReplacement(agent.address)
            rule.onNodeWithText("000000".takeIf { it != agent.code } ?: "111111").performTextReplacement(agent.code)
            rule.onNodeWithText("Link PC").performClick()
            rule.waitForText("Control power")
            rule.printScreen("Tour")
            rule.onNodeWithText("Next").performClick()
            rule.waitForText("Keep favorites close")
            rule.onNodeWithText("Next").performClick()
            rule.waitForText("Get Started")
            rule.onNodeWithText("Get Started").performClick()

            rule.waitForText("Work")
            rule.waitForText("STAND-IN-PC")
            rule.printScreen("Home")
            // `!!` turns a missing stored connection into a test failure.
            val stored = runBlocking { AppStore(app).connection.first() }!!
            // The base URL stored is the typed address with an http scheme added in front.
            assertEquals("http://${agent.address}", stored.baseUrl)
            assertEquals("02:00:00:00:00:01", stored.macAddress)
        }
    }
}
