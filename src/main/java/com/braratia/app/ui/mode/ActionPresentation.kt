/*
 * Bundles the title, icon, value, value heading and explanation shown for one action.
 */
package com.braratia.app.ui.mode

import androidx.compose.ui.graphics.vector.ImageVector

data class ActionPresentation(
    val title: String,
    val icon: ImageVector,
    val value: String,
    val valueTitle: String,
    val explanation: String
)
