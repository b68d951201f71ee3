/*
 * Builds the body of the connected PC card in settings from AppUiState: a heading, then label and
 * value rows.
 */
package com.braratia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.braratia.app.AppUiState
import com.braratia.app.ui.BrandPalette

/**
 * Card body for the paired PC: its name (or "Offline" without a status), its address, and its MAC
 * address only when one is known.
 */
@Composable
internal fun SettingsAccountContent(colors: BrandPalette, state: AppUiState): @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Connected PC", color = colors.foreground, style = MaterialTheme.typography.titleMedium)
        ConnectionRow("PC", state.status?.machineName ?: "Offline")
        // Address and MAC rows appear only with a connection. Without one, only the heading and
        // the PC row show, and the PC row reads Offline when there is no status.
        state.connection?.let { connection ->
            ConnectionRow("Address", connection.baseUrl)
            connection.macAddress?.let { mac -> ConnectionRow("MAC", mac) }
        }
    }
}
