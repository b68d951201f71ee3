/*
 * Shows a card with one destructive "Reset pairing" button that calls disconnect on the view model
 * and then the caller's dismiss callback; it is invoked from a lazy list item.
 */
package com.braratia.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braratia.app.AppViewModel
import com.braratia.app.ui.GlassCard
import com.braratia.app.ui.SecondaryGlassButton

class SettingsResetItem(
    private val vm: AppViewModel,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GlassCard(padding = 12.dp) {
            // Keyed on vm and onDismiss, so the click lambda stays the same object across
            // recompositions until either of them changes.
            val onReset = remember(vm, onDismiss) {
                {
                    // Disconnect runs before the dismiss callback.
                    vm.disconnect()
                    onDismiss()
                }
            }

            SecondaryGlassButton(
                text = "Reset pairing",
                onClick = onReset,
                modifier = Modifier.fillMaxWidth(),
                destructive = true,
                leadingIcon = Icons.Default.Delete
            )
        }
    }
}
