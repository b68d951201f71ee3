/*
 * Holds the named colors that make up one palette, as an immutable data class compared by value.
 */
package com.braratia.app.ui

import androidx.compose.ui.graphics.Color

data class BrandPalette(
    val background: Color,
    val foreground: Color,
    val muted: Color,
    val cyan: Color,
    val violet: Color,
    val panel: Color,
    val border: Color,
    val subtleFill: Color,
    val pressedFill: Color,
    val primaryButtonText: Color,
    val disabledText: Color,
)
