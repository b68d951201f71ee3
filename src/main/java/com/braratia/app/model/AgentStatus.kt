/*
 * Serializable agent status snapshot; every field is required except agentUptimeSeconds, which
 * defaults to null.
 */
package com.braratia.app.model

import kotlinx.serialization.Serializable

@Serializable
data class AgentStatus(
    val name: String,
    val status: String,
    val machineName: String,
    val localTime: String,
    val agentUptimeSeconds: Int? = null,
    val version: String
)
