/*
 * Hosts the Compose UI and turns launch intents that carry power commands into background work
 * through WidgetActionWorker.enqueue. BraraTiaRoot wraps everything in the brand palette and a
 * dark Material 3 scheme. BraraTiaApp collects AppViewModel.state and picks a screen from it: a
 * spinner while stored state loads, onboarding without a connection, the product tour until it is
 * completed, then home. Every screen reads the same AppUiState and reports user input back to the
 * view model through calls such as pair, runRoutine, showMessage and disconnect. Purely visual
 * state, like the onboarding step, typed fields, the selected routine and open dialogs, lives
 * locally in remember or rememberSaveable.
 */
package com.braratia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.braratia.app.data.PairingQrValidator
import com.braratia.app.model.Routine
import com.braratia.app.model.RoutineAction
import com.braratia.app.model.ValidatedPairingQrPayload
import com.braratia.app.ui.BrandBackground
import com.braratia.app.ui.BrandMark
import com.braratia.app.ui.DarkBrandPalette
import com.braratia.app.ui.GlassCard
import com.braratia.app.ui.GradientButton
import com.braratia.app.ui.LocalBrandPalette
import com.braratia.app.ui.cyan
import com.braratia.app.ui.home.HomeScreen
import com.braratia.app.ui.onboarding.OnboardingScreen
import com.braratia.app.ui.tour.ProductTourScreen
import com.braratia.app.widget.ExternalSurfacePublisher
import com.braratia.app.widget.WidgetActionWorker
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Content is set before the intent is inspected, so a launch carrying a power command both
     * shows the app and queues the command, and neither depends on the other.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BraraTiaRoot()
        }
        handleExternalAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces what the intent property returns, so later reads see this newest
        // intent instead of the one that first started the activity.
        setIntent(intent)
        handleExternalAction(intent)
    }

    /**
     * Reads a routine and a power action from the intent and queues them for WidgetActionWorker.
     * The routine comes from EXTRA_ROUTINE, falling back to the "mode" extra. The power action
     * comes verbatim from EXTRA_ACTION, or else is derived from the free-text "power_action"
     * extra. An intent with only a routine and no power action queues nothing and keeps its
     * extras.
     */
    private fun handleExternalAction(intent: Intent?) {
        // The parameter is nullable so the activity's intent property can be passed straight in,
        // and a null intent does nothing.
        if (intent == null) return
        val routine = intent.getStringExtra(ExternalSurfacePublisher.EXTRA_ROUTINE)
            ?: intent.getStringExtra("mode")
        // Lowercasing with Locale.ROOT makes the substring checks below ignore case the same way
        // whatever the device language, so "Wake PC" and "WAKE PC" both match.
        val command = intent.getStringExtra("power_action")?.lowercase(Locale.ROOT)
        // An EXTRA_ACTION value wins whenever it is present and is passed on as is, without
        // lowercasing or mapping. Otherwise the first matching branch decides. For example, "Shut
        // down now" lowercases to "shut down now", contains neither wake nor sleep, contains shut,
        // and yields "shutdown". "wake then sleep" yields "wake" because that check comes first.
        // Text matching no branch gives null.
        val power = intent.getStringExtra(ExternalSurfacePublisher.EXTRA_ACTION) ?: when {
            command?.contains("wake") == true -> "wake"
            command?.contains("sleep") == true -> "sleep"
            // The "power off" check needs the space, so "poweroff" matches nothing here and leaves
            // the power action null.
            command?.contains("shut") == true || command?.contains("power off") == true -> "shutdown"
            else -> null
        }
        // Extras are cleared only when an action was found, right after the enqueue call. With
        // them removed from this Intent object, a repeated call on the same object finds no power
        // action and does not queue the command a second time.
        if (power != null) {
            // The routine travels with the action and is null when neither routine extra was set.
            WidgetActionWorker.enqueue(this, power, routine)
            intent.removeExtra(ExternalSurfacePublisher.EXTRA_ACTION)
            intent.removeExtra(ExternalSurfacePublisher.EXTRA_ROUTINE)
            intent.removeExtra("power_action")
            intent.removeExtra("mode")
        }
    }
}

/**
 * The app's root: the dark brand palette, its foreground as the default content color, and a
 * Material 3 color scheme built from it, around BraraTiaApp.
 */
@Composable
fun BraraTiaRoot() {
    // The app always uses the dark palette, and nothing here reads the system theme.
    val palette = DarkBrandPalette
    // Both background and surface take palette.background, so Material surfaces blend into the
    // brand background, and surfaceContainerLow takes the panel color. Error is a fixed literal
    // rather than a palette entry. Roles not listed keep the darkColorScheme defaults.
    val colorScheme = darkColorScheme(
        primary = palette.cyan,
        onPrimary = palette.primaryButtonText,
        secondary = palette.violet,
        background = palette.background,
        onBackground = palette.foreground,
        surface = palette.background,
        onSurface = palette.foreground,
        surfaceVariant = palette.subtleFill,
        onSurfaceVariant = palette.muted,
        surfaceContainerLow = palette.panel,
        error = Color(0xFFEF4444),
        outline = palette.border,
    )
    // Text and icons with no explicit color pick up palette.foreground through LocalContentColor,
    // and descendants can read the palette itself through LocalBrandPalette.
    CompositionLocalProvider(LocalBrandPalette provides palette, LocalContentColor provides palette.foreground) {
        MaterialTheme(colorScheme = colorScheme) {
            BraraTiaApp()
        }
    }
}

/**
 * viewModel() returns the AppViewModel scoped to the hosting activity, so the same instance and
 * its state survive configuration changes. collectAsStateWithLifecycle collects only while the
 * lifecycle is at least STARTED, so collection pauses in the background.
 */
@Composable
fun BraraTiaApp(model: AppViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()

    // The when below is re-evaluated for every new state, so switching screens follows directly
    // from state changes. The tour's onComplete is wrapped in remember(model), so the same bound
    // reference is passed on each recomposition for as long as the model stays the same.
    BrandBackground {
        // Branch order matters. Loading wins over everything, and the tour is reachable only once
        // a connection exists.
        when {
            // Modifier.align(Alignment) exists only in a BoxScope, so this relies on
            // BrandBackground giving its content a box receiver.
            state.loadingStoredState -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            // Because this branch precedes the tutorial check, a missing connection shows
            // onboarding whatever tutorialCompleted holds. Once the state carries a connection,
            // the next recomposition moves on to the tour or to home.
            state.connection == null -> OnboardingScreen(state, model)
            // `state` is a delegated property, so Kotlin cannot smart-cast it. The branch above
            // already routed a null connection to onboarding, and requireNotNull restates that for
            // the compiler.
            !state.tutorialCompleted -> ProductTourScreen(
                connection = requireNotNull(state.connection),
                onComplete = remember(model) { model::completeTutorial },
            )
            else -> HomeScreen(state, model)
        }
    }
}

/**
 * Runs a three-step flow driven by step: 0 is the intro, 1 the readiness checklist and 2 the link
 * form. Only the link form talks to the view model. It does so through a QR scan confirmed in a
 * dialog, through the manually typed address and code, or through showMessage when scanning or
 * validation fails.
 */
@Composable
private fun OnboardingScreen(state: AppUiState, model: AppViewModel) {
    // Saving step, address and code lets a user who is halfway through typing keep their place
    // across rotation and process recreation. Step moves only through the callbacks below, up by
    // one toward 2 and down by one through the back button.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var address by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Only this uses plain remember, unlike step, address and code. A scanned payload waiting for
    // confirmation is not restored after activity recreation, so the user must scan again.
    var pendingQr by remember { mutableStateOf<ValidatedPairingQrPayload?>(null) }
    val context = LocalContext.current
    // The scanner client is built once and keeps the context from the first composition.
    val scanner = remember {
        // Restricting the formats to QR makes the scanner ignore other barcode types in view, and
        // auto zoom lets it zoom in on a code that appears small.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(context, options)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header row has a fixed 60.dp height, so it keeps the same size whether or not the
        // back button is shown.
        Row(modifier = Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back is offered only from step 1 onward, so step never drops below 0, and going back
            // keeps the typed address and code.
            if (step > 0) {
                IconButton(onClick = { step -= 1 }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
            // The equal-weight spacers on each side split the leftover width evenly, which centres
            // the dot row between the back button and the fixed spacer on the right.
            Spacer(Modifier.weight(1f))
            // For example, at step 1 dot 0 is 8.dp wide and cyan, dot 1 is 24.dp wide and cyan,
            // and dot 2 is 8.dp wide in surfaceVariant.
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // There is one dot per step, for steps 0 to 2. The current step is drawn 24.dp
                // wide, and it and every earlier step are filled cyan.
                repeat(3) { index ->
                    Box(
                        modifier = Modifier
                            .size(if (index == step) 24.dp else 8.dp, 8.dp)
                            .clip(CircleShape)
                            .background(if (index <= step) cyan else MaterialTheme.colorScheme.surfaceVariant),
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // This 48.dp spacer mirrors the width of the back IconButton on the left.
            Spacer(Modifier.width(48.dp))
        }

        // Any step value from 2 upward shows LinkStep, because it is the else branch.
        when (step) {
            // Each step before the link form only advances step by one, and nothing is checked or
            // sent before the form is reached.
            0 -> IntroStep(
                title = "Your PC, ready on command.",
                body = "Start modes, wake your computer, and control power from anywhere on your home network.",
                buttonText = "Set up my PC",
                onClick = { step = 1 },
            )
            // startScan returns a task, so the scan in the link form's onScan is asynchronous. Its
            // success or failure listener runs after onScan has returned, and the failure listener
            // only points the user to manual entry through showMessage.
            1 -> PrepareStep(onClick = { step = 2 })
            else -> LinkStep(
                state = state,
                address = address,
                code = code,
                onAddressChange = { address = it },
                onCodeChange = { code = it.filter(Char::isDigit).take(6) },
                onScan = {
                    scanner.startScan()
                        .addOnSuccessListener { barcode ->
                            val raw = barcode.rawValue ?: return@addOnSuccessListener
                            // A barcode with no raw value is ignored silently. A payload that
                            // fails validation surfaces its error message. A valid one is only
                            // staged for the confirmation dialog below and does not pair yet.
                            PairingQrValidator.decodeAndValidate(raw)
                                .onSuccess { pendingQr = it }
                                .onFailure { model.showMessage(it.message) }
                        }
                        .addOnFailureListener { model.showMessage("Scanning could not start. Enter the pairing details manually.") }
                },
                onPair = { model.pair(address, code) },
            )
        }
    }

    // On Link, the scanned values are copied into the manual fields before pairing, so a failed
    // pair leaves them visible and editable. pendingQr is cleared first to close the dialog.
    pendingQr?.let { payload ->
        AlertDialog(
            onDismissRequest = { pendingQr = null },
            confirmButton = {
                TextButton(onClick = {
                    address = payload.baseUrl
                    code = payload.pairingCode
                    pendingQr = null
                    model.pair(payload.baseUrl, payload.pairingCode)
                }) { Text("Link") }
            },
            dismissButton = { TextButton(onClick = { pendingQr = null }) { Text("Cancel") } },
            title = { Text("Link to ${payload.machineName}?") },
            text = { Text("Your phone will be linked to this PC.") },
        )
    }
}

/**
 * The two weighted spacers take equal shares of the spare height, so the mark and text sit midway
 * in the space above the button, which stays pinned to the bottom.
 */
@Composable
private fun IntroStep(title: String, body: String, buttonText: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        BrandMark(108)
        Spacer(Modifier.height(28.dp))
        Text(title, fontSize = 32.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 38.sp)
        Spacer(Modifier.height(14.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, lineHeight = 23.sp)
        Spacer(Modifier.weight(1f))
        GradientButton(buttonText, onClick)
    }
}

/**
 * Shows a static checklist only. Nothing here checks the PC, and the button simply calls onClick
 * to move on.
 */
@Composable
private fun PrepareStep(onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(bottom = 28.dp), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(38.dp))
        Text("Get your PC ready", fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("Three quick checks before linking.", modifier = Modifier.padding(top = 8.dp, bottom = 28.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        GlassCard {
            SetupRow(Icons.Default.Computer, "PC Rituals is running", "Open the app on your Windows computer")
            Spacer(Modifier.height(18.dp))
            SetupRow(Icons.Default.Link, "Remote access is enabled", "Tailscale works anywhere, or stay on your home network")
            Spacer(Modifier.height(18.dp))
            SetupRow(Icons.Default.QrCodeScanner, "You can see the pairing QR", "Settings → Phone and tablet in PC Rituals")
        }
        Spacer(Modifier.weight(1f))
        GradientButton("I'm ready", onClick)
    }
}

/**
 * Holds no state. It renders the address and code passed in and hands every edit, scan and link
 * request to its caller. The scan button stays enabled while a pair is in flight, and only the
 * Link button is gated on state.pairing.
 */
@Composable
private fun LinkStep(
    state: AppUiState,
    address: String,
    code: String,
    onAddressChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onScan: () -> Unit,
    onPair: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(bottom = 28.dp), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(24.dp))
        Text("Link your PC", fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("Scan the code shown in PC Rituals on Windows.", modifier = Modifier.padding(top = 8.dp, bottom = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.Default.QrCodeScanner, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            Text("Scan QR from your PC")
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f))
            Text("  or enter manually  ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            HorizontalDivider(Modifier.weight(1f))
        }
        // The address is taken as typed, with no format check here. Its only gate is isNotBlank on
        // the Link button, so an address of two spaces keeps the button disabled.
        OutlinedTextField(
            value = address,
            onValueChange = onAddressChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("PC address") },
            leadingIcon = { Icon(Icons.Default.Computer, contentDescription = null) },
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(12.dp))
        // KeyboardType.Number only asks for a numeric keyboard, so pasted text can still hold
        // other characters. The onCodeChange supplied by OnboardingScreen keeps digits and cuts to
        // six. For example, "12-34 5678" becomes "123456".
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pairing code") },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // The weighted spacer pushes the Link button to the bottom edge of the column.
        Spacer(Modifier.weight(1f))
        // Linking needs a non-blank address and exactly six code digits. The button stays disabled
        // while a pair is in flight, so repeated taps cannot start a second request.
        GradientButton(
            text = if (state.pairing) "Linking…" else "Link PC",
            onClick = onPair,
            enabled = !state.pairing && address.isNotBlank() && code.length == 6,
        )
    }
}

/**
 * Lists the header, the PC status card and the routines, and opens two overlays on top: a bottom
 * sheet for a tapped routine and the settings dialog. Running a routine from a row or from the
 * sheet both call model.runRoutine by name, and the spinner and disabled state follow
 * state.runningRoutine.
 */
@Composable
private fun HomeScreen(state: AppUiState, model: AppViewModel) {
    // selectedRoutine holds the Routine object as it was when tapped. The sheet keeps showing
    // those actions even if state.routines changes, while the running flag is looked up by name
    // from the current state.
    var selectedRoutine by remember { mutableStateOf<Routine?>(null) }
    // Both are plain remember, so an open sheet or settings dialog closes after activity
    // recreation.
    var settingsOpen by remember { mutableStateOf(false) }

    // The 14.dp spacing applies between every item, including the header, the title and the
    // empty-state card.
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandMark(40)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Welcome back", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Text("Home modes", fontSize = 22.sp, fontWeight = FontWeight.Black)
                }
                // This only sets the local flag, and the dialog itself is composed after the list.
                IconButton(onClick = { settingsOpen = true }) {
                    Icon(Icons.Default.Settings, contentDescription = "Settings", tint = cyan)
                }
            }
        }

        // The status card and the title stay in the list even with no routines, so the empty-state
        // card appears under them.
        item { PcStatusCard(state) }
        item {
            Text("Your modes", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        }

        // This card is added ahead of the items call, which then adds nothing for an empty list.
        if (state.routines.isEmpty()) {
            item { EmptyModes() }
        }

        // Names serve as LazyColumn keys, so two routines sharing a name would make Compose throw
        // for a duplicate key. Sorting runs on every recomposition of this list.
        items(state.routines.sortedBy { it.name }, key = { it.name }) { routine ->
            ModeRow(
                routine = routine,
                running = state.runningRoutine == routine.name,
                onClick = { selectedRoutine = routine },
                onRun = { model.runRoutine(routine.name) },
            )
        }
    }

    // The sheet stays open after Run, because onRun does not clear selectedRoutine, and only
    // onDismiss closes it. Its button shows Starting… while state.runningRoutine names this
    // routine.
    selectedRoutine?.let { routine ->
        RoutineSheet(
            routine = routine,
            running = state.runningRoutine == routine.name,
            onRun = { model.runRoutine(routine.name) },
            onDismiss = { selectedRoutine = null },
        )
    }

    if (settingsOpen) {
        // The dialog is closed before disconnecting, so it is not left showing while the state
        // switches back to onboarding.
        SettingsDialog(
            state = state,
            onDismiss = { settingsOpen = false },
            onDisconnect = {
                settingsOpen = false
                model.disconnect()
            },
        )
    }
}

/**
 * One literal serves as the offline color: at 12% alpha for the tile, and at full strength for the
 * icon and the dot. The online state uses cyan the same way.
 */
@Composable
private fun PcStatusCard(state: AppUiState) {
    GlassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Online means only that a status has been received. A null status shows the offline
            // color and text, while the cached routines below stay listed and runnable.
            val online = state.status != null
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (online) cyan.copy(alpha = 0.12f) else Color(0xFFF59E0B).copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Computer, contentDescription = null, tint = if (online) cyan else Color(0xFFF59E0B))
            }
            Spacer(Modifier.width(13.dp))
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // With no status the title reads "PC offline" even while a connection exists,
                // since only status carries the machine name.
                Text(state.status?.machineName ?: "PC offline", fontWeight = FontWeight.Bold)
                Text(if (online) "Online · Ready" else "Cached modes remain available", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Box(Modifier.size(9.dp).clip(CircleShape).background(if (online) cyan else Color(0xFFF59E0B)))
        }
    }
}

/**
 * Tapping the card calls onClick, which in HomeScreen opens the sheet, while the run button inside
 * calls onRun directly. The button consumes its own taps, so running from the row does not also
 * open the sheet.
 */
@Composable
private fun ModeRow(routine: Routine, running: Boolean, onClick: () -> Unit, onRun: () -> Unit) {
    GlassCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Bolt, contentDescription = null, modifier = Modifier.size(26.dp), tint = cyan)
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(routine.name, fontWeight = FontWeight.Bold)
                // The count is the length of the actions list carried by the routine, and the list
                // itself is shown only in the sheet.
                Text("${routine.actions.size} actions", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // The run button is disabled while this routine is the running one, and a spinner
            // replaces the arrow. Other routines remain runnable.
            FilledIconButton(
                onClick = onRun,
                enabled = !running,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = cyan, contentColor = Color(0xFF05070D)),
            ) {
                // The spinner uses the same color literal as the button's content color, so it
                // matches the arrow it replaces.
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFF05070D))
                } else {
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Run")
                }
            }
        }
    }
}

/**
 * The opt-in is needed because ModalBottomSheet is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RoutineSheet(routine: Routine, running: Boolean, onRun: () -> Unit, onDismiss: () -> Unit) {
    // A swipe down or a tap outside calls onDismiss, which clears selectedRoutine in HomeScreen.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.Start) {
            Text(routine.name, fontSize = 27.sp, fontWeight = FontWeight.Black)
            Text("${routine.actions.size} actions", modifier = Modifier.padding(bottom = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Actions are listed in the order the routine holds them. Unlike routines on the home
            // list, they are not sorted.
            routine.actions.forEach { action ->
                ActionRow(action)
            }
            Spacer(Modifier.height(20.dp))
            // This uses the same running gate as the row button, so the sheet cannot start a
            // routine that is already running.
            GradientButton(if (running) "Starting…" else "Run mode", onRun, enabled = !running)
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * displayText is the bold first line and title the muted second line. The icon comes from
 * actionIcon applied to action.type.
 */
@Composable
private fun ActionRow(action: RoutineAction) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(actionIcon(action.type), contentDescription = null, modifier = Modifier.size(22.dp), tint = cyan)
        Spacer(Modifier.width(13.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(action.displayText, fontWeight = FontWeight.SemiBold)
            Text(action.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * Type strings are matched exactly and case-sensitively. Any unlisted or differently spelled type
 * falls back to the generic apps icon.
 */
private fun actionIcon(type: String) = when (type) {
    "SignalRgb", "OpenRgb" -> Icons.Default.Palette
    "OpenSpotify" -> Icons.Default.MusicNote
    "WallpaperEngine", "ChangeWallpaper" -> Icons.Default.Image
    "LaunchGame" -> Icons.Default.SportsEsports
    "OpenUrl" -> Icons.Default.Language
    else -> Icons.Default.Apps
}

/**
 * Done and a tap outside only close the dialog. Disconnect sits in the dismiss slot but calls
 * onDisconnect, so it is the only control here that changes app state.
 */
@Composable
private fun SettingsDialog(state: AppUiState, onDismiss: () -> Unit, onDisconnect: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { TextButton(onClick = onDisconnect) { Text("Disconnect") } },
        title = { Text("Settings") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Connected PC", fontWeight = FontWeight.Bold)
                // This falls back from the machine name to the stored base URL, and to an empty
                // line when there is neither status nor connection.
                Text(state.status?.machineName ?: state.connection?.baseUrl.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(18.dp))
                Text("The Windows app remains the source of truth for modes and actions.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}

/**
 * Appears as the only entry under the title when the routine list is empty.
 */
@Composable
private fun EmptyModes() {
    GlassCard {
        Text("No modes are available yet", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(7.dp))
        Text("Create a mode in PC Rituals on Windows, then it will appear here.", color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp)
    }
}

/**
 * Used only by the readiness checklist: a fixed-size cyan icon beside a bold title and a smaller
 * muted line.
 */
@Composable
private fun SetupRow(icon: ImageVector, title: String, body: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(27.dp), tint = cyan)
        Spacer(Modifier.width(14.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}
