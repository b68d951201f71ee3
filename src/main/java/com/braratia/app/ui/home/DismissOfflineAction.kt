/*
 * Wraps the view model's offline-action dismissal as a no-argument callback object.
 */
package com.braratia.app.ui.home

import com.braratia.app.AppViewModel

internal class DismissOfflineAction(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.dismissOfflineAction()
    }
}
