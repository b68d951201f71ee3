/*
 * Callback object forwarding a tap to the view model's wakeOnly call.
 */
package com.braratia.app.ui.home

import com.braratia.app.AppViewModel

internal class WakeOnly(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.wakeOnly()
    }
}
