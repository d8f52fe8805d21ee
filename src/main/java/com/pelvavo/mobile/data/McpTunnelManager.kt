package com.pelvavo.mobile.data

/**
 * Stand-in for the public tunnel manager (the first commit names it only through its callers;
 * status provider "Cloudflare Quick Tunnel"). The tunnel client and its host are outside this
 * project, so start() opens nothing and reports the tunnel as not available; stop() does nothing.
 */
class McpTunnelManager {
    @Volatile
    var status: McpTunnelStatus = McpTunnelStatus()
        private set

    fun start(port: Int): McpTunnelStatus {
        status = McpTunnelStatus(
            running = false,
            starting = false,
            stage = "",
            error = "公网访问在此版本中不可用（本机端口 $port 仍可在局域网访问）",
        )
        return status
    }

    fun stop() {
        status = McpTunnelStatus()
    }
}
