/*
 * Serializable connection settings; macAddress is optional and defaults to null.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PcConnection(
  val baseUrl: String,
  val token: String,
  val macAddress: String? = null,
)
