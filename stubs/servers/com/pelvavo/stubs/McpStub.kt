// Stands in for a remote MCP server that a user configures (McpClient, StreamableHttpTransport, LegacySseTransport),
// on the local port: Streamable HTTP at /mcp and legacy SSE at /sse (GET stream that
// announces its POST endpoint with `event: endpoint`; replies come back on the stream). Two tools that compute
// their results: add {a,b} and echo {text}. Optional bearer token check.
package com.pelvavo.stubs

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class McpStub : StubServer() {
    /** Streamable HTTP endpoint and legacy SSE endpoint to give the app. */
    val url: String get() = StubServers.localBaseUrl + "/mcp"
    val sseUrl: String get() = StubServers.localBaseUrl + "/sse"
    /** When set, every request must carry `Authorization: Bearer <bearerToken>`, else 401. */
    @Volatile var bearerToken: String? = null
    /** When true, /mcp answers requests as a text/event-stream instead of application/json. */
    @Volatile var sseReplies = false

    private val sessionIds = ConcurrentHashMap.newKeySet<String>()
    private val streams = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()
    private val toolCalls = CopyOnWriteArrayList<JSONObject>()
    /** Mcp-Session-Id values handed out by initialize on /mcp. */
    val sessions: Set<String> get() = sessionIds.toSet()
    /** The params {name, arguments} of every tools/call, in order. */
    val calls: List<JSONObject> get() = toolCalls.toList()

    override fun handle(call: StubCall) {
        bearerToken?.let { token ->
            if (call.bearer() != token) {
                return call.json(401, JSONObject().put("error", JSONObject().put("message", "Bearer token required")),
                    mapOf("WWW-Authenticate" to "Bearer"))
            }
        }
        when {
            call.path == "/mcp" && call.method == "POST" -> {
                val message = runCatching { call.request.json() }.getOrNull()
                    ?: return call.json(400, rpcError(null, -32700, "Parse error"))
                val reply = answer(message) ?: return call.empty(202)
                val sessionHeader = if (message.optString("method") == "initialize") {
                    UUID.randomUUID().toString().also { sessionIds += it }
                } else null
                val headers = sessionHeader?.let { mapOf("Mcp-Session-Id" to it) }.orEmpty()
                if (sseReplies) {
                    call.stream("text/event-stream", headers).apply {
                        write("event: message\ndata: $reply\n\n".toByteArray(Charsets.UTF_8))
                        flush()
                    }
                } else {
                    call.json(200, reply, headers)
                }
            }
            call.path == "/mcp" -> call.json(405, JSONObject().put("error", JSONObject().put("message", "Method not allowed")))
            call.path == "/sse" && call.method == "GET" -> openStream(call)
            call.path == "/messages" && call.method == "POST" -> {
                val queue = streams[call.request.queryParam("sessionId").orEmpty()]
                    ?: return call.json(404, JSONObject().put("error", JSONObject().put("message", "Unknown session")))
                val message = runCatching { call.request.json() }.getOrNull()
                    ?: return call.json(400, rpcError(null, -32700, "Parse error"))
                answer(message)?.let { queue.put(it.toString()) }
                call.empty(202)
            }
            else -> call.json(404, JSONObject().put("error", JSONObject().put("message", "Not found")))
        }
    }

    // Legacy SSE: announce the message endpoint, then forward the replies queued for this session.
    private fun openStream(call: StubCall) {
        val id = UUID.randomUUID().toString()
        val queue = LinkedBlockingQueue<String>()
        streams[id] = queue
        try {
            val out = call.stream("text/event-stream")
            out.write("event: endpoint\ndata: /messages?sessionId=$id\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
            // A ping each idle second: the JVM's HttpURLConnection.disconnect() waits for the stream's next write.
            while (StubServers.running) {
                val next = queue.poll(1, TimeUnit.SECONDS)
                out.write((if (next == null) ": ping\n\n" else "event: message\ndata: $next\n\n").toByteArray(Charsets.UTF_8))
                out.flush()
            }
        } catch (_: IOException) {
            // The client closed the stream.
        } catch (_: InterruptedException) {
            // Stopping.
        } finally {
            streams.remove(id)
        }
    }

    /** The JSON-RPC reply to [message], or null for a notification. */
    private fun answer(message: JSONObject): JSONObject? {
        val method = message.optString("method")
        if (!message.has("id")) return null
        val id = message.opt("id")
        val params = message.optJSONObject("params") ?: JSONObject()
        val result = when (method) {
            "initialize" -> JSONObject()
                .put("protocolVersion", params.optString("protocolVersion").ifBlank { "2025-06-18" })
                .put("capabilities", JSONObject().put("tools", JSONObject().put("listChanged", false)))
                .put("serverInfo", JSONObject().put("name", "stub-mcp").put("version", "1.0"))
            "ping" -> JSONObject()
            "tools/list" -> JSONObject().put("tools", JSONArray()
                .put(tool("add", "Adds two numbers a and b.", JSONObject()
                    .put("a", JSONObject().put("type", "number")).put("b", JSONObject().put("type", "number")), "a", "b"))
                .put(tool("echo", "Returns the text it is given.", JSONObject()
                    .put("text", JSONObject().put("type", "string")), "text")))
            "tools/call" -> {
                toolCalls += params
                val arguments = params.optJSONObject("arguments") ?: JSONObject()
                when (params.optString("name")) {
                    "add" -> if (arguments.has("a") && arguments.has("b")) {
                        val sum = arguments.optDouble("a") + arguments.optDouble("b")
                        textResult(if (sum % 1.0 == 0.0) sum.toLong().toString() else sum.toString(), false)
                    } else textResult("add needs numbers a and b", true)
                    "echo" -> textResult(arguments.optString("text"), false)
                    else -> return rpcError(id, -32602, "Unknown tool: ${params.optString("name")}")
                }
            }
            else -> return rpcError(id, -32601, "Method not found: $method")
        }
        return JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result)
    }

    private fun tool(name: String, description: String, properties: JSONObject, vararg required: String) = JSONObject()
        .put("name", name).put("description", description)
        .put("inputSchema", JSONObject().put("type", "object").put("properties", properties).put("required", JSONArray(required.toList())))

    private fun textResult(text: String, isError: Boolean) = JSONObject()
        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text))).put("isError", isError)

    private fun rpcError(id: Any?, code: Int, message: String) = JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
        .put("error", JSONObject().put("code", code).put("message", message))
}
