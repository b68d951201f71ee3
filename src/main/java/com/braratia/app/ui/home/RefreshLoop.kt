/*
 * Polls the PC: one full refresh first, then endless status-only refreshes spaced two or three
 * seconds apart.
 */
package com.braratia.app.ui.home

import androidx.compose.runtime.State
import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import kotlinx.coroutines.delay

internal suspend fun refreshLoop(
    vm: AppViewModel,
    currentState: State<AppUiState>,
) {
    vm.refresh()
    // The loop never exits and stops only when the calling coroutine is cancelled, which delay
    // observes.
    while (true) {
        // Poll more often while no status is known yet
        val delayMs = if (readAppState(currentState).status == null) 2_000L else 3_000L
        delay(delayMs)
        vm.refreshStatus()
    }
}
