package com.pelvavo.mobile.data

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

private const val CONNECT_TIMEOUT_MILLIS = 15_000
private const val READ_TIMEOUT_MILLIS = 120_000

// Headers managed by the MCP transport itself; user-configured values for these are ignored.
private val RESERVED_MCP_HEADERS = setOf("accept", "content-type", "mcp-session-id", "mcp-protocol-version")

private fun JSONArray?.orEmptyJsonArray(): JSONArray = this ?: JSONArray()

private fun validateEndpoint(value: String): String {
    val trimmed = value.trim()
    // A string that URL cannot parse gets an empty scheme, so it fails the require with
    // IllegalArgumentException.
    val scheme = runCatching { URL(trimmed).protocol.lowercase() }.getOrDefault("")
    require(scheme == "http" || scheme == "https") { "MCP 服务地址需要使用 HTTP 或 HTTPS" }
    return trimmed
}

private fun applyHeaders(connection: HttpURLConnection, config: McpServerConfig) {
    if (config.bearerToken.isNotBlank()) {
        connection.setRequestProperty("Authorization", "Bearer ${config.bearerToken}")
    }
    config.headers.forEach { (name, value) ->
        if (name.isNotBlank() && name.lowercase() !in RESERVED_MCP_HEADERS) {
            connection.setRequestProperty(name.trim(), value)
        }
    }
}

private fun readBody(connection: HttpURLConnection, status: Int): String = runCatching {
    val stream = if (status in 200..299) {
        connection.inputStream
    } else {
        connection.errorStream
    }
    // A missing stream or any read failure gives an empty body rather than throwing.
    stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
}.getOrDefault("")

private fun readMcpResponseBody(connection: HttpURLConnection, status: Int, requestId: Any?): String {
    // Only a 2xx reply declared as text/event-stream is streamed; any other reply is read whole,
    // with error statuses read from errorStream.
    if (status !in 200..299 || connection.contentType?.contains("text/event-stream", ignoreCase = true) != true) {
        return readBody(connection, status)
    }
    val expectedId = requestId?.toString()
    connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
        val event = StringBuilder()
        while (true) {
            // At end of stream, whatever event data is still pending is returned.
            val line = reader.readLine() ?: return event.toString()
            if (line.startsWith("data:")) {
                if (event.isNotEmpty()) event.append('\n')
                event.append(line.substringAfter(':').trim())
                continue
            }
            // Other SSE fields such as event: or id: are skipped, and a blank line with nothing
            // pending is ignored.
            if (line.isNotBlank() || event.isEmpty()) continue
            // A blank line ends an SSE event; stop at the one answering the request id.
            val data = event.toString()
            event.clear()
            val message = runCatching { JSONObject(data) }.getOrNull()
            // Without a request id, the first complete event is returned. Data that isn't JSON has
            // no id, so reading continues past it.
            if (expectedId == null || message?.opt("id")?.toString() == expectedId) return data
        }
    }
}

private fun renderCallResult(result: JSONObject): String {
    val content = result.optJSONArray("content") ?: return result.toString()
    // Text parts are joined with newlines. If no part yields text, the raw result JSON is returned
    // instead.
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
