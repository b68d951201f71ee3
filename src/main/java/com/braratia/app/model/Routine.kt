/*
 * Serializable named routine holding an ordered list of actions.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Routine(
    val name: String,
    val actions: List<RoutineAction>,
)
