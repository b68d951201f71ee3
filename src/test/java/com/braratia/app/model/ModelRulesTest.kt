package com.braratia.app.model

import com.braratia.app.ui.onboarding.NetworkReadiness
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelRulesTest {
    @Test fun failureSummaryPrefersTheFirstFailedActionThenTheCloseWarning() {
        val failed = listOf(ActionResult(RoutineAction("OpenUrl", "x"), false, "Blocked"), ActionResult(RoutineAction("LaunchApp", "y"), false))
        assertEquals("Open URL failed: Blocked", ModeFailureDetails("Mode failed", "Work", failed, "Close warning").summary)
        assertEquals("Launch app failed: Unknown error", ModeFailureDetails("Mode failed", "Work", failed.drop(1)).summary)
        assertEquals("Close warning", ModeFailureDetails("Switch failed", "Work", emptyList(), "Close warning").summary)
        assertEquals("Work did not complete successfully.", ModeFailureDetails("Mode failed", "Work", emptyList()).summary)
    }

    @Test fun actionDisplayTextFallsBack() {
        assertEquals("VS Code", RoutineAction("LaunchApp", "code.exe", " VS Code ").displayText)
        assertEquals("code.exe", RoutineAction("LaunchApp", " code.exe ", " ").displayText)
        assertEquals("No value provided", RoutineAction("Teleport", " ").displayText)
        assertEquals("Unsupported action", RoutineAction("Teleport", "x").title)
    }

    @Test fun networkReadinessIsJudgedInOrder() {
        assertEquals("Checking network", NetworkReadiness(checked = false, connected = true, wifi = true).title)
        assertEquals("No network connection", NetworkReadiness(checked = true, connected = false, wifi = true).title)
        assertEquals("Wi-Fi not connected", NetworkReadiness(checked = true, connected = true, wifi = false).title)
        assertEquals(
            "Make sure your Windows PC is connected to this same local network.",
            NetworkReadiness(checked = true, connected = true, wifi = true).detail
        )
    }
}
