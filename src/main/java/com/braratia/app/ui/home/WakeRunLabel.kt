/*
 * Builds the button label for a pending offline action, choosing "Wake and Run" or "Wake and
 * Switch" text from the action's operation.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.braratia.app.ModeOperation
import com.braratia.app.PendingOfflineAction

internal class WakeRunLabel(private val pending: PendingOfflineAction) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (pending.operation == ModeOperation.Run) "PC is sleeping: Wake and Run" else "PC is sleeping: Wake and Switch",
        )
    }
}
