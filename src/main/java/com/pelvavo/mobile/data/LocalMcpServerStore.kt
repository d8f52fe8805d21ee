/*
 * Persists one server config as a single encrypted string in app-private shared preferences. load
 * falls back to a freshly generated default config, and saves it, when nothing is stored or the
 * stored value cannot be read.
 */
package com.pelvavo.mobile.data

import android.content.Context

class LocalMcpServerStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "local_mcp_server_config",
        Context.MODE_PRIVATE
    )

    fun load(): LocalMcpServerConfig {
        val encoded = preferences.getString(KEY_CONFIG, "").orEmpty()
        if (encoded.isBlank()) {
            val fresh = LocalMcpServerConfig()
            save(fresh)
            return fresh
        }
        return runCatching {
            LocalMcpServerCodec.decode(McpSecretBox.decrypt(encoded))
        }.getOrElse {
            val fresh = LocalMcpServerConfig()
            save(fresh)
            fresh
        }
    }

    /**
     * Normalizing before encoding keeps the port and token limits true for whatever is stored.
     */
    fun save(config: LocalMcpServerConfig) {
        preferences.edit()
            .putString(KEY_CONFIG, McpSecretBox.encrypt(LocalMcpServerCodec.encode(config.normalized())))
            .apply()
    }

    private companion object {
        const val KEY_CONFIG = "config"
    }
}
