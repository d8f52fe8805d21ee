/*
 * Starts the local MCP server with the given config and returns the status it reports.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.LocalMcpServerConfig
import com.pelvavo.mobile.data.LocalMcpServerStatus

internal suspend fun AppViewModel.startLocalServer(config: LocalMcpServerConfig): LocalMcpServerStatus {
    return localMcpServer.start(config)
}
