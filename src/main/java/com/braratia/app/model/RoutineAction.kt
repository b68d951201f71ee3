/*
 * Serializable routine step made of a type string and a value, with a derived title and display
 * text for showing the step.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutineAction(
    val type: String,
    val value: String,
    val displayValue: String? = null,
) {
    val title: String get() {
        // Unknown type strings map to a generic label instead of failing.
        return when (type) {
            "LaunchApp" -> "Launch app"
            "ChangeWallpaper" -> "Wallpaper"
            "OpenSpotify" -> "Spotify"
            "OpenRgb" -> "OpenRGB"
            "SignalRgb" -> "SignalRGB"
            "WallpaperEngine" -> "Wallpaper Engine"
            "LaunchGame" -> "Launch game"
            "OpenUrl" -> "Open URL"
            else -> "Unsupported action"
        }
    }

    val displayText: String get() {
        // A whitespace-only displayValue falls through, so a displayValue of " " with a value of
        // "x" shows "x".
        return displayValue?.trim()?.takeIf { it.isNotEmpty() }
            ?: value.trim().takeIf { it.isNotEmpty() }
            ?: "No value provided"
    }
}
