/*
 * Callback object that asks the view model to switch to one routine, identified by name.
 */
package com.braratia.app.ui.home

import com.braratia.app.AppViewModel
import com.braratia.app.model.Routine

internal class SwitchRoutine(private val vm: AppViewModel, private val routine: Routine) : Function0<Unit> {
    override fun invoke() {
        vm.requestSwitch(routine.name)
    }
}
