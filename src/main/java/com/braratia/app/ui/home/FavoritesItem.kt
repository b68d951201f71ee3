/*
 * Renders the favorites section as a lazy list item, passing state and view model through, and
 * records a tapped routine in shared selection state.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.model.Routine

@Composable
internal fun LazyItemScope.FavoritesItem(
    favorites: List<Routine>,
    state: AppUiState,
    model: AppViewModel,
    selectedRoutineName: MutableState<String>,
) {
    FavoritesSection(
        favorites = favorites,
        state = state,
        vm = model,
        onSelectRoutine = { setSelectedRoutineName(selectedRoutineName, it.name) },
    )
}
