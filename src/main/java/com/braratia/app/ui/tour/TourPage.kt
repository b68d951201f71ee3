package com.braratia.app.ui.tour

/**
 * Data class: pages with equal kind, title and detail compare equal.
 */
private data class TourPage(val kind: TourKind, val title: String, val detail: String)
