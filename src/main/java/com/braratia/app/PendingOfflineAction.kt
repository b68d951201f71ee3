/*
 * Pairs one routine name with its ModeOperation, and AppUiState holds at most one.
 */
package com.braratia.app

data class PendingOfflineAction(
    val routineName: String,
    val operation: ModeOperation
)
