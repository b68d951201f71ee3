/*
 * Covers the parts of onboarding that the happy path skips. Most tests start the app with or
 * without a stored pairing, launch MainActivity and drive its screens through the Compose rule.
 * Some set platform state through Robolectric shadows: network capabilities, a raised SDK level
 * for one click, a permission answer and a granted permission. qrPayloadRules needs no UI and
 * calls PairingQrValidator directly on built JSON strings.
 */
package com.braratia.app

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.braratia.app.data.AppStore
import com.braratia.app.data.PairingQrValidator
import com.braratia.app.model.Routine
import com.braratia.app.model.RoutineAction
import com.braratia.app.model.ValidatedPairingQrPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * Onboarding beyond LaunchAndPairTest's happy path: restoring a stored pairing, the tour's
 * stored completion, the network step's Wi-Fi rule and its way on after a denial, the Link form's
 * own checks, the scanner's failure without Play services, and the QR payload rules.
 */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Used by the tests that need the Link form; each tap waits for the next step's title before
     * the next tap.
     */
    private fun walkToLink() {
        rule.waitForText("Welcome to PC Rituals")
        rule.onNodeWithText("Set Up My PC").performClick()
        rule.waitForText("Connect locally")
        rule.onNodeWithText("Allow Local Network Access").performClick()
        rule.waitForText("Prepare your PC")
        rule.onNodeWithText("My Agent Is Open").performClick()
        rule.waitForText("Link your PC")
    }

    /**
     * True when any text on screen contains `text`; unlike waitForText, it never waits.
     */
    private fun shown(text: String) = rule.screenText().any { text in it }

    @Test fun restoresStoredPcWithCachedModesThenRefreshes() = AgentStandIn().use { agent ->
        val (app, connection) = AppHost.startPaired(agent)
        // The agent has no mode by this name, so its disappearing later proves that the refresh
        // replaced the cache.
        val cached = listOf(Routine("Cached Only", listOf(RoutineAction("LaunchApp", "notes.exe"))))
        runBlocking { AppStore(app).cacheRoutines(cached, connection) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Cached Only")
            rule.printScreen("Restored")
            // Checked as soon as the cached mode shows, before the agent has answered, when the
            // status still reads offline.
            assertTrue("the PC status was not there before the refresh", shown("PC offline"))
            // All three conditions must hold at once, so the check passes only after the agent's
            // status and modes have replaced the cached list.
            rule.waitFor("the agent's modes") { shown("STAND-IN-PC") && shown("Work") && !shown("Cached Only") }
            rule.printScreen("Refreshed")
        }
    }

    @Test fun storedPairingWithoutTourLaunchesTourAndFinishingIsStored() = AgentStandIn().use { agent ->
        val (app) = AppHost.startPaired(agent, tourDone = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Control power")
            rule.onNodeWithText("Next").performClick()
            rule.waitForText("Keep favorites close")
            rule.onNodeWithText("Next").performClick()
            rule.waitForText("Get Started")
            rule.onNodeWithText("Get Started").performClick()
            rule.waitForText("Home modes")
        }
        // A second launch must go straight to home, which proves that finishing the tour was
        // stored.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Home modes")
            assertFalse("the tour came back after a restart", shown("Control power"))
        }
    }

    @Test fun networkStepWithoutWifiBlocksAllowAndBackStepsBack() {
        val app = AppHost.start()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities have a cellular transport with internet and no Wi-Fi transport; setting
        // them on the active network is what the network step reads.
        val mobile = ShadowNetworkCapabilities.newInstance()
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, mobile)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Welcome to PC Rituals")
            rule.onNodeWithText("Set Up My PC").performClick()
            rule.waitForText("Wi-Fi not connected")
            rule.printScreen("Connect locally, no Wi-Fi")
            rule.onNodeWithText("Allow Local Network Access").assertIsNotEnabled()
            rule.onNodeWithContentDescription("Back").performClick()
            // Both parts must hold, so that Welcome is back and the network step has gone.
            rule.waitFor("Welcome after Back") { shown("Set Up My PC") && !shown("Connect locally") }
        }
    }

    @Test fun accessGrantedInSettingsAfterADenialMovesOnFromTheNetworkStep() {
        // No agent is needed, since this test never leaves the network and prepare steps.
        val app = AppHost.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Welcome to PC Rituals")
            rule.onNodeWithText("Set Up My PC").performClick()
            rule.waitForText("Connect locally")
            // The request is made on SDK 36 and above only; this phone runs 35 but for the click.
            val sdk = Build.VERSION.SDK_INT
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
            // The finally block puts the real SDK level back even if the click throws, so nothing
            // after it runs at the raised level.
            try {
                rule.onNodeWithText("Allow Local Network Access").performClick()
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            }
            // Answers the activity's last permission request with its own request code and
            // permissions, as if the user had denied it.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
                )
            }
            rule.waitForText("Open Android Settings")
            rule.onNodeWithText("Open Android Settings").performClick()
            // The permission is granted while the app is away in settings.
            shadowOf(app).grantPermissions("android.permission.ACCESS_LOCAL_NETWORK")
            // Stepping down to STARTED and back to RESUMED runs the activity's pause and resume,
            // as on a return from settings, and the step should then see the grant and move on.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForText("Prepare your PC")
        }
    }

    @Test fun linkFormRefusesBadAddressAndCodeWithoutCallingTheAgent() = AgentStandIn().use { agent ->
        AppHost.start(agent)
        ActivityScenario.launch(MainActivity::class.java).use {
            walkToLink()
            // A non-http scheme must be refused by the form's address check.
            rule.onNodeWithText("PC address").performTextInput("ftp://x")
            rule.onNodeWithText("Pairing code").performTextInput(agent.code)
            rule.onNodeWithText("Link PC").performClick()
            rule.waitForText("Enter the PC address from the Windows agent.")

            rule.onNodeWithText("ftp://x").performTextReplacement(agent.address)
            // Six characters with a letter in them, so the length alone does not satisfy the code
            // check.
            rule.onNodeWithText(agent.code).performTextReplacement("12a456")
            rule.onNodeWithText("Link PC").performClick()
            rule.waitForText("Enter the six-digit pairing code.")
            rule.printScreen("Link, code refused by the form")
            // Both refusals must come from the form itself, so the agent's log holds no pairing
            // request.
            assertTrue("the form called the agent", agent.lines.none { "/pairing" in it })
        }
    }

    /**
     * Robolectric provides no Play services, so the scanner cannot open.
     */
    @Test fun scanWithoutPlayServicesShowsScannerFailure() {
        AppHost.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            walkToLink()
            rule.onNodeWithText("Scan QR Code").performClick()
            rule.waitForText("PC Rituals could not open the camera scanner.")
        }
    }

    @Test fun qrPayloadRules() {
        // Builds valid JSON by default, so each refusal below changes a single field; the name is
        // padded with spaces on purpose.
        fun payload(
            version: Int = 1, baseUrl: String = "http://192.168.1.20:5057/",
            code: String = "123456", name: String = "  Desk PC ",
        ) = """{"version":$version,"baseUrl":"$baseUrl","pairingCode":"$code","machineName":"$name"}"""
        // The message of the refusal, or null when the payload passes.
        fun refusal(raw: String) = PairingQrValidator.decodeAndValidate(raw).exceptionOrNull()?.message

        val address = "The QR code does not contain a valid local PC address on port 5057."
        assertEquals("This is not a valid PC Rituals pairing code.", refusal("not json"))
        assertEquals("This pairing code was created by an unsupported version of PC Rituals.", refusal(payload(version = 2)))
        // This line and the next four each break one address rule, an https scheme, a port other
        // than 5057, a public address, a path or a query, and all get the same message.
        assertEquals(address, refusal(payload(baseUrl = "https://192.168.1.20:5057")))
        assertEquals(address, refusal(payload(baseUrl = "http://192.168.1.20:8080")))
        assertEquals(address, refusal(payload(baseUrl = "http://8.8.8.8:5057")))
        assertEquals(address, refusal(payload(baseUrl = "http://10.0.0.5:5057/pair")))
        assertEquals(address, refusal(payload(baseUrl = "http://172.16.0.5:5057?x=1")))
        assertEquals("The QR code does not contain a valid six-digit pairing code.", refusal(payload(code = "12345a")))
        assertEquals("The QR code does not include a PC name.", refusal(payload(name = "   ")))
        // A valid payload has its trailing slash removed from the base URL and its machine name
        // trimmed to "Desk PC".
        assertEquals(
            ValidatedPairingQrPayload("http://192.168.1.20:5057", "123456", "Desk PC"),
            PairingQrValidator.decodeAndValidate(payload()).getOrThrow(),
        )
    }
}
