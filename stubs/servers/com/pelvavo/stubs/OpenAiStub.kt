// Stands in for an OpenAI-compatible AI provider that a user configures (ChatCompletionsClient, CodexModelClient),
// on the local port: GET {base}/models and streaming POST {base}/chat/completions.
// It computes its answer from the request: `tool:<name> {json args}` in the last user message (with <name> among
// the request's tools and no tool result yet) streams that tool call; after tool results it answers quoting their
// output; otherwise it answers with a text that includes the user's message. For the error paths: `http:<code>`
// in the last user message answers that status with a plain-text (non-JSON) body, `sse:broken` streams a data line
// that is not JSON; [stallMillis] holds each chat answer back (a task that is still running).
package com.pelvavo.stubs

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class OpenAiStub : StubServer() {
    /** Base URL to give the app as the provider base URL. */
    val baseUrl: String get() = StubServers.localBaseUrl + "/v1"
    @Volatile var models: List<String> = listOf("stub-chat", "stub-coder")
    /** When set, requests must carry `Authorization: Bearer <apiKey>`, else 401 {error:{message}}. */
    @Volatile var apiKey: String? = null
    /** Milliseconds each chat answer is held back before its headers are sent. */
    @Volatile var stallMillis: Long = 0

    private val chatBodies = CopyOnWriteArrayList<JSONObject>()
    /** Bodies of the POST /chat/completions requests, in order. */
    val chatRequests: List<JSONObject> get() = chatBodies.toList()

    override fun handle(call: StubCall) {
        apiKey?.let { key ->
            if (call.bearer() != key) return call.json(401, error("Incorrect API key provided"))
        }
        when {
            call.method == "GET" && call.path.endsWith("/models") -> call.json(200, JSONObject().put("object", "list")
                .put("data", JSONArray(models.map { JSONObject().put("id", it).put("object", "model").put("owned_by", "stub") })))
            call.method == "POST" && call.path.endsWith("/chat/completions") -> chat(call)
            else -> call.json(404, error("Unknown endpoint ${call.method} ${call.path}"))
        }
    }

    private fun chat(call: StubCall) {
        val body = runCatching { call.request.json() }.getOrNull() ?: return call.json(400, error("Request body is not JSON"))
        chatBodies += body
        val messages = body.optJSONArray("messages") ?: return call.json(400, error("messages is required"))
        val list = (0 until messages.length()).mapNotNull(messages::optJSONObject)
        val lastUser = list.indexOfLast { it.optString("role") == "user" }
        val userText = list.getOrNull(lastUser)?.optString("content").orEmpty()
        val toolResults = list.drop(lastUser + 1).filter { it.optString("role") == "tool" }
        val offered = body.optJSONArray("tools")?.let { tools ->
            (0 until tools.length()).mapNotNull { tools.optJSONObject(it)?.optJSONObject("function")?.optString("name") }
        }.orEmpty()
        if (stallMillis > 0) Thread.sleep(stallMillis)
        Regex("""http:(\d{3})""").find(userText)?.let { status ->
            return call.bytes(status.groupValues[1].toInt(), "stub failure ${status.groupValues[1]}".toByteArray(), "text/plain")
        }
        if ("sse:broken" in userText) {
            return call.stream("text/event-stream").run { write("data: {not json\n\n".toByteArray()); flush() }
        }
        val calls = if (toolResults.isEmpty()) toolDirectives(userText).filter { it.first in offered } else emptyList()
        val text = when {
            toolResults.isNotEmpty() -> toolResults.joinToString("\n") { result ->
                val content = result.optString("content")
                "工具结果：" + (runCatching { JSONObject(content).optString("output") }.getOrNull() ?: content)
            }
            calls.isNotEmpty() -> ""
            else -> "收到：$userText"
        }

        val model = body.optString("model")
        val out = call.stream("text/event-stream")
        fun send(delta: JSONObject?, finish: String? = null, usage: JSONObject? = null) {
            val chunk = JSONObject().put("id", "chatcmpl-stub").put("object", "chat.completion.chunk")
                .put("created", System.currentTimeMillis() / 1000).put("model", model)
                .put("choices", if (delta == null) JSONArray() else JSONArray().put(JSONObject().put("index", 0)
                    .put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL)))
            if (usage != null) chunk.put("usage", usage)
            out.write("data: $chunk\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        send(JSONObject().put("role", "assistant").put("content", ""))
        text.chunked(8).forEach { piece -> send(JSONObject().put("content", piece)) }
        calls.forEachIndexed { index, (name, arguments) ->
            send(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", index).put("id", "call_stub_$index")
                .put("type", "function").put("function", JSONObject().put("name", name).put("arguments", "")))))
            val args = arguments.toString()
            listOf(args.take(args.length / 2), args.drop(args.length / 2)).forEach { part ->
                send(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", index)
                    .put("function", JSONObject().put("arguments", part)))))
            }
        }
        send(JSONObject(), if (calls.isEmpty()) "stop" else "tool_calls")
        send(null, usage = JSONObject().put("prompt_tokens", userText.length).put("completion_tokens", text.length)
            .put("total_tokens", userText.length + text.length))
        out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** Each `tool:<name>` in [text], with the JSON object that follows it (or {}). */
    private fun toolDirectives(text: String): List<Pair<String, JSONObject>> =
        Regex("""tool:([A-Za-z0-9_.\-]+)""").findAll(text).map { match ->
            val rest = text.substring(match.range.last + 1).trimStart()
            val args = if (rest.startsWith("{")) runCatching { JSONTokener(rest).nextValue() as JSONObject }.getOrNull() else null
            match.groupValues[1] to (args ?: JSONObject())
        }.toList()

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error"))
}
