/*
 * Callback object that toggles one routine's favorite status in the view model, keyed by its name.
 */
package com.braratia.app.ui.home

import com.braratia.app.AppViewModel
import com.braratia.app.model.Routine

internal class ToggleFavorite(
    private val vm: AppViewModel,
    private val routine: Routine,
) : Function0<Unit> {
    override fun invoke() {
        vm.toggleFavorite(routine.name)
    }
}
