/*
 * Composables read the palette through BrandTheme.colors, which resolves the nearest provided
 * value of LocalBrandPalette.
 */
package com.braratia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's one palette: dark, with cyan and violet accents.
 */
val DarkBrandPalette = BrandPalette(
    background = Color(0xFF05070D),
    foreground = Color(0xFFF8FAFC),
    muted = Color(0xFF94A3B8),
    cyan = Color(0xFF22D3EE),
    violet = Color(0xFFA78BFA),
    panel = Color(0xFF111827),
    border = Color(0x29FFFFFF),
    subtleFill = Color(0xFF1E293B),
    pressedFill = Color(0xFF172033),
    primaryButtonText = Color(0xFF05070D),
    disabledText = Color(0xFF64748B),
)

/**
 * Falls back to the dark palette when nothing provides one.
 */
val LocalBrandPalette = staticCompositionLocalOf { DarkBrandPalette }

/**
 * Fixed to the dark palette, so it ignores any provided palette.
 */
val cyan: Color = DarkBrandPalette.cyan

object BrandTheme {
    val colors: BrandPalette
        /**
         * Readable only during composition.
         */
        @Composable get() = LocalBrandPalette.current
}
