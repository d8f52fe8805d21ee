package com.pelvavo.mobile

import com.pelvavo.mobile.data.McpTunnelStatus

/**
 * The local server always starts first, because the tunnel forwards to its port.
 */
internal suspend fun AppViewModel.startPublicTunnel(): McpTunnelStatus {
    val localConfig = _mcpUiState.value.localConfig
    val localStatus = localMcpServer.start(localConfig)
    // The server may have bound a different port; persist it so the config matches.
    if (localStatus.port != localConfig.port) {
        val updated = localConfig.copy(port = localStatus.port)
        localMcpServerStore.save(updated)
        _mcpUiState.value = _mcpUiState.value.copy(localConfig = updated, localStatus = localStatus)
    }
    // The bound port is used, so a config of 8080 still tunnels to 8081 if that is what bound.
    return mcpTunnelManager.start(localStatus.port)
}
