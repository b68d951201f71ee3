/*
 * Serializable close outcome with a required success flag and an optional routine, defaulting to
 * null.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ModeCloseResult(
    val routine: String? = null,
    val success: Boolean
)
