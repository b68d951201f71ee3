/*
 * Holds one tour page's kind along with its title and detail text.
 */
package com.braratia.app.ui.tour

internal data class TourPage(val kind: TourKind, val title: String, val detail: String)
