package com.pelvavo.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote MCP server list as a JSON array; entries are normalized on both ways.
 */
object McpServerCodec {
    fun encode(servers: List<McpServerConfig>): String {
        val array = JSONArray()
        servers.forEach { server ->
            val safe = server.normalized()
            array.put(
                JSONObject()
                    .put("id", safe.id)
                    .put("name", safe.name)
                    .put("endpoint", safe.endpoint)
                    .put("transport", safe.transport)
                    .put("bearerToken", safe.bearerToken)
                    .put("headers", JSONObject(safe.headers))
                    .put("enabled", safe.enabled)
            )
        }
        return array.toString()
    }

    fun decode(value: String): List<McpServerConfig> {
        val array = JSONArray(value)
        return (0 until array.length()).mapNotNull { index ->
            val json = array.optJSONObject(index) ?: return@mapNotNull null
            val headers = json.optJSONObject("headers")
            McpServerConfig(
                id = json.optString("id"),
                name = json.optString("name"),
                endpoint = json.optString("endpoint"),
                transport = json.optString("transport", McpTransport.STREAMABLE_HTTP),
                bearerToken = json.optString("bearerToken"),
                headers = headers?.keys()?.asSequence()?.associateWith { headers.optString(it) }.orEmpty(),
                enabled = json.optBoolean("enabled", true),
            ).normalized()
        }
    }
}
