/*
 * Renders the home header as a lazy list item whose two buttons set shared flags that open power
 * controls or settings.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.HeaderItem(
    showPowerControls: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
) {
    HomeHeader(
        onOpenPowerControls = { setShowPowerControls(showPowerControls, true) },
        onOpenSettings = { setShowSettings(showSettings, true) },
    )
}
