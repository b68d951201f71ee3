/*
 * A serializable routine outcome. Stages defaults to empty, so decoded input may leave it out.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutineRunResult(
    val routine: String,
    val success: Boolean,
    val results: List<ActionResult>,
    val stages: List<RoutineStageResult> = emptyList(),
)
