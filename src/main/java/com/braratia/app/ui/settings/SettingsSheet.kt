/*
 * Builds the settings bottom sheet, which hosts a main settings list and four sub-screens: help,
 * privacy, terms and support. A saved enum value picks which screen is drawn inside one sheet, and
 * each sub-screen's back action sets it to Main again. The main list builds its rows from item
 * builders taken from state, the view model and the context. The help screen collects a
 * network-readiness flow to show whether Wi-Fi is connected. It then shows setup steps built from
 * shared section and row composables.
 */
package com.braratia.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.braratia.app.AppUiState
import com.braratia.app.AppViewModel
import com.braratia.app.ui.BrandPalette
import com.braratia.app.ui.BrandTheme
import com.braratia.app.ui.CircularGlassIconButton
import com.braratia.app.ui.GlassCard
import com.braratia.app.ui.SecondaryGlassButton
import com.braratia.app.ui.onboarding.NetworkReadiness
import com.braratia.app.ui.onboarding.networkReadiness

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(state: AppUiState, vm: AppViewModel, onDismiss: () -> Unit) {
    // rememberSaveable keeps the current sub-screen across configuration changes, such as
    // rotation. The sheet therefore reopens on the same page instead of going back to Main.
    var screen by rememberSaveable { mutableStateOf(SettingsScreen.Main) }
    val colors = BrandTheme.colors

    // skipPartiallyExpanded opens the sheet straight to full height. The drag handle is removed
    // because the header row has its own close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.background,
        contentColor = colors.foreground,
        dragHandle = null
    ) {
        // Only one screen is composed at a time. Leaving a sub-screen drops its composition, and
        // with it any state it remembered.
        when (screen) {
            // Main gets a navigation callback that writes the chosen screen. Every other branch
            // only gets a back action that resets to Main, so all navigation is one level deep.
            SettingsScreen.Main -> SettingsContent(state, vm, { screen = it }, onDismiss)
            SettingsScreen.Help -> HelpAndSetupScreen(onBack = { screen = SettingsScreen.Main })
            SettingsScreen.Privacy -> PrivacyPolicyScreen(onBack = { screen = SettingsScreen.Main })
            SettingsScreen.Terms -> TermsOfUseScreen(onBack = { screen = SettingsScreen.Main })
            SettingsScreen.Support -> SupportScreen(onBack = { screen = SettingsScreen.Main })
        }
    }
}

@Composable
private fun SettingsContent(
    state: AppUiState,
    vm: AppViewModel,
    onNavigate: (SettingsScreen) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = BrandTheme.colors
    val context = LocalContext.current
    // The builders are created during composition, while context and colors can be read. Their
    // results are invoked later inside the LazyColumn's list scope to add items.
    val accountItems = SettingsAccountItem(colors, state)
    val navigationItems = SettingsNavigationRowsItem(onNavigate, colors)
    val privacyLinkItems = SettingsPrivacyLinkItem(context, colors)

    // fillMaxHeight(0.94f) takes 94% of the height the sheet offers. systemBarsPadding keeps the
    // first and last rows clear of the status and navigation bars.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.94f)
            .systemBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            SettingsHeaderItem(colors, onDismiss)
        }

        // Each builder result is called in the list scope, so it can add any number of items
        // itself, not just one.
        accountItems()

        navigationItems()

        privacyLinkItems()

        item {
            // The builder's result is called with this item's scope. It adds content to this one
            // item, unlike the calls above, which add whole items to the list.
            SettingsTermsItem(context, colors)(this)
        }

        item {
            // Reset gets onDismiss as well as the view model, so it can close the sheet after
            // acting.
            SettingsResetItem(vm, onDismiss)(this)
        }
    }
}

@Composable
private fun SettingsHeaderItem(colors: BrandPalette, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take all free width, which pushes the close button to the
        // row's end.
        Text(
            "Settings",
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            style = MaterialTheme.typography.headlineMedium,
        )
        CircularGlassIconButton(
            icon = Icons.Default.Close,
            contentDescription = "Close",
            onClick = onDismiss,
            modifier = Modifier.size(40.dp),
        )
    }
}

@Composable
internal fun SettingsNavigationRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    val colors = BrandTheme.colors
    // clickable comes before padding, so the whole padded 16dp area is the tap target, not just
    // the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(colors.cyan.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description, so accessibility services read only the title
            // and subtitle texts.
            Icon(icon, null, tint = colors.cyan)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the texts all the width left after the icon box and spacer. This keeps
        // the chevron pinned at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.foreground, fontWeight = FontWeight.Bold)
            Text(subtitle, color = colors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Default.ChevronRight, null, tint = colors.muted)
    }
}

@Composable
internal fun ConnectionRow(label: String, value: String) {
    val colors = BrandTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            color = colors.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(16.dp))
        // Only the value is weighted and limited to one line. The label keeps its natural width,
        // and a long value is cut with an ellipsis instead of wrapping.
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun HelpAndSetupScreen(onBack: () -> Unit) {
    val colors = BrandTheme.colors
    val context = LocalContext.current
    // remember(context) keeps the same flow object across recompositions, so collectAsState does
    // not resubscribe each time. A default NetworkReadiness() is shown until the flow first emits.
    val readiness = remember(context) { context.networkReadiness() }.collectAsState(
        initial = NetworkReadiness()
    ).value

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.94f)
            .systemBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            HelpSetupHeaderItem(onBack, colors)
        }

        item {
            HelpSetupStatusItem(readiness)
        }

        // Each step section is its own lazy item, so the list composes them separately as they
        // scroll into view.
        item { HelpSetupStepsItem1() }
        item { HelpSetupStepsItem2() }
        item { HelpSetupStepsItem3() }
        item { HelpSetupNetworkItem(context) }
    }
}

@Composable
private fun HelpSetupHeaderItem(onBack: () -> Unit, colors: BrandPalette) {
    // The help screen reuses LegalHeader, so its back arrow and title look the same as on the
    // legal pages.
    LegalHeader(title = "Help & Setup", onBack = onBack)
}

@Composable
private fun HelpSetupStatusItem(readiness: NetworkReadiness) {
    NetworkReadinessCard(readiness)
}

@Composable
private fun HelpSetupStepsItem1() {
    HelpSection("1. Pair with your PC") {
        HelpRow(
            Icons.Default.Computer,
            "Start the Windows agent",
            "Open the agent on your PC and keep this phone and the PC on the same network."
        )
        HelpRow(
            Icons.Default.QrCodeScanner,
            "Scan or enter the code",
            "Scan the pairing QR code, or enter the PC address and the six-digit pairing code."
        )
    }
}

@Composable
private fun HelpSetupStepsItem2() {
    HelpSection("2. Run modes") {
        HelpRow(Icons.Default.TouchApp, "Open a mode", "Tap a mode to see the actions it runs on your PC.")
        HelpRow(
            Icons.Default.PlayArrow,
            "Run or Switch",
            "Run starts the mode. Switch closes the previous mode, then starts this one."
        )
        HelpRow(Icons.Default.Favorite, "Favorites", "Tap the heart to add a mode to your favorites.")
    }
}

@Composable
private fun HelpSetupStepsItem3() {
    HelpSection("3. Power and widgets") {
        HelpRow(
            Icons.Default.PowerSettingsNew,
            "Power",
            "The power button wakes your PC with Wake-on-LAN to its saved MAC address, or puts it to sleep or shuts it down."
        )
        HelpRow(
            Icons.Default.Widgets,
            "Widgets and shortcuts",
            "Home screen widgets and launcher shortcuts run your favorite modes and power actions."
        )
    }
}

@Composable
private fun HelpSetupNetworkItem(context: Context) {
    HelpSection("Network") {
        HelpRow(
            Icons.Default.Wifi,
            "Same Wi-Fi",
            "The app talks to your PC over the local network, so keep both on the same Wi-Fi."
        )
        // The button launches the system Wi-Fi settings screen using the context of the
        // composition that hosts this sheet.
        SecondaryGlassButton(
            text = "Open Wi-Fi Settings",
            onClick = { context.startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)) },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = Icons.Default.Wifi,
        )
    }
}

@Composable
private fun NetworkReadinessCard(readiness: NetworkReadiness) {
    val colors = BrandTheme.colors
    GlassCard(border = colors.cyan.copy(alpha = 0.55f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(colors.cyan.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Wifi, null, tint = colors.cyan)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                // The single wifi flag picks both the title and the body below it. The two texts
                // always agree.
                Text(
                    if (readiness.wifi) "Wi-Fi connected" else "Wi-Fi not connected",
                    color = colors.foreground,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (readiness.wifi) {
                        "Make sure your Windows PC is connected to this same local network."
                    } else {
                        "Connect this phone and your PC to the same Wi-Fi network."
                    },
                    color = colors.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@Composable
private fun HelpSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = BrandTheme.colors
    // The section title sits above the card, outside it, with 10dp between them. Rows inside the
    // card are 16dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            title,
            color = colors.muted,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )
        GlassCard(padding = 16.dp) {
            // content runs with ColumnScope as its receiver, so callers can use column modifiers
            // such as weight or align.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) { content() }
        }
    }
}

@Composable
private fun HelpRow(icon: ImageVector, title: String, body: String) {
    val colors = BrandTheme.colors
    // Top alignment keeps the icon level with the title when the body text wraps onto several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        // The 26dp box minus 3dp of padding on each side leaves a 20dp glyph. This lines its top
        // up more closely with the bold title text.
        Icon(icon, null, Modifier.size(26.dp).padding(3.dp), tint = colors.cyan)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = colors.foreground, fontWeight = FontWeight.Bold)
            Text(
                body,
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
