/*
 * Holds a mode's failed action results and an optional close warning, and derives a one-line
 * summary.
 */
package com.braratia.app.model

data class ModeFailureDetails(
    val title: String,
    val modeName: String,
    val failedActions: List<ActionResult>,
    val closeWarning: String? = null
) {
    /**
     * Falls back in order: first failed action (error null gives "Unknown error"), then
     * closeWarning, then a generic message.
     */
    val summary: String
        get() = failedActions.firstOrNull()?.let { "${it.action.title} failed: ${it.error ?: "Unknown error"}" }
            ?: closeWarning
            ?: "$modeName did not complete successfully."
}
