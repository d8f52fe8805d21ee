/*
 * Wraps one MCP server connection as JSON-RPC 2.0 calls. listTools and callTool first run
 * ensureInitialized, which performs the initialize request and the initialized notification once.
 * Every message then goes through exactly one transport, legacy SSE or streamable HTTP, chosen at
 * construction. Request ids come from a shared counter. The session id returned by the streamable
 * transport and the negotiated protocol version are kept and passed with each later post. close
 * shuts whichever transport exists.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.BuildConfig
import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * One MCP client session with a remote server: picks the transport from the config, runs the
 * initialize handshake on first use and keeps the session id and negotiated protocol version.
 * Blocking; McpClient calls it on Dispatchers.IO.
 */
internal class McpRemoteSession(private val config: McpServerConfig) : Closeable {
    private val legacy = if (config.transport == McpTransport.SSE) LegacySseTransport(config) else null
    /**
     * Exactly one of the two transports is non-null, and send relies on that for its !! assertion.
     */
    private val streamable = if (legacy == null) StreamableHttpTransport(config) else null
    /**
     * Ids start at 1 and are atomic, so concurrent calls never share an id. Notifications carry no
     * id.
     */
    private val ids = AtomicInteger(1)
    private val lock = Any()

    /**
     * These fields are volatile because send reads them outside the lock.
     */
    @Volatile
    private var sessionId: String? = null

    @Volatile
    private var protocolVersion: String? = null

    @Volatile
    private var initialized = false

    fun listTools(): List<RawMcpTool> {
        ensureInitialized()
        val tools = mutableListOf<RawMcpTool>()
        var cursor: String? = null
        // Pages are followed through nextCursor. Entries that are not objects or that have a blank
        // name are skipped. A missing inputSchema defaults to {"type":"object"}.
        do {
            val params = JSONObject()
            cursor?.let { params.put("cursor", it) }
            val result = call("tools/list", params)
            val page = result.optJSONArray("tools").orEmptyJsonArray()
            for (index in 0 until page.length()) {
                val tool = page.optJSONObject(index) ?: continue
                val name = tool.optString("name")
                if (name.isBlank()) continue
                tools += RawMcpTool(
                    name = name,
                    description = tool.optString("description"),
                    inputSchema = (tool.optJSONObject("inputSchema") ?: JSONObject().put("type", "object")).toString(),
                )
            }
            // A missing or blank nextCursor ends the loop.
            cursor = result.optString("nextCursor").takeIf { it.isNotBlank() }
        } while (cursor != null)
        return tools
    }

    fun callTool(name: String, arguments: JSONObject): McpToolCallResult {
        ensureInitialized()
        val result = call("tools/call", JSONObject().put("name", name).put("arguments", arguments))
        // A result without isError counts as success.
        return McpToolCallResult(
            success = !result.optBoolean("isError", false),
            text = renderCallResult(result),
        )
    }

    override fun close() {
        legacy?.close()
        streamable?.close()
    }

    /**
     * The lock makes concurrent first calls handshake only once. initialized is set after the
     * notification, so a failed handshake is retried on the next call.
     */
    private fun ensureInitialized() = synchronized(lock) {
        if (initialized) return@synchronized
        val result = call(
            "initialize",
            JSONObject()
                .put("protocolVersion", PROTOCOL_VERSION)
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "calnevia-studio").put("version", BuildConfig.VERSION_NAME)),
        )
        // The server's version is used when it returns one; otherwise the requested version is
        // kept.
        protocolVersion = result.optString("protocolVersion").ifBlank { PROTOCOL_VERSION }
        // With no id, send treats this as a notification, and any reply is ignored.
        send(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"))
        initialized = true
    }

    // Sends one request and returns its result; a JSON-RPC error becomes McpRpcException.
    private fun call(method: String, params: JSONObject): JSONObject {
        val payload = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", ids.getAndIncrement())
            .put("method", method)
            .put("params", params)
        // A null reply becomes error code -1. A missing result becomes an empty object.
        val message = send(payload) ?: throw McpRpcException(-1, "MCP 服务返回了空响应")
        message.optJSONObject("error")?.let { error ->
            throw McpRpcException(error.optInt("code", -1), error.optString("message").ifBlank { "MCP 请求失败：$method" })
        }
        return message.optJSONObject("result") ?: JSONObject()
    }

    private fun send(payload: JSONObject): JSONObject? {
        // Any payload without an "id" key is sent as a notification.
        val isNotification = !payload.has("id")
        if (legacy != null) {
            if (isNotification) {
                legacy.notify(payload)
                return null
            }
            return legacy.request(payload).message
        }
        val envelope = streamable!!.post(payload, sessionId, protocolVersion)
        // The first post goes out without a session id. Later replies replace the stored id only
        // when they carry a non-blank one.
        envelope.sessionId?.takeIf { it.isNotBlank() }?.let { sessionId = it }
        return envelope.message
    }

    private companion object {
        const val PROTOCOL_VERSION = "2025-06-18"
    }
}
