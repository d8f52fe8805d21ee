/*
 * Immutable snapshot of the MCP screen: the configured servers, the local server's config and
 * status, the tunnel status, and nullable server ids plus a message. Every field defaults, so
 * McpUiState() is a valid empty state.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.LocalMcpServerConfig
import com.pelvavo.mobile.data.LocalMcpServerStatus
import com.pelvavo.mobile.data.McpServerConfig
import com.pelvavo.mobile.data.McpTunnelStatus

data class McpUiState(
    val servers: List<McpServerConfig> = emptyList(),
    val localConfig: LocalMcpServerConfig = LocalMcpServerConfig(),
    val localStatus: LocalMcpServerStatus = LocalMcpServerStatus(),
    val tunnelStatus: McpTunnelStatus = McpTunnelStatus(),
    val testingServerId: String? = null,
    val statusServerId: String? = null,
    val statusMessage: String? = null,
)
