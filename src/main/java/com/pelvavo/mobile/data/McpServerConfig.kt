/*
 * Holds one server's connection settings and cleans them for storage: normalized trims each text
 * field, caps the name at 64 characters and folds the transport onto one of two known values.
 */
package com.pelvavo.mobile.data

import java.util.UUID

data class McpServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val endpoint: String = "",
    val transport: String = McpTransport.STREAMABLE_HTTP,
    val bearerToken: String = "",
    val headers: Map<String, String> = emptyMap(),
    val enabled: Boolean = true,
) {
    fun normalized(): McpServerConfig {
        // A whitespace-only id, such as "  ", gets a fresh random UUID instead of being stored
        // blank.
        val cleanId = id.trim().ifBlank { UUID.randomUUID().toString() }
        return copy(
            id = cleanId,
            name = name.trim().take(64),
            endpoint = endpoint.trim(),
            transport = McpTransport.normalize(transport),
            bearerToken = bearerToken.trim(),
            // Headers with a blank name are dropped.
            headers = headers
                .mapNotNull { (key, value) ->
                    val header = key.trim()
                    if (header.isBlank()) null else header to value.trim()
                }
                .toMap(),
        )
    }
}
