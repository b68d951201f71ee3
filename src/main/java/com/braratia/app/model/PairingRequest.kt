/*
 * Serializable wrapper for one code string, encoded under the field name code.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequest(val code: String)
