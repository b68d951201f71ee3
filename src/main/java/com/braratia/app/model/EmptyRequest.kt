/*
 * Serializable singleton with no fields, so it encodes as an empty object.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data object EmptyRequest
