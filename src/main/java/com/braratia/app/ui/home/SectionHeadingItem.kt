/*
 * Renders the "All Modes" heading, whose subtitle names the machine when status is known and
 * otherwise notes cached data.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.braratia.app.AppUiState

@Composable
internal fun LazyItemScope.SectionHeadingItem(state: AppUiState) {
    SectionHeading(
        "All Modes",
        if (state.status == null) "Available from cache" else "Ready on ${state.status.machineName}",
    )
}
