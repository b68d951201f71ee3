/*
 * Builds the navigation block of the settings list as a lambda run in a ColumnScope. It stacks
 * four rows, for help, privacy, terms and support, with a divider between each pair. Each row's
 * click passes a fixed SettingsScreen value to onNavigate, so the caller decides what navigation
 * does. The palette only tints the dividers.
 */
package com.braratia.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.braratia.app.ui.BrandPalette

/**
 * Returns the content instead of drawing it, so SettingsNavigationRowsItem can hand it to a
 * GlassCard as that card's body.
 */
@Composable
internal fun SettingsNavigationRowsContent(onNavigate: (SettingsScreen) -> Unit, colors: BrandPalette): @Composable ColumnScope.() -> Unit = {
    Column {
        SettingsNavigationRow(
            icon = Icons.AutoMirrored.Filled.Help,
            title = "Help & Setup",
            subtitle = "Requirements, controls, and connection help",
            onClick = { onNavigate(SettingsScreen.Help) },
        )
        // The 70.dp start inset stops the divider short of the row's leading edge. Every divider
        // repeats this value, so changing only one leaves them uneven.
        HorizontalDivider(Modifier.padding(start = 70.dp), color = colors.border)
        SettingsNavigationRow(
            icon = Icons.Filled.PrivacyTip,
            title = "Privacy Policy",
            subtitle = "How the mobile app handles pairing and local data",
            onClick = { onNavigate(SettingsScreen.Privacy) },
        )
        HorizontalDivider(Modifier.padding(start = 70.dp), color = colors.border)
        SettingsNavigationRow(
            icon = Icons.Filled.Description,
            title = "Terms of Use",
            subtitle = "Rules for using PC Rituals with your PC",
            onClick = { onNavigate(SettingsScreen.Terms) },
        )
        HorizontalDivider(Modifier.padding(start = 70.dp), color = colors.border)
        SettingsNavigationRow(
            icon = Icons.Filled.Email,
            title = "Support",
            subtitle = "Contact help for pairing and app issues",
            onClick = { onNavigate(SettingsScreen.Support) },
        )
    }
}
