package com.braratia.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import com.braratia.app.AppUiState
import com.braratia.app.ui.BrandPalette
import com.braratia.app.ui.GlassCard

/**
 * Returns a builder for a LazyColumn's content that adds one item: a GlassCard whose body comes
 * from SettingsAccountContent.
 */
@Composable
internal fun SettingsAccountItem(colors: BrandPalette, state: AppUiState): LazyListScope.() -> Unit = {
    item { GlassCard(content = SettingsAccountContent(colors = colors, state = state)) }
}
