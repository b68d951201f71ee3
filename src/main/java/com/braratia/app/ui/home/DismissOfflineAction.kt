package com.braratia.app.ui.home

import com.braratia.app.AppViewModel

/**
 * Zero-argument callback bound to one view model; each call dismisses the offline action.
 */
internal class DismissOfflineAction(private val receiver: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissOfflineAction()
    }
}
