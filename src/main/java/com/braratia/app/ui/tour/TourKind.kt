/*
 * Names the three kinds of page in the product tour.
 */
package com.braratia.app.ui.tour

internal enum class TourKind { Power, Favorites, Modes }
