package com.braratia.app.ui.tour

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

/** Page content of the product tour pager, shared across recompositions. */
object ComposableSingletonsProductTourScreenKt {
  /**
   * Page index reads Pages directly, so the pager's page count must not exceed Pages.
   */
  internal val pageContent: @Composable PagerScope.(Int) -> Unit =
      { page -> TourPageContent(Pages[page]) }
}
