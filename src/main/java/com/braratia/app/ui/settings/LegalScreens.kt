/*
 * Builds three scrollable Jetpack Compose settings screens: a privacy policy, terms of use and a
 * support page. The two legal screens pass a title, a web address and a fixed list of title/body
 * sections into one private renderer. That renderer lays out a shared header, an effective-date
 * line, one block per section and a button that opens the web copy. The support screen repeats the
 * same column sizing and section styling by hand, with fixed text and two actions: one launches an
 * email app, the other opens a web page. Every screen reads the Android context during composition
 * but uses it only inside click handlers, and each takes a back callback that the header's back
 * button invokes.
 */
package com.braratia.app.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braratia.app.ui.BrandTheme
import com.braratia.app.ui.CircularGlassIconButton
import com.braratia.app.ui.GradientButton
import com.braratia.app.ui.SecondaryGlassButton

/**
 * One date string feeds the "Effective" line of both legal screens, so editing it changes the
 * privacy policy and the terms together.
 */
private const val EFFECTIVE_DATE = "July 8, 2026"
/**
 * These three web addresses go straight into Uri.parse and an ACTION_VIEW intent, so each must
 * stay an absolute URL with its scheme for a browser to match it.
 */
private const val PRIVACY_URL = "https://app-legal.example/privacy"
private const val TERMS_URL = "https://app-legal.example/terms"
private const val SUPPORT_URL = "https://app-legal.example/support"
/**
 * Interpolated into the contact sections of both lists and, unescaped, into the mailto URI of the
 * support email button, where a '?' or '#' inside it would cut the address short.
 */
private const val CONTACT_EMAIL = "support@app-legal.example"

/**
 * One block of a legal document: the title is drawn uppercased as a cyan label and the body as a
 * muted paragraph beneath it.
 */
private data class LegalSection(val title: String, val body: String)

/**
 * List order is on-screen order; the list is built once when the file's properties initialize,
 * with the contact address already baked into the last body.
 */
private val privacySections = listOf(
    LegalSection(
        "Overview",
        "PC Rituals is a companion app for controlling your own Windows PC over your local network. The mobile app is designed so routine execution stays between your phone and your PC. We do not sell your personal information.",
    ),
    LegalSection(
        "Information stored on your device",
        "The mobile app may store your PC address, a pairing token issued by your Windows PC, your PC MAC address when available, cached routine and action names, favorites, recent routines, and setup state. This information is stored on your device and, for widgets and shortcuts, in PC Rituals storage shared with Android widgets and shortcuts.",
    ),
    LegalSection(
        "Information shared with your Windows PC",
        "When you pair or use the app, it sends local-network requests to the PC Rituals Windows agent. These requests may include the temporary pairing code during setup, the saved bearer token after pairing, routine names, power commands such as wake, sleep, shutdown, or cancel shutdown, and status requests. The phone does not execute Windows actions itself; it asks your Windows PC to run the routine saved on that PC.",
    ),
    LegalSection(
        "Camera and local network access",
        "Camera access is used only to scan the pairing QR code shown by PC Rituals on your Windows PC. Local network access is used to find and communicate with the Windows agent on your Wi-Fi network. The QR code contains connection details and a temporary pairing code; it does not contain your permanent bearer token.",
    ),
    LegalSection(
        "Information we do not collect through the mobile app",
        "The mobile app does not include advertising SDKs, does not sell data, and does not use third-party tracking for ads. Routine commands are not sent through a PC Rituals cloud service by the mobile app.",
    ),
    LegalSection(
        "Website and waitlist",
        "If you visit the PC Rituals website, join a waitlist, request support, or contact us, we may receive the information you submit, such as your email address and message. The website may also use basic analytics and hosting logs to understand traffic and keep the service reliable.",
    ),
    LegalSection(
        "Security",
        "Pairing tokens are intended to prevent unauthorized local access to your Windows agent. You should pair only on networks you trust and reset pairing from the Windows app if you believe a device should no longer have access.",
    ),
    LegalSection(
        "Data deletion",
        "You can remove locally stored mobile app data by using Reset pairing in the app or deleting the app from your device. You can reset or invalidate mobile access from the Windows PC Rituals app. To request deletion of information you submitted through the website or support channels, contact us.",
    ),
    LegalSection(
        "Children",
        "PC Rituals is not directed to children under 13, and we do not knowingly collect personal information from children.",
    ),
    LegalSection(
        "Changes",
        "We may update this Privacy Policy as PC Rituals changes. The effective date will be updated when we make material changes.",
    ),
    LegalSection(
        "Contact",
        "Questions or requests can be sent to $CONTACT_EMAIL.",
    ),
)

/**
 * Goes through the same renderer as the privacy list, so sections appear top to bottom in the
 * order written here and need no other registration.
 */
private val termsSections = listOf(
    LegalSection(
        "Acceptance",
        "By using PC Rituals, you agree to these Terms. If you do not agree, do not use the app.",
    ),
    LegalSection(
        "What PC Rituals does",
        "PC Rituals lets you pair an Android phone with your own Windows PC and send local-network commands to run saved modes, switch modes, wake the PC, sleep the PC, schedule shutdown, or cancel shutdown.",
    ),
    LegalSection(
        "Your responsibility",
        "You are responsible for the PC, apps, games, files, launchers, lighting tools, wallpaper tools, and network you control with PC Rituals. Review your routines before running them, especially routines that close apps, change state, sleep, or shut down your computer.",
    ),
    LegalSection(
        "Local network and pairing",
        "Use PC Rituals only on networks and devices you trust. Keep pairing codes and paired devices under your control. Reset pairing from the app or Windows agent if you no longer want a device to control your PC.",
    ),
    LegalSection(
        "Availability and compatibility",
        "PC Rituals is provided as-is. We work to support common Windows workflows and integrations, but we do not guarantee that every app, launcher, game, lighting tool, wallpaper tool, network, or PC power state will work every time.",
    ),
    LegalSection(
        "No misuse",
        "Do not use PC Rituals to access, control, disrupt, or modify computers or networks you do not own or do not have permission to use.",
    ),
    LegalSection(
        "Changes",
        "We may update these Terms as PC Rituals changes. The effective date will be updated when we make material changes.",
    ),
    LegalSection(
        "Contact",
        "Questions can be sent to $CONTACT_EMAIL.",
    ),
)

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // Supplies only the privacy title, web address and section list; the layout, date line and web
    // button all come from the shared renderer.
    LegalDocumentScreen(
        title = "Privacy Policy",
        webUrl = PRIVACY_URL,
        onBack = onBack,
        sections = privacySections,
    )
}

@Composable
fun TermsOfUseScreen(onBack: () -> Unit) {
    // Uses the same renderer as the privacy screen with the terms list and terms address, so
    // styling changes made there apply to both documents.
    LegalDocumentScreen(
        title = "Terms of Use",
        webUrl = TERMS_URL,
        onBack = onBack,
        sections = termsSections,
    )
}

/**
 * Copies the legal screens' column settings and section styling instead of calling the shared
 * renderer, so visual changes to those screens must be repeated here to keep them matching.
 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    // Read once during composition and captured by the two button lambdas, which need it to start
    // activities and show a toast.
    val context = LocalContext.current

    // fillMaxHeight(0.94f) takes 94 percent of the available height, e.g. 752dp of an 800dp space,
    // and the system-bar insets are padded inside that box; items sit 22dp apart within a 20dp
    // inner margin.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.94f)
            .systemBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item {
            LegalHeader(title = "Support", onBack = onBack)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same style as a legal section: an uppercased cyan label over a muted body whose
                // line height is scaled by 1.15, so a 20sp line height becomes 23sp.
                Text(
                    "Common setup".uppercase(),
                    color = BrandTheme.colors.cyan,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Start the PC Rituals Windows app, keep your phone and PC on the same local network, allow PC Rituals through Windows Firewall if prompted, then scan the pairing QR code from the mobile app.",
                    color = BrandTheme.colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.15f,
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Second fixed block, with the same label-and-body styling as the one above.
                Text(
                    "Troubleshooting".uppercase(),
                    color = BrandTheme.colors.cyan,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "If pairing fails, confirm both devices are on an office or home network that allows device-to-device traffic. If commands fail, reset pairing from the Windows app and scan a fresh pairing QR code on the phone.",
                    color = BrandTheme.colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.15f,
                )
            }
        }
        item {
            // ACTION_SENDTO with a mailto: URI only matches apps that handle email, so a phone
            // without one gets a message instead. The subject sits inside the URI, so it must stay
            // percent-encoded: "PC%20Rituals%20Support" arrives as "PC Rituals Support".
            GradientButton(
                text = "Email Support",
                onClick = {
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:$CONTACT_EMAIL?subject=PC%20Rituals%20Support"),
                            ),
                        )
                    } catch (_: ActivityNotFoundException) {
                        // Reached only when no installed app accepts the mailto intent; the short
                        // toast is shown in place of letting the exception escape the click
                        // handler.
                        Toast.makeText(context, "No email app is installed.", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Default.Email,
            )
        }
        item {
            // Opens the support web page through the same helper the legal screens use for their
            // web copies.
            SecondaryGlassButton(
                text = "Open Support Page",
                onClick = { context.openExternalUrl(SUPPORT_URL) },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Default.OpenInBrowser,
            )
        }
    }
}

/**
 * Shared body of both legal screens: the header, date line, each section and the web button are
 * separate lazy items, so only the visible ones are composed.
 */
@Composable
private fun LegalDocumentScreen(
    title: String,
    webUrl: String,
    onBack: () -> Unit,
    sections: List<LegalSection>,
) {
    val context = LocalContext.current

    // Uses the same height fraction, insets, padding and spacing as the support screen, so the
    // three screens line up when switching between them.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.94f)
            .systemBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item {
            LegalHeader(title = title, onBack = onBack)
        }
        item {
            // Sits between the header and the sections and reads the single file-level constant,
            // so both documents show the same date.
            Text(
                "Effective $EFFECTIVE_DATE",
                color = BrandTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // One lazy item per section in list order, identified by position; an empty list leaves
        // just the header, the date line and the web button.
        items(sections) { section ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    section.title.uppercase(),
                    color = BrandTheme.colors.cyan,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    section.body,
                    color = BrandTheme.colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.15f,
                )
            }
        }
        item {
            // Opens whichever address the caller passed, so the privacy screen opens the privacy
            // page and the terms screen opens the terms page.
            SecondaryGlassButton(
                text = "Open Web Version",
                onClick = { context.openExternalUrl(webUrl) },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Default.OpenInBrowser,
            )
        }
    }
}

/**
 * Back-button-and-title row shared by all three screens; internal visibility lets other code in
 * the same module reuse it.
 */
@Composable
internal fun LegalHeader(
    title: String,
    onBack: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 40dp circular button calls onBack directly, so navigation is entirely up to the
        // caller's callback; "Back" is its accessibility label.
        CircularGlassIconButton(
            icon = Icons.Default.ChevronLeft,
            contentDescription = "Back",
            onClick = onBack,
            modifier = Modifier.size(40.dp),
        )
        // The 10dp gap keeps the title off the button, and the row centers both vertically.
        Spacer(Modifier.width(10.dp))
        Text(
            title,
            color = BrandTheme.colors.foreground,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

/**
 * Parses the string as given and asks Android for an app that handles ACTION_VIEW on it, which for
 * an https address is usually a browser.
 */
private fun Context.openExternalUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
