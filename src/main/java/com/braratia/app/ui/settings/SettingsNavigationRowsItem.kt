/*
 * Adds one lazy-list item: a GlassCard with zero padding that holds the navigation rows, with
 * onNavigate and colors passed straight through.
 */
package com.braratia.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.braratia.app.ui.BrandPalette
import com.braratia.app.ui.GlassCard

@Composable
internal fun SettingsNavigationRowsItem(onNavigate: (SettingsScreen) -> Unit, colors: BrandPalette): LazyListScope.() -> Unit = {
    item { GlassCard(padding = 0.dp, content = SettingsNavigationRowsContent(onNavigate = onNavigate, colors = colors)) }
}
