package com.braratia.app.ui

import androidx.compose.runtime.Composable

object BrandTheme {
    val colors: BrandPalette
        /**
         * Composable getter, so it is readable only from composable code.
         */
        @Composable get() = LocalBrandPalette.current
}
