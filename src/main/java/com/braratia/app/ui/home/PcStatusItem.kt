/*
 * Renders the PC status card as a lazy list item, taking the Wi-Fi flag from network readiness and
 * wiring refresh to the view model.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.ui.onboarding.NetworkReadiness

@Composable
internal fun LazyItemScope.PcStatusItem(
    state: AppUiState,
    model: AppViewModel,
    networkState: State<NetworkReadiness>,
) {
    PcStatusCard(
        state = state,
        wifiConnected = readNetwork(networkState).wifi,
        onRefresh = model::refresh,
    )
}
