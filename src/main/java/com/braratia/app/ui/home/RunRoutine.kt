/*
 * Callback object that asks the view model to run one routine, identified by its name.
 */
package com.braratia.app.ui.home

import com.braratia.app.AppViewModel
import com.braratia.app.model.Routine

internal class RunRoutine(private val vm: AppViewModel, private val routine: Routine) : Function0<Unit> {
    override fun invoke() {
        vm.requestRun(routine.name)
    }
}
