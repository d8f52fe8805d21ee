/*
 * Runs a chat task against an OpenAI-style Chat Completions endpoint. Each round sends one
 * streaming POST and parses the server-sent events into answer text and tool calls. Tool calls go
 * to the caller's callback, and their results are added to the message history for the next round.
 * Two shared fields, the in-flight connection and a cancel flag, let cancelActiveRequest stop a
 * running request from another thread. Companion helpers build endpoint URLs, convert tool
 * definitions and guess from the prompt which tools must succeed before an answer is accepted.
 */
package com.pelvavo.mobile.data

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streaming Chat Completions client with tool-call support.
 */
class ChatCompletionsClient {
    /**
     * Set by request while a connection is in flight. It is cleared only when it still holds that
     * same connection, so a cancel always reaches the current request.
     */
    private val activeConnection = AtomicReference<HttpURLConnection?>(null)
    /**
     * Checked around each request attempt and reset at the start of every runTask, so it only
     * stops the task that is running.
     */
    private val cancellationRequested = AtomicBoolean(false)

    /**
     * getAndSet lets just one caller disconnect a given connection. The disconnect makes a blocked
     * write or read throw IOException, and requestWithRetry turns that into CancellationException
     * because the flag is already set.
     */
    fun cancelActiveRequest() {
        cancellationRequested.set(true)
        activeConnection.getAndSet(null)?.disconnect()
    }

    /**
     * Returns all assistant text from every round, joined and trimmed. It loops at most
     * MAX_TOOL_ROUNDS times, and each round is either a tool round or a correction prompt.
     */
    suspend fun runTask(
        config: AiProviderConfig,
        conversation: List<CodexMessage>,
        systemPrompt: String,
        tools: JSONArray,
        onEvent: (CodexRuntimeEvent) -> Unit = {},
        onToolCall: suspend (String, JSONObject) -> CodexHostToolResult
    ): String = withContext(Dispatchers.IO) {
        // Clears a cancel left over from an earlier task. A cancel made before this call therefore
        // has no effect.
        cancellationRequested.set(false)
        require(config.baseUrl.isNotBlank()) { "" }
        require(config.apiKey.isNotBlank()) { "" }
        require(config.model.isNotBlank()) { "" }
        require(conversation.isNotEmpty()) { "任务内容不能为空" }

        // The system prompt always comes first, followed by only the newest 40 conversation
        // messages. For example, 55 messages lose the oldest 15.
        val messages = JSONArray().apply {
            put(JSONObject().put("role", "system").put("content", systemPrompt))
            conversation.takeLast(MAX_CONTEXT_MESSAGES).forEach { message ->
                put(JSONObject().put("role", message.role).put("content", message.content))
            }
        }
        // Only the most recent user message decides which tools are required. The requirement is
        // null when that message asks for none.
        val latestUserContent = conversation.lastOrNull { it.role == "user" }?.content.orEmpty()
        val requirement = toolRequirement(latestUserContent)
        // Holds tool names that succeeded in any round. One success anywhere in the task is enough
        // to satisfy a group.
        val successfulTools = linkedSetOf<String>()
        val output = StringBuilder()
        for (round in 0 until MAX_TOOL_ROUNDS) {
            onEvent(CodexRuntimeEvent("status", if (round == 0) "正在连接 Chat Completions" else "正在处理工具结果"))
            val response = requestWithRetry(config, messages, tools, round, onEvent)
            // A reply with only text is accepted unless a required group still has no successful
            // tool. In that case the reply and a correction message are appended and the loop runs
            // another round, which uses up one of the eight.
            if (response.toolCalls.isEmpty()) {
                val missing = requirement?.missingDescriptions(successfulTools).orEmpty()
                if (missing.isNotEmpty()) {
                    messages.put(JSONObject().put("role", "assistant").put("content", response.text))
                    messages.put(JSONObject().put("role", "user")
                        .put("content", "CalneVia 执行校验：任务还没有完成实际操作（${missing.joinToString("")}）。请立即调用对应工具；工具成功前不要声称文件已更新或任务已完成。"))
                    onEvent(CodexRuntimeEvent("status", "正在完成实际操作：${missing.joinToString("")}"))
                    continue
                }
                emitAnswer(response.text, onEvent)
                output.append(response.text)
                // output also holds text streamed during earlier tool rounds, not just this final
                // reply.
                return@withContext output.toString().trim().ifBlank { "" }
            }
            emitAnswer(response.text, onEvent)
            output.append(response.text)
            val assistantToolCalls = JSONArray().apply {
                response.toolCalls.forEach { toolCall ->
                    put(JSONObject().put("index", toolCall.index).put("", toolCall.id).put("type", "function")
                        .put("function", JSONObject().put("name", toolCall.name).put("arguments", toolCall.arguments)))
                }
            }
            // Repeats the tool calls as an assistant message with null content, placed ahead of
            // the tool-role messages that answer them by tool_call_id.
            messages.put(JSONObject().put("role", "assistant").put("content", JSONObject.NULL).put("tool_calls", assistantToolCalls))
            response.toolCalls.forEach { toolCall ->
                onEvent(CodexRuntimeEvent("tool", "正在执行 CalneVia 操作：${toolLabel(toolCall.name)}"))
                // A throwing callback, or arguments that are not valid JSON, become a failed
                // result. The model sees the message instead of the task aborting.
                val result = try {
                    onToolCall(toolCall.name, parseArguments(toolCall.arguments))
                } catch (error: Throwable) {
                    CodexHostToolResult("" + error.message.orEmpty(), false)
                }
                if (result.success) successfulTools += toolCall.name
                // Sends the tool result back as a JSON string with success and output fields,
                // linked to the call by its id.
                messages.put(JSONObject().put("role", "tool").put("tool_call_id", toolCall.id)
                    .put("content", JSONObject().put("success", result.success).put("output", result.text).toString()))
            }
        }
        // Reached when eight rounds pass with no accepted text-only reply.
        error("Chat Completions 工具调用超过 $MAX_TOOL_ROUNDS 轮，请缩小任务范围后重试")
    }

    private fun requestWithRetry(
        config: AiProviderConfig,
        messages: JSONArray,
        tools: JSONArray,
        round: Int,
        onEvent: (CodexRuntimeEvent) -> Unit
    ): StreamResponse {
        var lastError: IOException? = null
        // Only the first round retries. It makes three attempts, waiting 450 ms after the first
        // failure and 1200 ms after the second, and shows "2 / 3" and then "3 / 3". Later rounds
        // make a single attempt.
        val attempts = if (round == 0) INITIAL_REQUEST_ATTEMPTS else 1
        repeat(attempts) { attempt ->
            if (cancellationRequested.get()) throw CancellationException("用户已停止任务")
            try {
                return request(config, messages, tools)
            } catch (error: IOException) {
                // An IOException that happens after a cancel is the disconnect from
                // cancelActiveRequest, so it is reported as a user stop and not retried.
                if (cancellationRequested.get()) throw CancellationException("用户已停止任务")
                lastError = error
                // The last failed attempt rethrows its own IOException, so the loop always returns
                // or throws inside repeat.
                if (attempt + 1 >= attempts) throw error
                onEvent(CodexRuntimeEvent("status", "连接中断，正在重试 ${attempt + 2} / $attempts"))
                try {
                    // getOrElse falls back to the last delay if attempts ever exceed the table's
                    // size.
                    Thread.sleep(RETRY_DELAYS_MILLIS.getOrElse(attempt) { RETRY_DELAYS_MILLIS.last() })
                } catch (interrupted: InterruptedException) {
                    // Restores the thread's interrupt flag before turning the interrupt into a
                    // cancellation.
                    Thread.currentThread().interrupt()
                    throw CancellationException("用户已停止任务")
                }
            }
        }
        throw lastError ?: IOException("Chat Completions 连接中断")
    }

    private fun request(config: AiProviderConfig, messages: JSONArray, tools: JSONArray): StreamResponse {
        val connection = URL(chatCompletionsEndpoint(config.baseUrl)).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        // The read timeout limits the wait between reads of the stream, up to ten minutes, not the
        // length of the whole response.
        connection.readTimeout = READ_TIMEOUT_MILLIS
        applyAiRequestHeaders(
            connection,
            linkedMapOf(
                "Accept" to "text/event-stream",
                "Content-Type" to "application/json",
                "Authorization" to "Bearer ${config.apiKey}"
            ),
            config.customHeaders
        )
        // The connection is registered before the body is written, so a cancel can break off the
        // write, the wait for the status line or the streaming read.
        activeConnection.set(connection)
        try {
            val body = JSONObject()
                .put("model", config.model)
                .put("stream", true)
                .put("messages", messages)
                .put("stream_options", JSONObject().put("include_usage", true))
            // tools and tool_choice are left out when there are no tools.
            if (tools.length() > 0) body.put("tools", tools).put("tool_choice", "auto")
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            val code = connection.responseCode
            // A non-2xx body is read in full. Its error.message, if any, becomes an
            // IllegalStateException. requestWithRetry only catches IOException, so HTTP errors are
            // never retried.
            if (code !in 200..299) {
                val errorText = (connection.errorStream ?: connection.inputStream)!!
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                error(parseError(errorText, "Chat Completions 返回 HTTP $code"))
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use(::parseSse)
        } finally {
            // compareAndSet leaves the field alone if a cancel has already cleared it. The
            // connection is disconnected either way.
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    /**
     * Reads only "data:" lines and skips blank payloads and "[DONE]". A payload that is not JSON
     * stops the parse with an IllegalStateException.
     */
    private fun parseSse(reader: BufferedReader): StreamResponse {
        val text = StringBuilder()
        val calls = mutableMapOf<Int, ToolCallBuilder>()
        reader.forEachLine { line ->
            if (!line.startsWith("data:")) return@forEachLine
            val payload = line.removePrefix("data:").trim()
            if (payload.isBlank() || payload == "[DONE]") return@forEachLine
            val chunk = runCatching { JSONObject(payload) }.getOrElse { error("Chat Completions 返回了无效 SSE 数据") }
            // Uses only the first choice. Chunks with no choices, or no delta, add nothing.
            val choice = chunk.optJSONArray("choices")?.optJSONObject(0) ?: return@forEachLine
            val delta = choice.optJSONObject("delta") ?: return@forEachLine
            delta.opt("content").let { content ->
                if (content is String && content.isNotEmpty()) text.append(content)
            }
            val toolCalls = delta.optJSONArray("tool_calls") ?: return@forEachLine
            // Tool call fragments are merged by their index, falling back to the fragment's
            // position. Name pieces are appended, and argument pieces are joined across chunks:
            // `{"pa` plus `th":"a"}` gives `{"path":"a"}`.
            for (position in 0 until toolCalls.length()) {
                val delta = toolCalls.optJSONObject(position) ?: continue
                val index = delta.optInt("index", position)
                val builder = calls.getOrPut(index) { ToolCallBuilder(index) }
                delta.optString("").takeIf { it.isNotBlank() }?.let { builder.id = it }
                delta.optJSONObject("function")?.let { function ->
                    function.optString("name").takeIf { it.isNotBlank() }?.let(builder.name::append)
                    builder.arguments.append(function.optString("arguments"))
                }
            }
        }
        // mutableMapOf keeps insertion order, so calls come out in the order their index first
        // appeared.
        return StreamResponse(text.toString(), calls.values.map { it.build() })
    }

    private fun parseArguments(value: String): JSONObject = runCatching {
        JSONObject(value)
    }.getOrElse { error("工具参数不是有效 JSON：$value") }

    private fun emitAnswer(value: String, onEvent: (CodexRuntimeEvent) -> Unit) {
        if (value.isNotEmpty()) onEvent(CodexRuntimeEvent("answer", value))
    }

    /**
     * Returns null when no group matches, so runTask skips the completion check.
     */
    private fun toolRequirement(prompt: String): ToolRequirement? = requiredToolGroups(prompt).takeIf { it.isNotEmpty() }
        ?.let(::ToolRequirement)

    private data class StreamResponse(val text: String, val toolCalls: List<ToolCall>)

    private data class ToolCall(val index: Int, val id: String, val name: String, val arguments: String)

    private class ToolCallBuilder(val index: Int) {
        // Used as the id when the stream never sends one. For example, index 2 gives
        // "tool-call-2".
        var id = "tool-call-$index"
        val name = StringBuilder()
        val arguments = StringBuilder()
        fun build(): ToolCall = ToolCall(index, id, name.toString(), arguments.toString())
    }

    /**
     * A group counts as done if any one of its tools succeeded. The build group, for instance, is
     * met by build_apk alone. Groups without a known label are described by their tool names
     * joined with "/".
     */
    private data class ToolRequirement(val groups: List<Set<String>>) {
        fun missingDescriptions(successfulTools: Set<String>): List<String> = groups
            .filterNot { group -> group.any(successfulTools::contains) }
            .map { group ->
                when {
                    "write_file" in group -> "写入并核验文件"
                    "delete_file" in group -> ""
                    "create_project" in group -> ""
                    "delete_project" in group -> ""
                    "run_project" in group -> ""
                    "build_project" in group || "build_apk" in group -> ""
                    "install_extension" in group -> ""
                    else -> group.joinToString("/")
                }
            }
    }

    companion object {
        // Tool groups the prompt asks for; each group needs one successful tool before the answer is accepted.
        internal fun requiredToolGroups(prompt: String): List<Set<String>> {
            // Lowercasing makes the ASCII keywords match in any case, so "Fix MAIN.kt" matches
            // "fix" and "main.".
            val text = prompt.trim().lowercase()
            if (text.isBlank()) return emptyList()
            val groups = mutableListOf<Set<String>>()
            if (containsAny(text, "", "", "create project")) groups += setOf("create_project")
            if (containsAny(text, "", "remove project", "delete project")) groups += setOf("delete_project")
            val codeTarget = containsAny(
                text,
                "", "", "", "", "", "", "", "main.", "",
                ".java", "", "", "", "", "", "", "", "", "code", "file", "function",
                "screen", "menu", "input"
            )
            val codeOperation = containsAny(
                text,
                "", "", "", "", "", "", "", "",
                "", "write", "edit", "modify", "update", "add", "implement", "fix", "replace",
                "refactor"
            )
            // write_file is required only when the prompt matches both a code-target word and an
            // editing word.
            if (codeTarget && codeOperation) groups += setOf("write_file")
            if (containsAny(text, "", "", "delete file", "remove file")) groups += setOf("delete_file")
            if (containsAny(text, "", "", "run project", "")) groups += setOf("run_project")
            if (containsAny(text, "", "", "", "build", "compile", "package apk")) groups += setOf("build_project", "build_apk")
            if (containsAny(text, "", "", "install extension")) groups += setOf("install_extension")
            // distinct drops groups that are equal in content.
            return groups.distinct()
        }

        /**
         * This is plain substring matching, so "address" matches the keyword "add".
         */
        private fun containsAny(value: String, vararg candidates: String): Boolean = candidates.any(value::contains)

        private const val MAX_TOOL_ROUNDS = 8
        private const val INITIAL_REQUEST_ATTEMPTS = 3
        private const val CONNECT_TIMEOUT_MILLIS = 15_000
        private const val READ_TIMEOUT_MILLIS = 600_000
        private const val MAX_CONTEXT_MESSAGES = 40
        private val RETRY_DELAYS_MILLIS = longArrayOf(450, 1_200)

        /**
         * Converts entries holding name, description and inputSchema into Chat Completions
         * function tools. Entries that are not objects are skipped, and a missing schema becomes
         * an empty object schema.
         */
        fun openAiTools(codexTools: JSONArray): JSONArray {
            val tools = JSONArray()
            for (index in 0 until codexTools.length()) {
                val tool = codexTools.optJSONObject(index) ?: continue
                tools.put(JSONObject().put("type", "function").put("function", JSONObject()
                    .put("name", tool.optString("name"))
                    .put("description", tool.optString("description"))
                    .put("parameters", tool.optJSONObject("inputSchema") ?: JSONObject().put("type", "object"))))
            }
            return tools
        }

        fun modelsEndpoint(baseUrl: String): String = endpointBase(baseUrl) + "/models"

        fun chatCompletionsEndpoint(baseUrl: String): String = endpointBase(baseUrl) + "/chat/completions"

        /**
         * Strips at most one known endpoint suffix, so a base ending in /v1/chat/completions,
         * /v1/models or /v1/responses becomes one ending in /v1 before the wanted path is
         * appended.
         */
        private fun endpointBase(baseUrl: String): String {
            val trimmed = baseUrl.trim().trimEnd(*charArrayOf())
            return when {
                trimmed.endsWith("/chat/completions") -> trimmed.removeSuffix("/chat/completions")
                trimmed.endsWith("/models") -> trimmed.removeSuffix("/models")
                trimmed.endsWith("/responses") -> trimmed.removeSuffix("/responses")
                else -> trimmed
            }.trimEnd(*charArrayOf())
        }

        /**
         * Uses error.message from a JSON body. A body that is not JSON, has no message, or has a
         * blank one gives the fallback text with the HTTP code.
         */
        private fun parseError(text: String, fallback: String): String = runCatching {
            JSONObject(text).optJSONObject("error")?.optString("message")
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: fallback

        /**
         * Tool names with no entry here are shown unchanged.
         */
        private fun toolLabel(name: String): String = when (name) {
            "create_project" -> ""
            "open_project" -> ""
            "list_projects" -> ""
            "read_file" -> ""
            "write_file" -> ""
            "list_files" -> ""
            "delete_file" -> ""
            "move_file" -> ""
            "run_project" -> ""
            "read_run_log" -> "读取运行日志"
            "build_project" -> ""
            "install_apk" -> ""
            "list_extensions" -> ""
            "install_extension" -> ""
            "search_project" -> ""
            "list_directory" -> ""
            "create_directory" -> ""
            "delete_project" -> ""
            "build_apk" -> ""
            "run_command" -> ""
            "set_file_permissions" -> ""
            else -> name
        }
    }
}
