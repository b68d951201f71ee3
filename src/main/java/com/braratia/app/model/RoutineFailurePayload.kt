/*
 * Holds a failed routine run result or a switch result under one sealed type.
 */
package com.braratia.app.model

sealed interface RoutineFailurePayload {
    data class Run(val result: RoutineRunResult) : RoutineFailurePayload

    data class Switch(val result: RoutineSwitchResult) : RoutineFailurePayload
}
