/*
 * Adds a button that applies a validated scanned payload: it copies the address and pairing code
 * into the editable fields, drops the held payload, and starts pairing with those values.
 */
package com.braratia.app.ui.onboarding

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.braratia.app.AppViewModel
import com.braratia.app.model.ValidatedPairingQrPayload

@Composable
internal fun PayloadFillButton(
    addressState: MutableState<String>,
    payload: ValidatedPairingQrPayload,
    codeState: MutableState<String>,
    viewModel: AppViewModel,
    pendingQrState: MutableState<ValidatedPairingQrPayload?>,
) {
    // The fields are filled before pair is called, so the screen shows exactly the values being
    // paired. Clearing pendingQrState removes the held payload once it has been used.
    TextButton(onClick = {
        addressState.value = payload.baseUrl
        codeState.value = payload.pairingCode
        pendingQrState.value = null
        viewModel.pair(payload.baseUrl, payload.pairingCode)
    }) {
        Text("Use Scanned Address")
    }
}
