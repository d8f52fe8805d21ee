/*
 * Pulls JSON-RPC objects out of a body sent as one JSON object, a JSON array or a server-sent
 * event stream; findMessage picks one of them and errorMessage reads its error text.
 */
package com.pelvavo.mobile.data

import org.json.JSONArray
import org.json.JSONObject

object McpJsonRpc {
    fun findMessage(body: String, id: Any?): JSONObject? {
        val messages = parseMessages(body)
        if (messages.isEmpty()) return null
        if (id == null) return messages.last()
        // Ids are compared as strings, so 7 and "7" match; if nothing matches, the last message is
        // returned rather than null.
        return messages.firstOrNull { it.opt("id")?.toString() == id.toString() } ?: messages.last()
    }

    fun parseMessages(body: String): List<JSONObject> {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return emptyList()
        if (trimmed.startsWith("{")) return listOf(JSONObject(trimmed))
        if (trimmed.startsWith("[")) {
            val array = JSONArray(trimmed)
            return buildList {
                // Array elements that are not objects are skipped.
                for (i in 0 until array.length()) array.optJSONObject(i)?.let(::add)
            }
        }

        // Otherwise treat the body as a server-sent event stream.
        val messages = mutableListOf<JSONObject>()
        val event = StringBuilder()
        fun flush() {
            val data = event.toString().trim()
            event.clear()
            if (data.startsWith("{")) runCatching { JSONObject(data) }.getOrNull()?.let(messages::add)
        }
        body.replace("\r\n", "\n").replace('\r', '\n').split('\n').forEach { line ->
            when {
                line.startsWith("data:") -> {
                    // Several data lines in one event are joined with newlines.
                    if (event.isNotEmpty()) event.append('\n')
                    event.append(line.substringAfter(':').trim())
                }
                // A blank line ends an event; flush drops data that does not start with "{" or
                // fails to parse.
                line.isBlank() -> flush()
            }
        }
        // Emits a final event that has no trailing blank line.
        flush()
        return messages
    }

    fun errorMessage(body: String, fallback: String): String {
        val message = findMessage(body, null)
            ?.optJSONObject("error")
            ?.optString("message")
            ?.takeIf { it.isNotBlank() }
        return message ?: fallback
    }
}
