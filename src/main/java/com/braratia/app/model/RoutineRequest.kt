/*
 * A serializable request that holds only the name of a routine.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutineRequest(
    val name: String,
)
