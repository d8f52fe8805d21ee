/*
 * Converts a local MCP server config to and from a small JSON string holding its port and bearer
 * token, normalizing the config in both directions.
 */
package com.pelvavo.mobile.data

import org.json.JSONObject

object LocalMcpServerCodec {

    fun encode(config: LocalMcpServerConfig): String {
        val safe = config.normalized()
        return JSONObject()
            .put("port", safe.port)
            .put("bearerToken", safe.bearerToken)
            .toString()
    }

    fun decode(value: String): LocalMcpServerConfig {
        val json = JSONObject(value)
        // A missing port falls back to 8787, and malformed JSON makes the JSONObject constructor
        // throw.
        return LocalMcpServerConfig(
            port = json.optInt("port", 8787),
            bearerToken = json.optString("bearerToken")
        ).normalized()
    }
}
