package com.pelvavo.mobile.data

data class LocalMcpServerConfig(
    val port: Int = 8787,
    val bearerToken: String = newLocalMcpToken()
) {
    /**
     * Clamps port into 1..65535; a blank trimmed token is replaced with a fresh one.
     */
    fun normalized(): LocalMcpServerConfig {
        return copy(
            port = port.coerceIn(1, 65535),
            bearerToken = bearerToken.trim().take(256).ifBlank { newLocalMcpToken() }
        )
    }
}

/** A fresh random bearer token for the local MCP server (48 hex characters). */
fun newLocalMcpToken(): String {
    val bytes = ByteArray(24)
    java.security.SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
}
