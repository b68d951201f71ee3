/*
 * Holds one immutable snapshot of everything the screens draw. As a data class it compares by
 * value and can be updated with copy().
 */
package com.braratia.app

import com.braratia.app.model.AgentStatus
import com.braratia.app.model.ModeFailureDetails
import com.braratia.app.model.PcConnection
import com.braratia.app.model.Routine

/**
 * The defaults start with loadingStoredState set to true, so the first frame shows the spinner.
 * Once loading ends, a null connection routes to onboarding.
 */
data class AppUiState(
    val loadingStoredState: Boolean = true,
    val connection: PcConnection? = null,
    val status: AgentStatus? = null,
    val routines: List<Routine> = emptyList(),
    val favoriteRoutineNames: Set<String> = emptySet(),
    val refreshing: Boolean = false,
    val pairing: Boolean = false,
    val pairingError: String? = null,
    val tutorialCompleted: Boolean = false,
    val runningRoutine: String? = null,
    val switchingRoutine: String? = null,
    val operationPhase: String? = null,
    val isWaking: Boolean = false,
    val powerAction: String? = null,
    val pendingOfflineAction: PendingOfflineAction? = null,
    val failureDetails: ModeFailureDetails? = null,
    val message: String? = null
)
