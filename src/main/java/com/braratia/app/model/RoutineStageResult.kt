/*
 * Serializable record of one stage's label, success flag and action results.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutineStageResult(
    val stage: String,
    val label: String,
    val success: Boolean,
    val results: List<ActionResult>,
)
