/*
 * Renders one onboarding screen for each step index and connects each screen's callbacks to shared
 * Compose state and the view model. The step index lives in stepState, so every handler that moves
 * the flow forward writes to it, and the surrounding composition then shows the matching screen.
 * On the final screen, edits to the address or code clear any pairing error first. A QR scan
 * either holds a validated payload in pendingQrState or reports why it was rejected.
 */
package com.braratia.app.ui.onboarding

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.data.PairingQrValidator
import com.braratia.app.model.ValidatedPairingQrPayload

/**
 * Holds no state of its own: every value it reads or writes comes in through the constructor, so
 * the caller owns the state objects and decides how long they live.
 */
internal class OnboardingStepContent(
    private val stepState: MutableIntState,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val uiState: AppUiState,
    private val addressState: MutableState<String>,
    private val viewModel: AppViewModel,
    private val codeState: MutableState<String>,
    private val scanner: GmsBarcodeScanner,
    private val readinessState: State<NetworkReadiness>,
    private val permissionDeniedState: MutableState<Boolean>,
    private val pendingQrState: MutableState<ValidatedPairingQrPayload?>,
) {
    /**
     * The scope argument is never read; only step chooses the screen.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, step: Int) {
        // Steps 0 to 2 each have their own screen. Any other value falls to the linking screen,
        // including 3, negative numbers and larger numbers.
        when (step) {
            0 -> WelcomeStep(onStart = { stepState.value = 1 })
            1 ->
                NetworkAccessStep(
                    readiness = readinessState.value,
                    localNetworkDenied = permissionDeniedState.value,
                    onAllow = {
                        if (Build.VERSION.SDK_INT >= 37 &&
                            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED
                        ) {
                            // The system request appears only on API level 37 or higher, and only
                            // while the local network permission is not yet granted; the step
                            // index stays at 1 here.
                            permissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
                        } else {
                            // On older platforms, or when the permission is already granted, the
                            // request is skipped and the flow goes straight to step 2.
                            stepState.value = 2
                        }
                    },
                    onOpenSettings = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    },
                )
            2 -> PrepareStep(onAgentOpen = { stepState.value = 3 })
            else ->
                LinkStep(
                    state = uiState,
                    address = addressState.value,
                    code = codeState.value,
                    onAddressChange = {
                        addressState.value = it
                        viewModel.showPairingError(null)
                    },
                    onCodeChange = {
                        // Keep only ASCII digits, at most six of them
                        codeState.value = it.filter { ch -> ch in '0'..'9' }.take(6)
                        viewModel.showPairingError(null)
                    },
                    onScan = {
                        viewModel.showPairingError(null)
                        scanner.startScan()
                            .addOnSuccessListener { barcode ->
                                val raw = barcode.rawValue ?: return@addOnSuccessListener
                                // A valid payload is only held in pendingQrState, so the typed
                                // address and code stay untouched. A barcode with no raw value has
                                // already been dropped without any message.
                                PairingQrValidator.decodeAndValidate(raw).onSuccess {
                                    pendingQrState.value = it
                                }.onFailure {
                                    // it.message may be null; in that case this passes null, the
                                    // same value the edit handlers send, so the failure shows no
                                    // text.
                                    viewModel.showPairingError(it.message)
                                }
                            }.addOnFailureListener {
                                // Any failure of the scan task ends up here, and the message
                                // points the user to manual entry.
                                viewModel.showPairingError("Scanning could not start. Enter the pairing details manually.")
                            }
                    },
                    onLink = { viewModel.pair(addressState.value, codeState.value) },
                )
        }
    }
}
