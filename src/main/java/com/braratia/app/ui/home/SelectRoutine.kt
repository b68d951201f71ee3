/*
 * Callback object that stores a routine's name into shared selection state, the same update
 * FavoritesItem makes on tap.
 */
package com.braratia.app.ui.home

import androidx.compose.runtime.MutableState
import com.braratia.app.model.Routine

internal class SelectRoutine(
    private val routine: Routine,
    private val selectedRoutineName: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setSelectedRoutineName(selectedRoutineName, routine.name)
    }
}
