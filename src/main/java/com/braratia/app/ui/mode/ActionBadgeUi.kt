/*
 * Pairs the label and icon of one action badge in a routine summary.
 */
package com.braratia.app.ui.mode

import androidx.compose.ui.graphics.vector.ImageVector

data class ActionBadgeUi(
    val label: String,
    val icon: ImageVector
)
