/*
 * Serializable outcome of a routine switch: previous mode's close result plus the started mode's
 * run result.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutineSwitchResult(
    val routine: String,
    val success: Boolean,
    val closedPreviousMode: ModeCloseResult,
    val startedMode: RoutineRunResult,
)
