/*
 * Supplies the label for the web privacy link: a 16.dp icon, an 8.dp gap and semibold text, all
 * tinted with the palette's cyan and laid out in the caller's RowScope.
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
 * The icon has a null contentDescription, so accessibility services read only the text beside it.
 * SettingsPrivacyLinkItem's TextButton consumes this lambda.
 */
@Composable
internal fun SettingsPrivacyLinkContent(colors: BrandPalette): @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.OpenInBrowser, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.cyan)
    Spacer(Modifier.width(8.dp))
    Text("Privacy Policy on the web", color = colors.cyan, fontWeight = FontWeight.SemiBold)
}
