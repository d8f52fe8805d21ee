package com.pelvavo.mobile.data

import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps one cached session per server id, replaced when its connection settings change.
 */
class McpClient : Closeable {
    private val lock = Any()
    private val sessions = mutableMapOf<String, SessionEntry>()

    suspend fun listTools(config: McpServerConfig): List<McpToolDefinition> = withContext(Dispatchers.IO) {
        val normalized = config.normalized()
        val session = sessionFor(normalized)
        try {
            session.listTools().map { tool ->
                McpToolDefinition(
                    server = normalized,
                    originalName = tool.name,
                    description = tool.description,
                    schema = tool.inputSchema
                )
            }
        } catch (failure: Throwable) {
            // Any failure drops the cached session, so the next call reconnects instead of reusing
            // a broken one.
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

    suspend fun test(config: McpServerConfig): Int = withContext(Dispatchers.IO) {
        val normalized = config.normalized()
        // A separate session, so a test neither uses nor replaces the cached one.
        val session = McpRemoteSession(normalized)
        try {
            session.listTools().size
        } finally {
            session.close()
        }
    }

    fun invalidate(serverId: String) {
        // The session is closed outside the lock, so a slow close doesn't block other lookups.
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
        // Token and header values enter only as hashes; sorting headers makes their order
        // irrelevant.
        val fingerprint = buildString {
            append(server.endpoint).append('|')
            append(server.transport).append('|')
            append(server.bearerToken.hashCode()).append('|')
            server.headers.toSortedMap(String.CASE_INSENSITIVE_ORDER).forEach { (name, value) ->
                append(name).append('=').append(value.hashCode()).append(';')
            }
        }
        // Check-and-replace runs under the lock, so concurrent callers can't create two sessions
        // for one id.
        return synchronized(lock) {
            val existing = sessions[server.id]
            if (existing?.fingerprint == fingerprint) {
                existing.session
            } else {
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
