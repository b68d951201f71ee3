/*
 * Animates a pager forward one page from its current page.
 */
package com.braratia.app.ui.tour

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pager: PagerState) {
  pager.animateScrollToPage(pager.currentPage + 1)
}
