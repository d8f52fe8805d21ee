/*
 * Applies a new local MCP server config by stopping the tunnel and server, saving the config, then
 * restarting whichever had been running.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.LocalMcpServerConfig
import com.pelvavo.mobile.data.LocalMcpServerStatus

internal suspend fun AppViewModel.applyLocalMcpServerConfig(
    tunnelWasRunning: Boolean,
    wasRunning: Boolean,
    normalized: LocalMcpServerConfig
): LocalMcpServerStatus {
    if (tunnelWasRunning) mcpTunnelManager.stop()
    if (wasRunning) localMcpServer.stop()
    localMcpServerStore.save(normalized)
    val status = if (wasRunning) {
        localMcpServer.start(normalized)
    } else {
        LocalMcpServerStatus(port = normalized.port)
    }
    // The tunnel restarts only if it was running before and the server came up, and it uses the
    // port the server reports.
    if (tunnelWasRunning && status.running) mcpTunnelManager.start(status.port)
    return status
}
