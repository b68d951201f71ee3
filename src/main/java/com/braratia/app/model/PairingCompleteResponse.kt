/*
 * Serializable holder for one token string; decoding fails if token is absent.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingCompleteResponse(val token: String)
