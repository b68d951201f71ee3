/*
 * Runs the four-page onboarding flow: welcome, local network access, PC preparation, and linking.
 * One saved step index picks the page shown by AnimatedContent and also drives the progress dots.
 * The page composables hold no state of their own; they report back through callbacks that change
 * the step, the typed fields or a scanned payload, or that call the view model. Pairing always
 * ends in vm.pair, either with the typed address and code or with the values from a validated QR
 * payload confirmed in a dialog. On newer SDKs the network page requests a runtime permission, and
 * a denial flag and an on-resume check track it.
 */
package com.braratia.app.ui.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.data.PairingQrValidator
import com.braratia.app.model.ValidatedPairingQrPayload
import com.braratia.app.ui.BrandMark
import com.braratia.app.ui.BrandTheme
import com.braratia.app.ui.GlassCard
import com.braratia.app.ui.GradientButton
import com.braratia.app.ui.SecondaryGlassButton

/**
 * Requested only on SDK BAKLAVA (36) and above. On older releases the network step advances without any
 * permission request.
 */
private const val AccessLocalNetworkPermission = "android.permission.ACCESS_LOCAL_NETWORK"

/**
 * Owns every piece of onboarding state and passes plain values and callbacks down to the pages.
 * Pairing progress and errors come back through state, which the view model updates after vm.pair
 * or showPairingError.
 */
@Composable
fun OnboardingScreen(state: AppUiState, vm: AppViewModel) {
    // Valid values are 0 to 3, one per branch of the when below and one per progress dot. Back
    // lowers it by one, and each page's forward action sets the next value explicitly.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Address and code live here rather than inside LinkStep because AnimatedContent drops a
    // page's own state once it leaves. Typed text therefore survives going back to an earlier page
    // and returning.
    var address by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Held with plain remember, so a scanned payload that is still waiting for confirmation is not
    // kept across recreation, and its dialog does not reappear after rotation.
    var pendingQr by remember { mutableStateOf<ValidatedPairingQrPayload?>(null) }
    // Saved across recreation so the Settings shortcut stays visible after rotation. onAllow
    // clears it before each new request, and a return with access granted clears it too.
    var localNetworkDenied by rememberSaveable { mutableStateOf(false) }

    // Keying remember on context builds the readiness flow once per context, not once per
    // recomposition. NetworkReadiness() is shown until the first value arrives, and collection
    // pauses while the lifecycle is below STARTED.
    val context = LocalContext.current
    val readiness by remember(context) { context.networkReadiness() }
        .collectAsStateWithLifecycle(NetworkReadiness())
    // The launcher is registered on every composition, because rememberLauncherForActivityResult
    // cannot be called conditionally. It is launched only on the SDK branch in onAllow.
    val localNetworkPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Step 2 is the preparation page, so a grant moves straight past the network page.
            step = 2
        } else {
            // The flag makes NetworkAccessStep replace the Allow button with the Settings
            // shortcut.
            localNetworkDenied = true
        }
    }
    // Access granted in Android Settings after a denial counts as a grant when the user returns.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only onAllow's launch path can set the flag, so on older SDKs this check never reaches
        // checkSelfPermission. For example: the user denies on step 1, enables access in Settings,
        // and returns; the flag clears and the flow moves to step 2.
        if (localNetworkDenied && ContextCompat.checkSelfPermission(context, AccessLocalNetworkPermission) == PackageManager.PERMISSION_GRANTED) {
            localNetworkDenied = false
            // The step is advanced only if the user is still on the network page, so a return to
            // an earlier page is not overridden.
            if (step == 1) step = 2
        }
    }
    // One scanner client per context, limited to QR codes, with auto zoom so the scanner can zoom
    // in on small codes.
    val scanner = remember(context) {
        GmsBarcodeScanning.getClient(
            context,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build()
        )
    }

    // systemBarsPadding keeps both the progress row and the pages clear of the status and
    // navigation bars.
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        // A null onBack on the first page tells OnboardingProgress to draw an empty slot instead
        // of the Back button.
        OnboardingProgress(step = step, onBack = if (step > 0) ({ step -= 1 }) else null)

        // The slide direction comes from comparing page indexes: going 1 to 2 slides left, and
        // going 2 to 1 slides right. The incoming page takes 200 ms while the outgoing one takes
        // 160 ms, so the old page is gone before the new one settles.
        AnimatedContent(
            targetState = step,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val direction = if (targetState > initialState) {
                    AnimatedContentTransitionScope.SlideDirection.Left
                } else {
                    AnimatedContentTransitionScope.SlideDirection.Right
                }
                (fadeIn(tween(200)) + slideIntoContainer(direction, tween(200))) togetherWith
                    (fadeOut(tween(160)) + slideOutOfContainer(direction, tween(160)))
            },
            label = "onboarding page",
        ) { page ->
            when (page) {
                0 -> WelcomeStep(onStart = { step = 1 })
                1 -> NetworkAccessStep(
                    readiness = readiness,
                    localNetworkDenied = localNetworkDenied,
                    onAllow = {
                        localNetworkDenied = false
                        if (Build.VERSION.SDK_INT >= 36) {
                            // The flag was cleared first, so a second denial sets it again through
                            // the launcher callback.
                            localNetworkPermissionLauncher.launch(AccessLocalNetworkPermission)
                        } else {
                            // Releases below the permission's SDK skip the request and advance
                            // directly.
                            step = 2
                        }
                    },
                    onOpenSettings = {
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // A package URI opens this app's own details page in Android
                                // Settings.
                                data = Uri.fromParts("package", context.packageName, null)
                                // NEW_TASK is needed because LocalContext is not guaranteed to be
                                // an Activity, and starting an activity from a non-Activity
                                // context requires that flag.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        )
                    }
                )
                2 -> PrepareStep(onAgentOpen = { step = 3 })
                // onLink passes the address and code exactly as typed, and LinkStep enables it
                // only when they pass its checks.
                3 -> LinkStep(
                    state = state,
                    address = address,
                    code = code,
                    onAddressChange = { address = it },
                    onCodeChange = { code = it },
                    onScan = {
                        scanner.startScan()
                            .addOnSuccessListener { barcode ->
                                val payload = barcode.rawValue?.trim().orEmpty()
                                // Only a valid payload opens the confirmation dialog. Any other
                                // payload is reported with the validator's message.
                                PairingQrValidator.decodeAndValidate(payload)
                                    .onSuccess { pendingQr = it }
                                    .onFailure { vm.showPairingError(it.message) }
                            }
                            .addOnFailureListener {
                                // This covers failures to start or run the scanner itself.
                                // Undecodable or invalid payloads are reported on the success path
                                // above.
                                vm.showPairingError("PC Rituals could not open the camera scanner.")
                            }
                    },
                    onLink = { vm.pair(address, code) },
                )
            }
        }

        // The dialog is shown exactly while pendingQr is non-null. Every button and the dismiss
        // path clear it, and Link clears it before pairing with the scanned values.
        pendingQr?.let { qr ->
            AlertDialog(
                onDismissRequest = { pendingQr = null },
                confirmButton = {
                    Button(
                        onClick = {
                            pendingQr = null
                            vm.pair(qr.baseUrl, qr.pairingCode)
                        },
                    ) { Text("Link") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingQr = null }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Link to ${qr.machineName}?") },
                text = {
                    Text("This PC will be linked using the scanned pairing code.")
                },
            )
        }
    }
}

/**
 * Draws a fixed row of four dots with an optional Back button on the left.
 */
@Composable
private fun OnboardingProgress(step: Int, onBack: (() -> Unit)?) {
    val c = BrandTheme.colors
    Row(Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Same-size slots keep the dots truly centered, with or without Back.
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Default.ChevronLeft, "Back", tint = c.foreground)
            }
        } else {
            Spacer(Modifier.size(44.dp))
        }
        // This spacer and the one after the dots share the leftover width equally, which places
        // the dots between the two 44 dp slots.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // The count is fixed at four to match the four pages. Dots up to the current step are
            // cyan, and only the current one is widened. For step 2: dots 0 and 1 are cyan at 8
            // dp, dot 2 is cyan at 24 dp, and dot 3 uses subtleFill at 8 dp.
            repeat(4) { index ->
                Box(
                    Modifier
                        .width(if (index == step) 24.dp else 8.dp)
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(if (index <= step) c.cyan else c.subtleFill)
                )
            }
        }
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.size(44.dp))
    }
}

/**
 * The weighted spacers above the logo and below the text split the free height, which centers the
 * welcome block and pins the button to the bottom.
 */
@Composable
internal fun WelcomeStep(onStart: () -> Unit) {
    val c = BrandTheme.colors
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        BrandMark(108)
        Spacer(Modifier.height(28.dp))
        Text("Welcome to PC Rituals", color = c.foreground, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(
            "Link your Windows PC to run modes, control power, and use Google Assistant or widgets.",
            color = c.muted,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        Spacer(Modifier.weight(1f))
        GradientButton("Set Up My PC", onClick = onStart, leadingIcon = Icons.AutoMirrored.Filled.ArrowForward)
    }
}

/**
 * Stateless: the parent decides whether the denial path shows and what each button does.
 */
@Composable
internal fun NetworkAccessStep(
    readiness: NetworkReadiness,
    localNetworkDenied: Boolean,
    onAllow: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val c = BrandTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        OnboardingHeading(
            icon = Icons.Default.Wifi,
            title = "Connect locally",
            body = "PC Rituals needs Local Network access to communicate directly with your Windows PC.",
        )
        Spacer(Modifier.height(24.dp))
        // Shows live Wi-Fi readiness, which updates as the parent's collected flow emits.
        NetworkReadinessCard(readiness)
        Spacer(Modifier.height(24.dp))
        GlassCard(padding = 16.dp) {
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Default.Security, null, tint = c.cyan, modifier = Modifier.size(36.dp).padding(6.dp))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Why access is needed", color = c.foreground, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "Your phone connects only to the PC Rituals agent on your local Wi-Fi. Internet access itself is not required.",
                        color = c.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        // Once denied, this path replaces the Allow button until access is granted in Android
        // Settings.
        if (localNetworkDenied) {
            Text(
                "Local Network access is off. Enable it in Android Settings before pairing.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))
            GradientButton(
                "Open Android Settings",
                onClick = onOpenSettings,
                leadingIcon = Icons.Default.Settings
            )
        } else {
            // The Allow button stays disabled until readiness reports Wi-Fi. The Settings button
            // in the denied branch has no such gate.
            GradientButton(
                "Allow Local Network Access",
                onClick = onAllow,
                leadingIcon = Icons.Default.Wifi,
                enabled = readiness.wifi,
            )
        }
    }
}

/**
 * Static checklist. The button only advances to the link page and does not check that the agent is
 * actually running.
 */
@Composable
internal fun PrepareStep(onAgentOpen: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        OnboardingHeading(
            icon = Icons.Default.Computer,
            title = "Prepare your PC",
            body = "You will find everything needed to link inside the Windows agent.",
        )
        Spacer(Modifier.height(24.dp))
        SetupInstructionRow(
            number = 1,
            title = "Open PC Rituals",
            detail = "Launch the PC Rituals agent on your Windows PC."
        )
        Spacer(Modifier.height(12.dp))
        SetupInstructionRow(
            number = 2,
            title = "Use the same network",
            detail = "Connect your Android phone and PC to the same local network."
        )
        Spacer(Modifier.height(12.dp))
        SetupInstructionRow(
            number = 3,
            title = "Open mobile pairing",
            detail = "Keep the displayed PC address and pairing code visible."
        )
        Spacer(Modifier.height(24.dp))
        GradientButton(
            "My Agent Is Open",
            onClick = onAgentOpen,
            leadingIcon = Icons.Default.Check
        )
    }
}

/**
 * Shows two ways to pair, by QR scan or by typed fields, and both report through the parent's
 * callbacks.
 */
@Composable
internal fun LinkStep(
    state: AppUiState,
    address: String,
    code: String,
    onAddressChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onScan: () -> Unit,
    onLink: () -> Unit
) {
    val c = BrandTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        OnboardingHeading(
            icon = Icons.Default.Link,
            title = "Link your PC",
            body = "Enter the address and temporary code shown by the Windows agent.",
        )
        Spacer(Modifier.height(24.dp))
        // Disabled while state.pairing is true, so a scan cannot begin while a link request is in
        // flight.
        SecondaryGlassButton("Scan QR Code", onClick = onScan, modifier = Modifier.fillMaxWidth(), enabled = !state.pairing, leadingIcon = Icons.Default.QrCodeScanner)
        Row(Modifier.fillMaxWidth().padding(vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f), color = c.border)
            Text("OR ENTER MANUALLY", color = c.muted, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
            HorizontalDivider(Modifier.weight(1f), color = c.border)
        }
        // KeyboardType.Uri only chooses the keyboard. The address text is passed to vm.pair
        // unchanged.
        PairingTextField(address, onAddressChange, "PC address", Icons.Default.Computer, KeyboardType.Uri)
        Spacer(Modifier.height(12.dp))
        PairingTextField(code, onCodeChange, "Pairing code", Icons.Default.Key, KeyboardType.Number)
        // The error row appears only when the view model sets pairingError. Otherwise a 24 dp
        // spacer keeps a gap above the button.
        if (state.pairingError != null) {
            Row(
                Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    Icons.Default.Warning,
                    null,
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    state.pairingError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else Spacer(Modifier.height(24.dp))
        // Enabled only when no pairing is running, the address has non-whitespace text, and the
        // code is exactly six characters. "12345" keeps it disabled and "123456" enables it. The
        // check counts characters only; the number keyboard does not restrict what the field
        // accepts. While pairing, the label changes and the icon is dropped.
        GradientButton(
            if (state.pairing) "Linking…" else "Link PC",
            onClick = onLink,
            enabled = !state.pairing && address.isNotBlank() && code.length == 6,
            leadingIcon = if (state.pairing) null else Icons.Default.Link
        )
    }
}

/**
 * Emits its icon, spacers and texts straight into the caller's layout with no container of its
 * own, so it stacks vertically only when called inside a Column, as every caller here does.
 */
@Composable
private fun OnboardingHeading(icon: ImageVector, title: String, body: String) {
    val c = BrandTheme.colors
    // The background is applied before the padding, so the fill covers the full 56 dp tile and the
    // icon sits 13 dp inside it.
    Icon(icon, null, tint = c.cyan, modifier = Modifier.size(56.dp).background(c.subtleFill, RoundedCornerShape(14.dp)).padding(13.dp))
    Spacer(Modifier.height(12.dp))
    Text(title, color = c.foreground, style = MaterialTheme.typography.displaySmall)
    Spacer(Modifier.height(12.dp))
    Text(body, color = c.muted, style = MaterialTheme.typography.bodyLarge)
}

/**
 * One numbered card in the preparation checklist. The caller supplies the number shown in the
 * circular badge.
 */
@Composable
private fun SetupInstructionRow(number: Int, title: String, detail: String) {
    val c = BrandTheme.colors
    GlassCard(padding = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(c.cyan), contentAlignment = Alignment.Center
            ) {
                // primaryButtonText is used so the digit contrasts with the cyan badge fill.
                Text(number.toString(), color = c.primaryButtonText, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, color = c.foreground, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(detail, color = c.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * A single tint chosen from readiness.wifi colors the icon. The same tint appears at 45 percent
 * alpha on the border and at 12 percent behind the icon.
 */
@Composable
private fun NetworkReadinessCard(readiness: NetworkReadiness) {
    val c = BrandTheme.colors
    // The tint and the icon both switch together on readiness.wifi. The title and detail text come
    // unchanged from readiness.
    val tint = if (readiness.wifi) c.cyan else Color(0xFFF59E0B)
    GlassCard(border = tint.copy(alpha = 0.45f), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (readiness.wifi) Icons.Default.Wifi else Icons.Default.WifiOff,
                null,
                tint = tint,
                modifier = Modifier.size(42.dp).background(tint.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp)
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text(readiness.title, color = c.foreground, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(
                    readiness.detail,
                    color = c.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Fully controlled field: text appears only after onValueChange writes it back into the caller's
 * state and the new value flows in again.
 */
@Composable
private fun PairingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: ImageVector,
    keyboardType: KeyboardType,
) {
    val c = BrandTheme.colors
    // singleLine keeps the address and code on one line. keyboardType changes only the soft
    // keyboard, not which characters are accepted.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = c.muted.copy(alpha = 0.48f)) },
        leadingIcon = { Icon(icon, null, tint = c.muted) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.foreground,
            unfocusedTextColor = c.foreground,
            focusedContainerColor = c.panel,
            unfocusedContainerColor = c.panel,
            focusedBorderColor = c.cyan.copy(alpha = 0.6f),
            unfocusedBorderColor = c.border,
            cursorColor = c.cyan
        )
    )
}
