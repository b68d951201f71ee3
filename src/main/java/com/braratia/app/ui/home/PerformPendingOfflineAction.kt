/*
 * Wraps the view model's call to carry out a pending offline action as a callback object.
 */
package com.braratia.app.ui.home

import com.braratia.app.AppViewModel

internal class PerformPendingOfflineAction(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.performPendingOfflineAction()
    }
}
