/*
 * Saves the MCP server list, then invalidates one server in the client when an id is given.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.McpServerConfig

internal suspend fun AppViewModel.persistMcpServers(servers: List<McpServerConfig>, invalidatedServerId: String?) {
    mcpServerStore.save(servers)
    invalidatedServerId?.let { id -> mcpClient.invalidate(id) }
}
