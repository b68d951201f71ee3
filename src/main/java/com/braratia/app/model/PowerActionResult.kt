/*
 * Serializable outcome of a power action, with an optional error defaulting to null.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PowerActionResult(
  val action: String,
  val success: Boolean,
  val dryRun: Boolean,
  val delaySeconds: Int,
  val message: String,
  val error: String? = null,
)
