/*
 * Serializable outcome of one routine action, with optional error text.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ActionResult(
    val action: RoutineAction,
    val success: Boolean,
    val error: String? = null,
)
