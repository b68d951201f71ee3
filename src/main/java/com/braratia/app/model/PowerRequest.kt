/*
 * Serializable request carrying a required delay in seconds and an optional dry-run flag.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PowerRequest(
    val dryRun: Boolean = false,
    val delaySeconds: Int,
)
