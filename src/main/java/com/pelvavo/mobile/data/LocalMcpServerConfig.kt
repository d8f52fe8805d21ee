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
