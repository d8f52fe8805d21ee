package com.pelvavo.mobile.data

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Stand-in for the public tunnel manager (the first commit names it only through its callers; status provider
 * "Cloudflare Quick Tunnel"). The tunnel's client and host are outside this project, so start(port) opens a relay on
 * a free loopback port that forwards each connection to the app's MCP server on port, and reports it running with
 * the relay's URL as publicUrl; stop() closes it.
 */
class McpTunnelManager {
    @Volatile
    var status: McpTunnelStatus = McpTunnelStatus()
        private set
    private var relay: ServerSocket? = null

    @Synchronized
    fun start(port: Int): McpTunnelStatus {
        stop()
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        relay = server
        thread(isDaemon = true, name = "mcp-tunnel") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { Socket(InetAddress.getLoopbackAddress(), port) }
                    .onSuccess { upstream ->
                        forward(client, upstream, closeAfter = false)
                        forward(upstream, client, closeAfter = true)
                    }
                    .onFailure { client.close() }
            }
        }
        status = McpTunnelStatus(running = true, publicUrl = "http://${server.inetAddress.hostAddress}:${server.localPort}")
        return status
    }

    @Synchronized
    fun stop() {
        relay?.close()
        relay = null
        status = McpTunnelStatus()
    }

    /** Copies from to to; the answer's end closes both sides. */
    private fun forward(from: Socket, to: Socket, closeAfter: Boolean) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { if (closeAfter) { from.close(); to.close() } else to.shutdownOutput() }
    }
}
