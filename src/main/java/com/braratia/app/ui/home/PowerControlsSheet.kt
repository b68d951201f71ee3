/*
 * Renders a modal bottom sheet of power controls for a PC, driven by an AppUiState and forwarding
 * presses to AppViewModel. Whether the PC is reachable comes from the presence of a status, and a
 * non-null powerAction marks an action in progress that locks every button. Wake, Sleep and Cancel
 * call the view model directly. Shutdown first sets a local flag that shows a confirmation dialog,
 * and only its confirm button calls vm.shutdownPc.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.ui.BrandTheme
import com.braratia.app.ui.GradientButton
import com.braratia.app.ui.SecondaryGlassButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerControlsSheet(
    state: AppUiState,
    vm: AppViewModel,
    onDismiss: () -> Unit,
) {
    val status = state.status
    // A null status is read as Offline, which disables Sleep and Shut Down and changes the
    // header's status line.
    val reachable = status != null
    // While busy, every button is disabled. For example, a powerAction of "Sleeping" locks Wake,
    // Sleep, Shut Down and Cancel until the state clears it.
    val busy = state.powerAction != null
    // Plain remember keeps the dialog flag across recompositions but not across recreation of the
    // composable, so an open dialog is lost then.
    var confirmShutdown by remember { mutableStateOf(false) }
    val c = BrandTheme.colors

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = c.background,
        contentColor = c.foreground,
        dragHandle = {
            BottomSheetDefaults.DragHandle(color = c.muted.copy(alpha = 0.55f))
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 500.dp)
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(46.dp)
                        .background(c.subtleFill, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.DesktopWindows, null, tint = c.cyan) }
                Spacer(Modifier.width(12.dp))
                Column {
                    // Falls back to a fixed title when no status has been received.
                    Text(
                        text = state.status?.machineName ?: "PC Power",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (reachable) "Online and ready" else "Offline",
                        color = if (reachable) c.cyan else Color(0xFFF59E0B),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Wake does not check reachable, so it stays usable while Offline. It needs a known
            // MAC address and no wake or other power action in progress.
            GradientButton(
                text = if (state.isWaking) "Waking PC" else "Wake PC",
                onClick = vm::wakePc,
                enabled = !state.isWaking && !busy && state.connection?.macAddress != null,
                leadingIcon = if (state.isWaking) Icons.Default.HourglassTop else Icons.Default.WbSunny,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SecondaryGlassButton(
                    text = "Sleep",
                    onClick = vm::sleepPc,
                    modifier = Modifier.weight(1f),
                    enabled = reachable && !busy,
                    leadingIcon = Icons.Default.Bedtime,
                )
                // This button only raises the confirmation flag. The actual shutdown call happens
                // in the dialog below.
                SecondaryGlassButton(
                    text = "Shut Down",
                    onClick = { confirmShutdown = true },
                    modifier = Modifier.weight(1f),
                    enabled = reachable && !busy,
                    destructive = true,
                    leadingIcon = Icons.Default.PowerSettingsNew,
                )
            }

            // While busy, the label is replaced by the powerAction text and the icon by an
            // hourglass, so this button also shows progress. It is enabled whenever nothing is
            // busy, even when the PC is offline.
            SecondaryGlassButton(
                text = state.powerAction ?: "Cancel Scheduled Shutdown",
                onClick = vm::cancelShutdown,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                leadingIcon = if (busy) Icons.Default.HourglassTop else Icons.Default.Cancel,
            )

            // Shows the view model's latest message under the controls when one is set.
            state.message?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = c.muted)
            }
        }
    }

    // The dialog is composed beside the sheet rather than inside its content. The flag alone
    // controls its visibility.
    if (confirmShutdown) {
        // All three exits reset the flag: tapping outside, Cancel, and confirm. Confirm clears it
        // before calling shutdownPc so the dialog closes even though the sheet stays open.
        AlertDialog(
            onDismissRequest = { confirmShutdown = false },
            title = { Text("Shut down PC?") },
            text = { Text("Running work could be interrupted. Continue?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmShutdown = false
                    vm.shutdownPc()
                }) { Text("Shut Down") }
            },
            dismissButton = {
                TextButton(onClick = { confirmShutdown = false }) { Text("Cancel") }
            },
        )
    }
}
