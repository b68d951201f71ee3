/*
 * Checks the settings sheet opened from a paired home screen. The test confirms that the sheet
 * shows the PC's name, address and MAC. It opens each of the four pages and comes back, watches a
 * web link become a VIEW intent, and sees the toast when no email app is installed. Reset pairing
 * must clear the stored connection and send the app back to Welcome, and a fresh launch must stay
 * there. Robolectric's shadow Application records started activities and checks whether any
 * activity resolves.
 */
package com.braratia.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.braratia.app.data.AppStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The settings sheet from home shows the connected PC, opens its four pages and comes
 * back, hands web links to other apps, says so when no app takes Email Support, and Reset
 * pairing returns to onboarding for good.
 */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Home and the sheet can both hold a scrollable list, so the sheet's list is the one
     * containing "Connected PC".
     */
    private fun mainList() = rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Connected PC")))

    @Test fun settingsShowsPcOpensPagesAndResetPairingReturnsToOnboarding() = AgentStandIn().use { agent ->
        val (app) = AppHost.startPaired(agent)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("STAND-IN-PC")
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.waitForText("Connected PC")
            rule.printScreen("Settings")
            // Counted from the rule's screen text, where each matching text counts once.
            val screen = rule.screenText()
            assertTrue(screen.joinToString(), screen.count { it == "STAND-IN-PC" } == 2) // status card + sheet
            // The base URL must appear with its http scheme, as stored by pairing.
            assertTrue(screen.joinToString(), "http://${agent.address}" in screen && "02:00:00:00:00:01" in screen)

            // For each row, a line from its page must appear, the row's text must still exist as
            // the page title, and Back must return to the sheet before the next row.
            for ((row, page) in listOf(
                "Help & Setup" to "1. Pair with your PC",
                "Privacy Policy" to "Effective July 8, 2026",
                "Terms of Use" to "ACCEPTANCE",
                "Support" to "Email Support",
            )) {
                rule.onNodeWithText(row).performClick()
                rule.waitForText(page)
                rule.onNodeWithText(row).assertExists() // the page's title
                if (row == "Support") { // a phone with no email app
                    // With checkActivities on, starting an activity that nothing resolves throws,
                    // which is the case the app reports with a toast; it is turned off again so
                    // the web link below is only recorded.
                    shadowOf(app).checkActivities(true)
                    rule.onNodeWithText("Email Support").performClick()
                    assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast())
                    shadowOf(app).checkActivities(false)
                }
                rule.onNodeWithContentDescription("Back").performClick()
                rule.waitForText("Connected PC")
            }

            mainList().performScrollToNode(hasText("Terms of Use on the web"))
            rule.onNodeWithText("Terms of Use on the web").performClick()
            // nextStartedActivity takes the most recent recorded intent off the shadow's list.
            val link = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals("https://vendor.example/terms", link.dataString)

            mainList().performScrollToNode(hasText("Reset pairing"))
            rule.onNodeWithText("Reset pairing").performClick()
            rule.waitForText("Welcome to PC Rituals")
            // Reset must have cleared the stored connection, not only changed the screen.
            assertNull(runBlocking { AppStore(app).connection.first() })
        }
        // A new launch must open on Welcome again, so the reset lasts.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Welcome to PC Rituals")
        }
    }
}
