/*
 * Inserts or replaces one MCP server config by id, saves the list and invalidates that server in
 * the client.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.McpServerConfig

internal suspend fun AppViewModel.saveMcpServerConfig(normalized: McpServerConfig): List<McpServerConfig> {
    val current = _mcpUiState.value.servers
    // Sorting ignores case, so "alpha" comes before "Beta".
    val updated = current.filterNot { it.id == normalized.id }
        .plus(normalized)
        .sortedBy { it.name.lowercase() }
    mcpServerStore.save(updated)
    mcpClient.invalidate(normalized.id)
    return updated
}
