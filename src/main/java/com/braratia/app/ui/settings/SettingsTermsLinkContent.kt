/*
 * Supplies the label for the web terms link in the same layout as the privacy link: a 16.dp cyan
 * icon, an 8.dp gap and semibold cyan text, placed in the caller's RowScope.
 */
package com.braratia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.braratia.app.ui.BrandPalette

/**
 * Holds no click handling, so whichever button takes this lambda owns the action. The icon has no
 * contentDescription, which leaves the text as the spoken label.
 */
@Composable
internal fun SettingsTermsLinkContent(colors: BrandPalette): @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.OpenInBrowser, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.cyan)
    Spacer(Modifier.width(8.dp))
    Text("Terms of Use on the web", color = colors.cyan, fontWeight = FontWeight.SemiBold)
}
