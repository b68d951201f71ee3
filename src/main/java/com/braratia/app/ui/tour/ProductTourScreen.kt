/*
 * Shows the product tour: a pager with one page per entry in Pages, a row of progress dots, and
 * one button that either moves to the next page or finishes. The pager state alone decides which
 * page is current. The dots, the button label and the button's action all read pager.currentPage,
 * so they change together whether the user swipes or taps Next. onComplete is called only from the
 * last page.
 */
package com.braratia.app.ui.tour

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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.braratia.app.model.PcConnection
import com.braratia.app.ui.BrandTheme
import com.braratia.app.ui.GradientButton
import kotlinx.coroutines.launch

/** One page per TourKind, in the order the tour shows them. */
internal val Pages: List<TourPage> = listOf(
    TourPage(
        TourKind.Power,
        "Control power",
        "Wake, sleep or shut down your PC from the power button.",
    ),
    TourPage(
        TourKind.Favorites,
        "Keep favorites close",
        "Tap the heart on a mode to pin it to the top, and to the widget and launcher shortcuts.",
    ),
    TourPage(
        TourKind.Modes,
        "Run your modes",
        "Run a mode, or switch to it from the previous one, and see each action it takes.",
    ),
)

/**
 * Maps each TourKind to its icon with an exhaustive when, so a new kind will not compile until it
 * is given one. The page's title and detail are centered beneath the icon.
 */
@Composable
internal fun TourPageContent(page: TourPage) {
    val c = BrandTheme.colors
    val icon = when (page.kind) {
        TourKind.Power -> Icons.Default.PowerSettingsNew
        TourKind.Favorites -> Icons.Default.Favorite
        TourKind.Modes -> Icons.Default.Bolt
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            Modifier.size(96.dp).background(c.cyan.copy(alpha = 0.12f), RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, tint = c.cyan, modifier = Modifier.size(48.dp))
        }
        Spacer(Modifier.height(28.dp))
        Text(page.title, color = c.foreground, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(
            page.detail,
            color = c.muted,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
    }
}

@Composable
fun ProductTourScreen(connection: PcConnection, onComplete: () -> Unit) {
    val c = BrandTheme.colors
    // The page count comes from Pages.size, so adding a page needs no change here.
    val pager = rememberPagerState { Pages.size }
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the current page; with three pages it is true only at
    // index 2.
    val lastPage = pager.currentPage == Pages.lastIndex

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        // connection is used only for this line, which shows its base URL.
        Text(
            "Linked to ${connection.baseUrl}",
            color = c.muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)
        )
        // weight(1f) gives the pager all the height left after the header text, the dots and the
        // button.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f),
            pageContent = ComposableSingletonsProductTourScreenKt.pageContent
        )
        // One dot per page. The current dot is 24 dp wide and the rest 8 dp, as in onboarding.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally)
        ) {
            // Dots up to and including the current page are filled cyan and the rest are subtle.
            // For example, on page 1 of three, dots 0 and 1 are cyan, dot 1 is 24 dp wide, and dot
            // 2 is 8 dp and subtle.
            repeat(Pages.size) { index ->
                Box(
                    Modifier
                        .width(if (index == pager.currentPage) 24.dp else 8.dp)
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(if (index <= pager.currentPage) c.cyan else c.subtleFill)
                )
            }
        }
        // On the last page the button reads Get Started and calls onComplete. On any other page it
        // reads Next and launches scrollToNextPage in the remembered coroutine scope.
        GradientButton(
            if (lastPage) "Get Started" else "Next",
            onClick = { if (lastPage) onComplete() else scope.launch { scrollToNextPage(pager) } },
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
        )
    }
}
