/*
 * Sends one JSON-RPC payload to an MCP server by HTTP POST and turns the reply into an
 * RpcEnvelope. The session ID and protocol version go out as headers when given. The server's
 * Mcp-Session-Id header comes back in the envelope so the caller can send it on the next post. A
 * 202 reply gives an envelope with no message. Other 2xx bodies are searched for the message
 * matching the payload's id, and statuses outside 200..299 throw McpHttpException.
 */
package com.pelvavo.mobile.data

import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class StreamableHttpTransport(private val config: McpServerConfig) : Closeable {
    fun post(
        payload: JSONObject,
        sessionId: String?,
        protocolVersion: String?,
    ): RpcEnvelope {
        val endpoint = config.endpoint.validateEndpoint()
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("Accept", "application/json, text/event-stream")
            setRequestProperty("Content-Type", "application/json")
            sessionId?.let { setRequestProperty("Mcp-Session-Id", it) }
            protocolVersion?.let { setRequestProperty("MCP-Protocol-Version", it) }
            applyHeaders(config)
        }
        try {
            connection.outputStream.bufferedWriter().use { it.write(payload.toString()) }
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_ACCEPTED) {
                return RpcEnvelope(null, connection.getHeaderField("Mcp-Session-Id"), status)
            }
            // The payload's id, null when absent, picks which message in the body answers this
            // request.
            val id = payload.opt("id")
            val body = connection.readMcpResponseBody(status, id)
            if (status !in 200..299) {
                throw McpHttpException(
                    statusCode = status,
                    message = McpJsonRpc.errorMessage(body, "MCP 服务返回 HTTP $status"),
                )
            }
            val message = McpJsonRpc.findMessage(body, id)
                ?: throw McpRpcException(-1, "MCP 服务返回了空响应")
            return RpcEnvelope(
                message = message,
                sessionId = connection.getHeaderField("Mcp-Session-Id"),
                httpStatus = status,
            )
        } finally {
            // disconnect runs on every path, including the early 202 return and every throw.
            connection.disconnect()
        }
    }

    override fun close() = Unit
}
