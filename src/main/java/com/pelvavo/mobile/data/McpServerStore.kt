/*
 * Persists the whole server list as one string in private shared preferences. Save normalizes each
 * entry, encodes the list and wraps it with McpSecretBox.encrypt before an asynchronous write.
 * Load reverses this by decrypting and then decoding.
 */
package com.pelvavo.mobile.data

import android.content.Context

class McpServerStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("mcp_server_config", Context.MODE_PRIVATE)

    fun load(): List<McpServerConfig> {
        val stored = preferences.getString(KEY_SERVERS, "").orEmpty()
        if (stored.isBlank()) return emptyList()
        // Any failure in decrypting or decoding yields an empty list rather than an exception.
        return runCatching {
            McpServerCodec.decode(McpSecretBox.decrypt(stored))
        }.getOrDefault(emptyList())
    }

    fun save(servers: List<McpServerConfig>) {
        val normalized = servers.map { it.normalized() }
        preferences.edit()
            .putString(KEY_SERVERS, McpSecretBox.encrypt(McpServerCodec.encode(normalized)))
            .apply()
    }

    private companion object {
        const val KEY_SERVERS = "servers"
    }
}
