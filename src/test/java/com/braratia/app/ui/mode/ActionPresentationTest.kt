package com.braratia.app.ui.mode

import com.braratia.app.model.Routine
import com.braratia.app.model.RoutineAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric: in a plain JVM, OkHttp and Compose would find the android-all stubs and fail. */
@RunWith(AndroidJUnit4::class)
class ActionPresentationTest {
    private fun routine(vararg types: String) = Routine("Mode", types.map { RoutineAction(it, "v") })

    @Test fun actionBadgesCountKnownTypesAndUnsupported() {
        val badges = routine("LaunchApp", "LaunchApp", "OpenUrl", "OpenSpotify", "WallpaperEngine", "ChangeWallpaper", "Teleport", "Fly")
            .actionBadges().map { it.label }
        assertEquals(listOf("2 Apps", "1 Site", "Spotify", "2 Wallpapers", "2 unsupported"), badges)
        assertEquals(listOf("Unsupported"), routine("Teleport").actionBadges().map { it.label })
        assertEquals(listOf("No actions"), routine().actionBadges().map { it.label })
    }

    @Test fun compactActionSummaryJoinsTheFirstThreeBadges() {
        assertEquals("2 Apps  |  1 Site  |  Spotify", routine("LaunchApp", "LaunchApp", "OpenUrl", "OpenSpotify", "SignalRgb").compactActionSummary())
        assertEquals("No actions", routine().compactActionSummary())
    }

    @Test fun presentationOfGames() {
        val steam = RoutineAction("LaunchGame", "Steam:570", "Dota 2").presentation()
        assertEquals("Steam", steam.title)
        assertEquals("Dota 2", steam.value)
        assertEquals("The Windows agent launches this game through Steam.", steam.explanation)
        val unknown = RoutineAction("LaunchGame", "gog:1", " ").presentation()
        assertEquals("Game launcher", unknown.title)
        assertEquals("Unknown game", unknown.value)
        val other = RoutineAction("Teleport", " home ").presentation()
        assertEquals("Unsupported action", other.title)
        assertEquals("home", other.value)
    }
}
