/*
 * Builds the home screen from one AppUiState snapshot and the AppViewModel. The screen is a
 * scrolling list with a header, the PC status, an optional message, favorites and one card per
 * routine, with a routine sheet, two alert dialogs and two sheets layered over it. What appears is
 * decided from state on each recomposition. The only local state is the selected routine name and
 * the two sheet flags, which HomeScreen owns and hands down to the list items and sheets. Taps
 * reach the view model through small handler objects such as RunRoutine and SwitchRoutine, built
 * at each click site, while a refresh loop runs for as long as the screen stays composed.
 */
package com.braratia.app.ui.home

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.model.Routine
import com.braratia.app.ui.BrandMark
import com.braratia.app.ui.BrandTheme
import com.braratia.app.ui.CircularGlassIconButton
import com.braratia.app.ui.GlassCard
import com.braratia.app.ui.GradientButton
import com.braratia.app.ui.PulsingStatusIndicator
import com.braratia.app.ui.SecondaryGlassButton
import com.braratia.app.ui.mode.actionBadges
import com.braratia.app.ui.mode.compactActionSummary
import com.braratia.app.ui.mode.presentation
import com.braratia.app.ui.onboarding.NetworkReadiness
import com.braratia.app.ui.onboarding.networkReadiness
import com.braratia.app.ui.settings.SettingsSheet

/**
 * Takes state as a plain parameter, so every change to AppUiState recomposes the screen from here
 * down. The dialogs and sheets are composed after the list, and each appears only while its part
 * of state or its local flag calls for it.
 */
@Composable
fun HomeScreen(state: AppUiState, vm: AppViewModel) {
    // Holds a routine's name rather than the Routine itself. The open sheet is therefore looked up
    // again in the newest state.routines on each recomposition, and it stops showing if that
    // routine leaves the list.
    val selectedRoutineName = remember { mutableStateOf("") }
    // Both sheet flags start false and are handed to HeaderItem. The lambda given to each sheet
    // below sets its flag back to false.
    val showPowerControls = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // remember keyed on context keeps one flow per context, so recomposition does not subscribe
    // again. NetworkReadiness() is the value until the flow first emits.
    val networkState = remember(context) { context.networkReadiness() }.collectAsState(NetworkReadiness())
    // refreshLoop reads this holder instead of the captured parameter, so it always sees the
    // newest state without the effect restarting on every change.
    val currentState = rememberUpdatedState(state)

    // Keyed on vm only, so the loop starts once per view model and restarts only if vm changes. It
    // is cancelled when HomeScreen leaves composition.
    LaunchedEffect(vm) { refreshLoop(vm, currentState) }

    // Keeps the order of state.routines, not the order of the favorite set, and drops favorite
    // names that match no routine. For example, routines Work, Game and Read with favorites Read
    // and Work give Work, Read.
    val favorites = state.routines.filter { it.name in state.favoriteRoutineNames }

    // Items are added in a fixed order: header, PC status, the message if any, favorites if any,
    // the routines heading, then one ModeCard per routine.
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { HeaderItem(showPowerControls, showSettings) }
        item { PcStatusItem(state, vm, networkState) }
        // A null message adds no item at all, rather than an empty card.
        state.message?.let { message ->
            item { MessageItem(message) }
        }
        // With no favorites, no item is added for them.
        if (favorites.isNotEmpty()) {
            item { FavoritesItem(favorites, state, vm, selectedRoutineName) }
        }
        item { SectionHeadingItem(state) }
        // No key is given, so cards are identified by their position in the list. NoContentType
        // gives every card a null content type.
        items(state.routines, contentType = NoContentType) { routine ->
            ModeCard(routine, state, vm, selectedRoutineName)
        }
    }

    // Shows the sheet for the first routine whose name equals the selection; when none matches,
    // nothing is composed. Dismissing writes an empty name through setSelectedRoutineName.
    state.routines.firstOrNull { it.name == selectedRoutineName.value }?.let { routine ->
        RoutineSheet(
            routine = routine,
            state = state,
            vm = vm,
            onDismiss = { setSelectedRoutineName(selectedRoutineName, "") },
        )
    }

    // The offline dialog stays up for as long as state holds a pending action. Tapping outside and
    // the Dismiss button share the same DismissOfflineAction handler, so they behave alike.
    state.pendingOfflineAction?.let { pending ->
        AlertDialog(
            onDismissRequest = DismissOfflineAction(vm),
            title = { Text("PC is offline") },
            text = { Text("${pending.routineName} needs your PC to be online.") },
            confirmButton = {
                TextButton(onClick = PerformPendingOfflineAction(vm)) {
                    // WakeRunLabel wraps the pending action, and its Label draws the confirm
                    // button's text inside that scope.
                    with(WakeRunLabel(pending)) { Label() }
                }
            },
            dismissButton = {
                Row {
                    // Wake only and Dismiss sit together in the dismiss slot, each with its own
                    // handler.
                    TextButton(onClick = WakeOnly(vm)) { Text("Wake only") }
                    TextButton(onClick = DismissOfflineAction(vm)) { Text("Dismiss") }
                }
            },
        )
    }

    // Lists one line per failed action, then the close warning when there is one. Tapping outside
    // and the button both call dismissFailureDetails.
    state.failureDetails?.let { details ->
        AlertDialog(
            onDismissRequest = vm::dismissFailureDetails,
            title = { Text(details.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Mode: ${details.modeName}", fontWeight = FontWeight.SemiBold)
                    details.failedActions.forEach {
                        // Each line reads title (displayText): error, falling back to Unknown
                        // error when the action has none, e.g. Lights (Office): Unknown error.
                        Text("${it.action.title} (${it.action.displayText}): ${it.error ?: "Unknown error"}")
                    }
                    details.closeWarning?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = vm::dismissFailureDetails) { Text("Dismiss") }
            },
        )
    }

    // Clearing the flag in onDismiss removes the sheet from composition on the next pass.
    if (showPowerControls.value) {
        PowerControlsSheet(state, vm, onDismiss = { showPowerControls.value = false })
    }

    // The trailing lambda given to SettingsSheet clears the flag the same way.
    if (showSettings.value) {
        SettingsSheet(state, vm) { showSettings.value = false }
    }
}

/**
 * Lays out the brand mark, then a title that takes all spare width through weight(1f), which
 * pushes the power and settings buttons to the end. The header only calls back and holds no state.
 */
@Composable
internal fun HomeHeader(onOpenPowerControls: () -> Unit, onOpenSettings: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandMark(40)
        Spacer(Modifier.width(12.dp))
        Text(
            text = "Home modes",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        CircularGlassIconButton(
            icon = Icons.Default.PowerSettingsNew,
            contentDescription = "Power controls",
            onClick = onOpenPowerControls,
        )
        Spacer(Modifier.width(8.dp))
        CircularGlassIconButton(
            icon = Icons.Default.Settings,
            contentDescription = "Settings",
            onClick = onOpenSettings,
        )
    }
}

/**
 * Online is decided only by state.status being non-null. Wi-Fi is a separate input and never
 * changes the online label. The refresh button is disabled while state.refreshing is true, so no
 * second refresh can start from here while one runs.
 */
@Composable
internal fun PcStatusCard(state: AppUiState, wifiConnected: Boolean, onRefresh: () -> Unit) {
    val c = BrandTheme.colors
    val online = state.status != null
    GlassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PulsingStatusIndicator(active = online)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Shows the machine name when a status exists, else PC offline. The label below
                // follows the same flag, using cyan when online and a fixed color when offline.
                Text(
                    text = state.status?.machineName ?: "PC offline",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (online) "Online" else "Offline",
                    color = if (online) c.cyan else Color(0xFFF59E0B),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (wifiConnected) "Wi-Fi connected" else "Wi-Fi not connected",
                    color = c.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            CircularGlassIconButton(
                icon = Icons.Default.Refresh,
                contentDescription = "Refresh",
                onClick = onRefresh,
                enabled = !state.refreshing,
            )
        }
    }
}

/**
 * Lists each favorite as a tappable card that calls onSelectRoutine, with its own play button. The
 * play button goes straight to RunRoutine, not through the selection.
 */
@Composable
internal fun FavoritesSection(
    favorites: List<Routine>,
    state: AppUiState,
    vm: AppViewModel,
    onSelectRoutine: (Routine) -> Unit,
) {
    val c = BrandTheme.colors
    // Busy while any routine runs or switches. In that case every play button here is disabled,
    // not only the one for the active routine.
    val busy = state.runningRoutine != null || state.switchingRoutine != null
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Favorites", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        favorites.forEach { routine ->
            GlassCard(modifier = Modifier.clickable { onSelectRoutine(routine) }, padding = 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = routine.name,
                        modifier = Modifier.weight(1f),
                        color = c.foreground,
                        fontWeight = FontWeight.SemiBold,
                    )
                    CircularGlassIconButton(
                        icon = Icons.Default.PlayArrow,
                        contentDescription = "Run ${routine.name}",
                        onClick = RunRoutine(vm, routine),
                        enabled = !busy,
                    )
                }
            }
        }
    }
}

/**
 * The 8 dp top padding adds to the list's 14 dp spacing, leaving 22 dp above the heading.
 */
@Composable
internal fun SectionHeading(title: String, subtitle: String) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = BrandTheme.colors.muted)
    }
}

/**
 * Wraps the message in a GlassCard using the body text style.
 */
@Composable
internal fun InlineMessage(message: String) {
    GlassCard {
        Text(message, style = MaterialTheme.typography.bodyMedium, color = BrandTheme.colors.foreground)
    }
}

/**
 * One routine card. Tapping the card selects the routine, the heart toggles its favorite, and the
 * footer shows either the current phase or the Run and Switch buttons.
 */
@Composable
private fun ModeCard(
    routine: Routine,
    state: AppUiState,
    vm: AppViewModel,
    selectedRoutineName: MutableState<String>,
) {
    val c = BrandTheme.colors
    // busy covers any running or switching routine, while active holds only when that routine is
    // this card's, compared by name. A card that is busy but not active keeps its buttons
    // disabled; an active card hides them.
    val favorite = routine.name in state.favoriteRoutineNames
    val busy = state.runningRoutine != null || state.switchingRoutine != null
    val active = state.runningRoutine == routine.name || state.switchingRoutine == routine.name

    // SelectRoutine receives the shared selection holder, which is how a tap on the card reaches
    // the RoutineSheet in HomeScreen.
    GlassCard(modifier = Modifier.clickable(onClick = SelectRoutine(routine, selectedRoutineName))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = routine.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = routine.compactActionSummary(),
                    style = MaterialTheme.typography.bodySmall,
                    color = c.muted,
                )
            }
            // The icon and its content description both follow the favorite flag, and the
            // description names the routine.
            IconButton(onClick = ToggleFavorite(vm, routine)) {
                Icon(
                    imageVector = if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (favorite) {
                        "Remove ${routine.name} from favorites"
                    } else {
                        "Add ${routine.name} to favorites"
                    },
                    tint = c.cyan,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // At most three badges show, the first three that actionBadges returns; any after
            // those are not drawn.
            routine.actionBadges().take(3).forEach { badge ->
                Row(
                    modifier = Modifier
                        .background(c.subtleFill, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(badge.icon, null, modifier = Modifier.size(14.dp), tint = c.cyan)
                    Spacer(Modifier.width(4.dp))
                    Text(badge.label, style = MaterialTheme.typography.labelSmall, color = c.muted)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // While active, the footer shows the phase's text followed by an ellipsis. When
        // operationPhase is null, the footer is empty.
        if (active) {
            state.operationPhase?.let {
                Text(
                    text = "$it…",
                    color = c.cyan,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        } else {
            // Equal weights give each button half the row, and both are disabled while any routine
            // is busy.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryGlassButton(
                    "Run",
                    RunRoutine(vm, routine),
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
                SecondaryGlassButton(
                    "Switch",
                    SwitchRoutine(vm, routine),
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
            }
        }
    }
}

/**
 * Bottom sheet that lists each action of the routine with its presentation, then Run and Switch.
 * The column scrolls because the number of actions has no upper bound.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RoutineSheet(
    routine: Routine,
    state: AppUiState,
    vm: AppViewModel,
    onDismiss: () -> Unit,
) {
    val c = BrandTheme.colors
    val busy = state.runningRoutine != null || state.switchingRoutine != null

    // onDismissRequest goes straight to the caller's onDismiss, the same callback the buttons
    // below call first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = c.background,
        contentColor = c.foreground,
        dragHandle = {
            BottomSheetDefaults.DragHandle(color = c.muted.copy(alpha = 0.55f))
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = routine.name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // presentation() supplies the icon, title, value title, value and explanation for each
            // action, in routine order.
            routine.actions.forEach { action ->
                val presentation = action.presentation()
                Row(verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .background(c.subtleFill, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(presentation.icon, null, tint = c.cyan) }
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(presentation.title, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = presentation.valueTitle,
                            style = MaterialTheme.typography.labelSmall,
                            color = c.muted,
                        )
                        Text(presentation.value, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            text = presentation.explanation,
                            style = MaterialTheme.typography.bodySmall,
                            color = c.muted,
                        )
                    }
                }
            }
            // onDismiss runs before the handler, so the sheet is closed first and then the
            // RunRoutine or SwitchRoutine handler is built and invoked. Both buttons are disabled
            // while busy.
            GradientButton(
                "Run",
                onClick = {
                    onDismiss()
                    RunRoutine(vm, routine).invoke()
                },
                enabled = !busy,
            )
            SecondaryGlassButton(
                "Switch",
                onClick = {
                    onDismiss()
                    SwitchRoutine(vm, routine).invoke()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
    }
}

/**
 * These helpers write a state holder's value, and each write recomposes every reader of that
 * holder.
 */
internal fun setSelectedRoutineName(state: MutableState<String>, name: String) {
    state.value = name
}

internal fun setShowPowerControls(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowSettings(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading value here subscribes the calling composition to later changes of the holder.
 */
internal fun readNetwork(state: State<NetworkReadiness>): NetworkReadiness = state.value

internal fun readAppState(state: State<AppUiState>): AppUiState = state.value
