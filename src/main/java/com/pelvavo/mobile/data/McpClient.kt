/*
 * Talks to remote MCP servers over HTTP, caching one McpRemoteSession per server id behind a lock.
 * listTools and callTool normalize the config, reuse or rebuild the cached session, and evict it
 * on any failure so the next call reconnects. test uses a throwaway session instead. Top-level
 * helpers validate endpoints, set auth and user headers, read bodies (including SSE streams
 * matched by request id), and flatten tool results into text.
 */
package com.pelvavo.mobile.data

import java.io.Closeable
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class McpClient : Closeable {
    private val lock = Any()
    private val sessions = mutableMapOf<String, SessionEntry>()

    /**
     * Runs on the IO dispatcher; each tool is tagged with the normalized config so later calls
     * reach the same server.
     */
    suspend fun listTools(config: McpServerConfig): List<McpToolDefinition> = withContext(Dispatchers.IO) {
        val normalized = config.normalized()
        val session = sessionFor(normalized)
        try {
            session.listTools().map { tool ->
                McpToolDefinition(
                    server = normalized,
                    name = tool.name,
                    description = tool.description,
                    inputSchema = tool.inputSchema
                )
            }
        } catch (failure: Throwable) {
            // Any failure, including cancellation, evicts the session so a fresh connection is
            // built next time; the original error is still rethrown.
            invalidate(normalized.id)
            throw failure
        }
    }

    suspend fun callTool(
        config: McpServerConfig,
        name: String,
        arguments: JSONObject
    ): McpToolCallResult = withContext(Dispatchers.IO) {
        val normalized = config.normalized()
        val session = sessionFor(normalized)
        try {
            session.callTool(name, arguments)
        } catch (failure: Throwable) {
            invalidate(normalized.id)
            throw failure
        }
    }

    /**
     * A separate session keeps the cached one untouched; returns the number of tools.
     */
    suspend fun test(config: McpServerConfig): Int = withContext(Dispatchers.IO) {
        val normalized = config.normalized()
        val session = McpRemoteSession(normalized)
        try {
            session.listTools().size
        } finally {
            session.close()
        }
    }

    fun invalidate(serverId: String) {
        // The session is closed outside the lock, so a slow close does not block other threads
        // using the map.
        val removed = synchronized(lock) { sessions.remove(serverId) }
        removed?.session?.close()
    }

    override fun close() {
        val values = synchronized(lock) {
            sessions.values.toList().also { sessions.clear() }
        }
        values.forEach { it.session.close() }
    }

    // Reuses the cached session unless the connection settings have changed.
    private fun sessionFor(server: McpServerConfig): McpRemoteSession {
        val fingerprint = buildString {
            append(server.endpoint).append('|')
            append(server.transport).append('|')
            append(server.bearerToken.hashCode()).append('|')
            // Case-insensitive sorting makes the same headers in a different order give the same
            // fingerprint.
            server.headers.toSortedMap(String.CASE_INSENSITIVE_ORDER).forEach { (name, value) ->
                append(name).append('=').append(value.hashCode()).append(';')
            }
        }
        return synchronized(lock) {
            val existing = sessions[server.id]
            if (existing?.fingerprint == fingerprint) {
                existing.session
            } else {
                // Replacing inside the lock means no other caller can obtain the stale session
                // after it is closed.
                existing?.session?.close()
                McpRemoteSession(server).also { session ->
                    sessions[server.id] = SessionEntry(fingerprint, session)
                }
            }
        }
    }

    private data class SessionEntry(
        val fingerprint: String,
        val session: McpRemoteSession
    )
}

private const val CONNECT_TIMEOUT_MILLIS = 15_000
private const val READ_TIMEOUT_MILLIS = 120_000

// Headers managed by the MCP transport itself; user-configured values for these are ignored.
private val RESERVED_MCP_HEADERS = setOf("accept", "content-type", "mcp-session-id", "mcp-protocol-version")

internal fun JSONArray?.orEmptyJsonArray(): JSONArray = this ?: JSONArray()

internal fun String.validateEndpoint(): String {
    val trimmed = trim()
    val scheme = runCatching { URL(trimmed).protocol.lowercase() }.getOrDefault("")
    require(scheme == "http" || scheme == "https") { "MCP 服务地址需要使用 HTTP 或 HTTPS" }
    return trimmed
}

internal fun HttpURLConnection.applyHeaders(config: McpServerConfig) {
    val connection = this
    if (config.bearerToken.isNotBlank()) {
        connection.setRequestProperty("Authorization", "Bearer ${config.bearerToken}")
    }
    // Blank names and transport-managed names in any letter case are skipped; values are sent
    // unchanged.
    config.headers.forEach { (name, value) ->
        if (name.isNotBlank() && name.lowercase() !in RESERVED_MCP_HEADERS) {
            connection.setRequestProperty(name.trim(), value)
        }
    }
}

/**
 * A 2xx status reads the input stream, any other status the error stream; a null stream or read
 * error gives an empty string.
 */
internal fun HttpURLConnection.readBody(status: Int): String = runCatching {
    val connection = this@readBody
    val stream = if (status in 200..299) {
        connection.inputStream
    } else {
        connection.errorStream
    }
    stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
}.getOrDefault("")

internal fun HttpURLConnection.readMcpResponseBody(status: Int, requestId: Any?): String {
    val connection = this
    // Only a 2xx text/event-stream response is parsed as events; everything else is read as one
    // body.
    if (status !in 200..299 || connection.contentType?.contains("text/event-stream", ignoreCase = true) != true) {
        return connection.readBody(status)
    }
    val expectedId = requestId?.toString()
    connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
        val event = StringBuilder()
        while (true) {
            // At end of stream, whatever event data is still pending is returned.
            val line = reader.readLine() ?: return event.toString()
            if (line.startsWith("data:")) {
                // Several data lines of one event are joined with newlines, each stripped of its
                // field prefix and surrounding spaces.
                if (event.isNotEmpty()) event.append('\n')
                event.append(line.substringAfter(':').trim())
                continue
            }
            if (line.isNotBlank() || event.isEmpty()) continue
            // A blank line ends an SSE event; stop at the one answering the request id.
            val data = event.toString()
            event.clear()
            val message = runCatching { JSONObject(data) }.getOrNull()
            // With no request id, the first event is returned; events that are not JSON or carry a
            // different id are skipped.
            if (expectedId == null || message?.opt("id")?.toString() == expectedId) return data
        }
    }
}

/**
 * Text items are kept as they are, images become a placeholder, and resources are shown by their
 * text or else their uri; blank output falls back to the raw JSON.
 */
internal fun renderCallResult(result: JSONObject): String {
    val content = result.optJSONArray("content") ?: return result.toString()
    return buildList {
        for (i in 0 until content.length()) {
            val item = content.optJSONObject(i) ?: continue
            when (item.optString("type")) {
                "text" -> item.optString("text").takeIf { it.isNotBlank() }?.let(::add)
                "image" -> add("[MCP image content]")
                "resource" -> item.optJSONObject("resource")?.let { resource ->
                    resource.optString("text").takeIf { it.isNotBlank() }?.let(::add)
                        ?: resource.optString("uri").takeIf { it.isNotBlank() }?.let { add("[resource: $it]") }
                }
                else -> item.optString("text").takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }.joinToString("\n").ifBlank { result.toString() }
}
