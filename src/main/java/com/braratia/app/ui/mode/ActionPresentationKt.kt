/*
 * Turns routine actions into display text and icons for the mode screens. actionBadges groups a
 * routine's actions by type string into one badge per known category, plus one badge for
 * unrecognized types, and compactActionSummary joins the first three badge labels into one line.
 * presentation builds the detail view for a single action from parallel when blocks keyed on the
 * same type strings, and takes the launcher name and icon from gameProvider for games. A type
 * added to one table needs matching entries in the others, or it falls to the unsupported
 * branches.
 */
@file:JvmName("ActionPresentationKt")

package com.braratia.app.ui.mode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Hive
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.ui.graphics.vector.ImageVector
import com.braratia.app.model.Routine
import com.braratia.app.model.RoutineAction

/**
 * Badges come in table order, not action order, so a routine with two apps, a Spotify action and a
 * site reads "2 Apps  |  Spotify  |  1 Site"; any fourth badge is dropped.
 */
fun Routine.compactActionSummary(): String {
    val badges = actionBadges()
    val leadingActions = badges.take(3).joinToString("  |  ") { it.label }
    return leadingActions.ifBlank { if (actions.isEmpty()) "No actions" else "${actions.size} actions" }
}

fun Routine.actionBadges(): List<ActionBadgeUi> {
    if (actions.isEmpty()) {
        return listOf(ActionBadgeUi("No actions", Icons.Default.Remove))
    }
    // Counting once per type lets the table below look up each type instead of rescanning the
    // actions.
    val counts = actions.groupingBy { it.type }.eachCount()
    // Each entry maps one or more type strings to a shared label and icon; both wallpaper types
    // fold into a single badge, so one WallpaperEngine and two ChangeWallpaper actions give "3
    // Wallpapers".
    val known = listOf(
        listOf("LaunchApp") to ("App" to Icons.Default.Apps),
        listOf("LaunchGame") to ("Game" to Icons.Default.SportsEsports),
        listOf("OpenUrl") to ("Site" to Icons.Default.Language),
        listOf("OpenSpotify") to ("Spotify" to Icons.Default.MusicNote),
        listOf("WallpaperEngine", "ChangeWallpaper") to ("Wallpaper" to Icons.Default.Wallpaper),
        listOf("SignalRgb") to ("SignalRGB" to Icons.Default.Lightbulb),
        listOf("OpenRgb") to ("OpenRGB" to Icons.Default.Palette)
    )
    val badges = known.mapNotNull { (types, label) ->
        val count = types.sumOf { counts[it] ?: 0 }
        // Categories with no matching actions produce no badge.
        if (count == 0) return@mapNotNull null
        val name = label.first
        // Brand names are shown without a count or plural suffix
        val badgeLabel = if (name in setOf("Spotify", "SignalRGB", "OpenRGB")) {
            name
        } else {
            "$count $name${if (count == 1) "" else "s"}"
        }
        ActionBadgeUi(badgeLabel, label.second)
    }.toMutableList()
    // Any type outside the table counts as unsupported, and all such actions share one badge: one
    // gives "Unsupported", three give "3 unsupported".
    val knownTypes = known.flatMap { it.first }.toSet()
    val unknown = actions.count { it.type !in knownTypes }
    if (unknown > 0) {
        badges += ActionBadgeUi(if (unknown == 1) "Unsupported" else "$unknown unsupported", Icons.AutoMirrored.Filled.HelpOutline)
    }
    return badges.ifEmpty { listOf(ActionBadgeUi("${actions.size} actions", Icons.Default.Layers)) }
}

/**
 * gameProvider is computed for every action but only read in the LaunchGame branches.
 */
fun RoutineAction.presentation(): ActionPresentation {
    val game = gameProvider()
    val title = when (type) {
        "OpenUrl" -> "Open URL"
        "OpenSpotify" -> "Spotify"
        "ChangeWallpaper" -> "Wallpaper"
        "WallpaperEngine" -> "Wallpaper Engine"
        "LaunchApp" -> "Launch app"
        "LaunchGame" -> game.first
        "OpenRgb" -> "OpenRGB"
        "SignalRgb" -> "SignalRGB"
        else -> "Unsupported action"
    }
    val icon = when (type) {
        "OpenUrl" -> Icons.Default.Language
        "OpenSpotify" -> Icons.Default.MusicNote
        "ChangeWallpaper" -> Icons.Default.Image
        "WallpaperEngine" -> Icons.Default.Wallpaper
        "LaunchApp" -> Icons.Default.Apps
        "LaunchGame" -> game.second
        "OpenRgb" -> Icons.Default.Palette
        "SignalRgb" -> Icons.Default.Lightbulb
        else -> Icons.AutoMirrored.Filled.HelpOutline
    }
    val valueTitle = when (type) {
        "OpenUrl" -> "URL"
        "OpenSpotify" -> "Spotify target"
        "ChangeWallpaper" -> "Image path"
        "WallpaperEngine" -> "Wallpaper target"
        "LaunchApp" -> "Application"
        "LaunchGame" -> "Game"
        "OpenRgb" -> "OpenRGB profile"
        "SignalRgb" -> "SignalRGB effect"
        else -> "Action value"
    }
    val explanation = when (type) {
        "OpenUrl" -> "The Windows agent opens this web address in the PC's default browser."
        "OpenSpotify" -> "The Windows agent sends this Spotify target to the PC, usually opening a playlist, album, track, or search."
        "ChangeWallpaper" -> "The Windows agent changes the desktop wallpaper to this image path."
        "WallpaperEngine" -> "The Windows agent applies this Wallpaper Engine target or preset."
        "LaunchApp" -> "The Windows agent asks the PC to start this app or executable."
        "LaunchGame" -> "The Windows agent launches this game through ${game.first}."
        "OpenRgb" -> "The Windows agent asks OpenRGB to apply this lighting profile."
        "SignalRgb" -> "The Windows agent asks SignalRGB to apply this lighting effect or profile."
        else -> "This Android phone does not recognize $type, but the Windows app can still execute it when this mode runs."
    }
    // Games show the trimmed displayValue, falling back to "Unknown game" when it is null or
    // blank; every other type shows displayText unchanged.
    val value = if (type == "LaunchGame") displayValue?.trim().orEmpty().ifEmpty { "Unknown game" } else displayText
    return ActionPresentation(title, icon, value, valueTitle, explanation)
}

private fun RoutineAction.gameProvider(): Pair<String, ImageVector> {
    // Only the text before the first colon picks the launcher, case-insensitively: "Steam:570"
    // gives Steam, while a value with no colon is compared whole, so "notepad" falls to the
    // generic Game launcher.
    return when (value.substringBefore(':').lowercase()) {
        "steam" -> "Steam" to Icons.Default.SportsEsports
        "epic" -> "Epic Games" to Icons.Default.SportsEsports
        "xbox" -> "Xbox" to Icons.Default.SportsEsports
        "riot" -> "Riot" to Icons.Default.Shield
        "battle_net" -> "Battle.net" to Icons.Default.Hive
        else -> "Game launcher" to Icons.Default.SportsEsports
    }
}
