/*
 * Drives an external AI runtime service over Android Messenger IPC and returns each turn's final
 * answer text from a suspending call. CodexAppServerClient holds at most one warm session, a bound
 * RuntimeTransport plus a thread id, keyed by provider settings, workspace and extra tools. It
 * reuses that session while the key matches and drops and closes it when a turn fails.
 * RuntimeTransport sends JSON lines to the service as MSG_STDIN bundles and turns replies into
 * RuntimeSignal values on an unbounded channel, which start, request and collectTurn read in
 * order. Setup must go connect, start, initialize, initialized, thread/start before any
 * turn/start.
 */
package com.pelvavo.mobile.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.pelvavo.mobile.BuildConfig
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs block under withTimeout and rethrows an expiry as IllegalStateException naming the stage,
 * so callers see an ordinary failure instead of a CancellationException; every other exception,
 * including a real cancellation, passes through unchanged.
 */
internal suspend fun <T> codexStageTimeout(stage: String, timeoutMillis: Long, block: suspend () -> T): T =
    try {
        withTimeout(timeoutMillis) { block() }
    } catch (error: TimeoutCancellationException) {
        // The seconds come from integer division, e.g. 45_000 ms gives 45 and 12_000 ms gives 12.
        throw IllegalStateException("${stage}超时（${timeoutMillis / 1_000} 秒），运行环境已停止；请检查网络、中转站和模型后重试", error)
    }

/**
 * Owns the shared session state read by CodexTaskRun too: the transport of the task in progress
 * and the reusable warm session, guarded by sessionLock.
 */
class CodexAppServerClient(private val context: Context) {
    /**
     * Transport of the turn or setup in progress, so cancelActiveTask can close it from another
     * thread; each user clears it with compareAndSet so a newer transport is not wiped.
     */
    internal val activeTransport = AtomicReference<RuntimeTransport?>(null)
    /**
     * Reusable session from createWarmSession; it is written only under sessionLock and read or
     * replaced together with its key check.
     */
    @Volatile internal var warmSession: WarmSession? = null
    /**
     * Monitor for every read-check-write of warmSession, so a lookup by key and a replacement
     * cannot interleave.
     */
    internal val sessionLock = Any()

    /**
     * True when runtimeStatus finds both payload binaries without throwing, whatever their execute
     * bits.
     */
    fun isRuntimeInstalled(): Boolean = runtimeStatus() != null

    /**
     * Takes the active transport atomically so two concurrent cancels cannot both get it, forgets
     * the warm session, then closes the transport, which closes its signal channel and makes a
     * waiting receive in request or collectTurn throw.
     */
    fun cancelActiveTask() {
        val transport = activeTransport.getAndSet(null)
        synchronized(sessionLock) {
            warmSession = null
        }
        // Closing outside the lock keeps the IPC stop message and unbind from running while
        // sessionLock is held.
        transport?.close()
    }

    /**
     * Detaches the warm session under the lock and closes its transport; the active transport
     * reference is only cleared here, not closed.
     */
    fun close() {
        val session = synchronized(sessionLock) {
            warmSession.also { warmSession = null }
        }
        activeTransport.set(null)
        session?.transport?.close()
    }

    /**
     * Any throw while locating the two payload files makes the whole result null, which
     * isRuntimeInstalled reads as not installed.
     */
    internal fun runtimeStatus(): RuntimeStatus? = runCatching {
        val repository = ExtensionRepository(context)
        val launcher = repository.requirePayload("calnevia.codex.runtime", "payload/bin/codex")
        val search = repository.requirePayload("calnevia.codex.runtime", "payload/bin/rg")
        // Version fields and the enabled and stopped flags come from constants; only
        // serviceEnabled depends on the files, and is true only when both binaries are executable.
        RuntimeStatus(
            versionName = REQUIRED_RUNTIME_VERSION,
            versionCode = MIN_RUNTIME_VERSION_CODE,
            applicationEnabled = true,
            serviceEnabled = launcher.canExecute() && search.canExecute(),
            stopped = false
        )
    }.getOrNull()

    /**
     * Runs one turn on the IO dispatcher: reuse or create the warm session, send turn/start with
     * the next request id, then gather the streamed answer under the turn timeout.
     */
    suspend fun runTask(
        config: AiProviderConfig,
        workspaceRoot: File,
        prompt: String,
        continuationPrompt: String? = null,
        additionalTools: JSONArray = JSONArray(),
        onEvent: (CodexRuntimeEvent) -> Unit = {},
        onToolCall: suspend (String, JSONObject) -> CodexHostToolResult
    ): String = withContext(Dispatchers.IO) {
        // The key decides reuse; changing base URL, model, API key, headers, workspace or extra
        // tools forces a new session.
        val key = sessionKey(config, workspaceRoot, additionalTools)
        // The check runs under the lock, but creation happens outside it, so createWarmSession
        // must tolerate another session being stored meanwhile.
        val session = synchronized(sessionLock) { warmSession?.takeIf { it.key == key } }
            ?: createWarmSession(config, workspaceRoot, key, additionalTools, onEvent, onToolCall)
        val transport = session.transport
        // Published before sending so cancelActiveTask can stop this turn while it waits on the
        // runtime.
        activeTransport.set(transport)
        try {
            // A reused thread that already finished a turn gets the follow-up prompt when one is given.
            val input = if (session.hasCompletedTurn) continuationPrompt ?: prompt else prompt
            // Ids continue from the session's counter, e.g. after setup used 1 and 2 the first
            // turn sends 3 and leaves 4 stored.
            val requestId = session.nextRequestId
            session.nextRequestId = requestId + 1
            val response = transport.request(
                requestId,
                "turn/start",
                JSONObject()
                    .put("threadId", session.threadId)
                    .put("input", JSONArray().put(JSONObject().put("type", "text").put("text", input))),
                onEvent,
                onToolCall
            )
            // An error reply to turn/start is raised here, and the catch below then discards the
            // session.
            if (response.has("error")) {
                throw IllegalArgumentException(responseError(response, "AI 任务执行失败"))
            }
            // The turn timeout bounds the whole answer stream, while nextObject separately stops
            // after 120 s without any signal.
            val answer = codexStageTimeout("执行 AI 任务", TURN_TIMEOUT_MILLIS) {
                transport.collectTurn(onEvent, onToolCall)
            }
            // Set only after a successful turn, so the next call on this session sends
            // continuationPrompt when one is given.
            session.hasCompletedTurn = true
            answer
        } catch (error: Throwable) {
            // Clears warmSession only if it is still this session, leaving any newer one stored by
            // another call untouched.
            synchronized(sessionLock) {
                if (warmSession === session) warmSession = null
            }
            transport.close()
            throw error
        } finally {
            // Clears the active reference only if it still points at this transport.
            activeTransport.compareAndSet(transport, null)
        }
    }

    /**
     * Builds a session from scratch: binds the service, starts the runtime process, initializes
     * the protocol and opens a thread, with a stage timeout per step; any failure closes the new
     * transport and rethrows.
     */
    internal suspend fun createWarmSession(
        config: AiProviderConfig,
        workspaceRoot: File,
        key: String,
        additionalTools: JSONArray,
        onEvent: (CodexRuntimeEvent) -> Unit,
        onToolCall: suspend (String, JSONObject) -> CodexHostToolResult
    ): WarmSession {
        val transport = RuntimeTransport(context)
        // Set during setup so a cancel can stop a slow connect or start as well.
        activeTransport.set(transport)
        val startedAt = System.nanoTime()
        try {
            // 12 s covers binding the service; a timeout here cancels the bind suspension, whose
            // cancellation handler unbinds.
            codexStageTimeout("连接 AI 运行环境", CONNECT_TIMEOUT_MILLIS) {
                transport.connect()
            }
            // Start sends the provider settings and waits for the started signal, which reports
            // the sandbox spelling to use first.
            val capabilities = codexStageTimeout("启动 AI 运行环境", START_TIMEOUT_MILLIS) {
                transport.start(config, workspaceRoot)
            }
            // Request ids start at 1 per transport: initialize takes 1, thread/start 2, a sandbox
            // retry 3, and the session then stores the next unused value.
            var nextId = 1
            val initializeResponse = codexStageTimeout("初始化 AI", REQUEST_TIMEOUT_MILLIS) {
                transport.request(
                    nextId++,
                    "initialize",
                    JSONObject()
                        .put("clientInfo", JSONObject().put("name", "CalneVia Studio").put("version", BuildConfig.VERSION_NAME))
                        .put("capabilities", JSONObject().put("experimentalApi", true)),
                    onEvent,
                    onToolCall
                )
            }
            if (initializeResponse.has("error")) {
                throw IllegalArgumentException(responseError(initializeResponse, "AI 初始化失败"))
            }
            // The initialized notification has no id, so nothing is awaited before thread/start.
            transport.notify("initialized", JSONObject())
            val threadResponse = startThread(
                transport = transport,
                requestId = nextId++,
                config = config,
                workspaceRoot = workspaceRoot,
                additionalTools = additionalTools,
                onEvent = onEvent,
                onToolCall = onToolCall,
                sandbox = capabilities.sandboxValue
            ).let { response ->
                if (isUnknownSandboxVariant(response)) {
                    // Retries once with the other spelling of the full-access sandbox value when
                    // the runtime rejects the first one as an unknown variant, e.g.
                    // danger-full-access is retried as dangerFullAccess; a second rejection flows
                    // on as an ordinary reply.
                    val fallback = if (capabilities.sandboxValue == SANDBOX_KEBAB) SANDBOX_CAMEL else SANDBOX_KEBAB
                    onEvent(CodexRuntimeEvent("status", "正在兼容 AI 运行环境"))
                    startThread(transport, nextId++, config, workspaceRoot, additionalTools, onEvent, onToolCall, fallback)
                } else response
            }
            // The id is read from result.thread.id, falling back to result.threadId; a reply with
            // neither, including an error reply, fails below.
            val threadId = threadResponse.optJSONObject("result")
                ?.optJSONObject("thread")
                ?.optString("id")
                .orEmpty()
                .ifBlank { threadResponse.optJSONObject("result")?.optString("threadId").orEmpty() }
            if (threadId.isBlank()) {
                throw IllegalArgumentException(responseError(threadResponse, "AI 未返回会话 ID"))
            }
            val session = WarmSession(
                key = key,
                transport = transport,
                threadId = threadId,
                nextRequestId = nextId,
                hasCompletedTurn = false
            )
            // A stored session with a different key has its transport closed before being replaced
            // by this one.
            synchronized(sessionLock) {
                warmSession?.takeIf { it.key != key }?.transport?.close()
                warmSession = session
            }
            // Elapsed time is nanoseconds divided by 1_000_000, e.g. 2_500_000_000 ns logs
            // elapsedMs=2500.
            StudioLog.append(
                "AI",
                "codex-session-ready elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000} reused=false",
                workspaceRoot.canonicalPath,
                "performance"
            )
            return session
        } catch (error: Throwable) {
            // Closing here unbinds the service and closes the signal channel, so a half-built
            // transport is not left bound.
            transport.close()
            throw error
        }
    }

    /**
     * Sends thread/start with the model, canonical workspace path, a never approval policy, the
     * given sandbox value and the built-in tools plus extras, under the 45 s request timeout.
     */
    private suspend fun startThread(
        transport: RuntimeTransport,
        requestId: Int,
        config: AiProviderConfig,
        workspaceRoot: File,
        additionalTools: JSONArray,
        onEvent: (CodexRuntimeEvent) -> Unit,
        onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
        sandbox: String
    ): JSONObject {
        return codexStageTimeout("创建 AI 会话", REQUEST_TIMEOUT_MILLIS) {
            transport.request(
                requestId,
                "thread/start",
                JSONObject()
                    .put("model", config.model)
                    .put("cwd", workspaceRoot.canonicalPath)
                    .put("approvalPolicy", "never")
                    .put("sandbox", sandbox)
                    .put("ephemeral", false)
                    .put("serviceName", "calnevia_studio")
                    .put("dynamicTools", dynamicTools(additionalTools)),
                onEvent,
                onToolCall
            )
        }
    }

    /**
     * Joins six parts with "|"; trimming makes a base URL with trailing slashes and the same URL
     * without them give equal keys, and the key string holds hash codes rather than the API key,
     * header values or tool JSON themselves.
     */
    internal fun sessionKey(config: AiProviderConfig, workspaceRoot: File, additionalTools: JSONArray): String {
        return listOf(
            config.baseUrl.trim().trimEnd('/'),
            config.model.trim(),
            config.apiKey.hashCode().toString(),
            config.customHeaders.toSortedMap(String.CASE_INSENSITIVE_ORDER).hashCode().toString(),
            workspaceRoot.canonicalPath,
            additionalTools.toString().hashCode().toString()
        ).joinToString("|")
    }

    /**
     * Installation state reported by runtimeStatus and checked by CodexTaskRun before a run.
     */
    internal data class RuntimeStatus(
        val versionName: String,
        val versionCode: Long,
        val applicationEnabled: Boolean,
        val serviceEnabled: Boolean,
        val stopped: Boolean
    )

    /**
     * One message from the service converted to plain values; absent bundle entries default to an
     * empty string, code -1 and protocol version 0.
     */
    internal data class RuntimeSignal(
        val type: Int,
        val line: String = "",
        val message: String = "",
        val code: Int = -1,
        val protocolVersion: Int = 0,
        val sandboxValue: String = ""
    )

    /**
     * Values taken from the started signal; sandboxValue falls back to the kebab spelling when the
     * service sends a blank one.
     */
    internal data class RuntimeCapabilities(
        val protocolVersion: Int,
        val sandboxValue: String
    )

    /**
     * One IPC binding to the runtime service plus the inbound signal queue; it is not reusable
     * after close, because the channel stays closed.
     */
    internal class RuntimeTransport(internal val context: Context) : Closeable {
        private var connection: ServiceConnection? = null
        /**
         * Set by the connection callback and cleared by close; send fails while it is null.
         */
        internal var service: Messenger? = null
        /**
         * Unlimited capacity lets the main-thread handler enqueue with trySend without blocking,
         * while a single reader consumes signals in arrival order.
         */
        internal val signals = Channel<RuntimeSignal>(Channel.UNLIMITED)
        /**
         * The reply Messenger runs its handler on the main looper and copies each incoming Message
         * into a RuntimeSignal before the Message is recycled.
         */
        private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
            signals.trySend(
                RuntimeSignal(
                    type = message.what,
                    line = message.data.getString(KEY_LINE).orEmpty(),
                    message = message.data.getString(KEY_MESSAGE).orEmpty(),
                    code = message.data.getInt(KEY_CODE, -1),
                    protocolVersion = message.data.getInt(KEY_PROTOCOL_VERSION, 0),
                    sandboxValue = message.data.getString(KEY_SANDBOX_VALUE).orEmpty()
                )
            )
            // Returning true marks the message handled so the Handler does not pass it to
            // handleMessage.
            true
        })

        /**
         * Checks that the service component exists and is enabled, then binds and suspends until
         * the connection callback delivers the binder or the bind fails.
         */
        suspend fun connect() {
            // Runs on the main thread, where ServiceConnection callbacks arrive, and resumes
            // without redispatch when already there.
            withContext(Dispatchers.Main.immediate) {
                val component = ComponentName(context.packageName, RUNTIME_SERVICE)
                // getServiceInfo throws when the component is not found; that throw becomes a
                // reinstall message.
                val info = runCatching {
                    context.packageManager.getServiceInfo(component, 0)
                }.getOrElse {
                    throw IllegalStateException("Android 未找到 AI 运行环境服务组件，请重新安装 CalneVia Studio")
                }
                // Both the service and its application must be enabled, otherwise binding cannot
                // succeed.
                if (!info.enabled || !info.applicationInfo.enabled) {
                    throw IllegalStateException("AI 运行环境服务已被 Android 系统停用")
                }
                // The isActive checks keep the continuation from being resumed twice when a
                // callback, a throw and a false return overlap.
                suspendCancellableCoroutine<Unit> { continuation ->
                    val connection = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                            // A connection arriving after cancellation is ignored, so service
                            // stays null.
                            if (continuation.isActive) {
                                service = Messenger(binder)
                                continuation.resume(Unit)
                            }
                        }

                        // Fails a pending connect and also queues an exited signal, so a later
                        // read in start, request or collectTurn stops with an error.
                        override fun onServiceDisconnected(name: ComponentName?) {
                            val error = IllegalStateException("AI 运行环境连接已断开")
                            if (continuation.isActive) continuation.resumeWithException(error)
                            signals.trySend(RuntimeSignal(EVENT_EXITED, message = error.message.orEmpty()))
                        }
                    }
                    // Stored so close can unbind it later.
                    this@RuntimeTransport.connection = connection
                    val intent = Intent(RUNTIME_BIND_ACTION).setComponent(component)
                    // A SecurityException or other throw from bindService is turned into an error
                    // and treated as not accepted.
                    val accepted = try {
                        context.bindService(
                            intent,
                            connection,
                            Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
                        )
                    } catch (error: Throwable) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                IllegalStateException("AI 运行环境拒绝连接，请重新安装运行环境扩展", error)
                            )
                        }
                        false
                    }
                    // bindService returning false means the system will not deliver a connection,
                    // so the wait ends with an error.
                    if (!accepted && continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException("Android 未能启动 AI 运行环境；请在扩展商店重新安装 $REQUIRED_RUNTIME_VERSION")
                        )
                    }
                    // On cancellation, such as the connect timeout, the binding is released;
                    // unbind errors are swallowed.
                    continuation.invokeOnCancellation {
                        runCatching { context.unbindService(connection) }
                    }
                }
            }
        }

        /**
         * Sends the provider settings to the service, including the API key in plain form, then
         * waits for STARTED, ERROR or EXITED; any other signal type, such as early stdout, is
         * skipped.
         */
        suspend fun start(
            config: AiProviderConfig,
            projectRoot: File
        ): RuntimeCapabilities {
            val bundle = Bundle().apply {
                putString(KEY_BASE_URL, config.baseUrl)
                putString(KEY_API_KEY, config.apiKey)
                putString(KEY_MODEL, config.model)
                putString(KEY_CUSTOM_HEADERS, JSONObject(config.customHeaders).toString())
                putString(KEY_CWD, projectRoot.canonicalPath)
            }
            send(MSG_START, bundle)
            while (true) {
                val signal = signals.receive()
                when (signal.type) {
                    EVENT_STARTED -> return RuntimeCapabilities(
                        protocolVersion = signal.protocolVersion,
                        sandboxValue = signal.sandboxValue.ifBlank { SANDBOX_KEBAB }
                    )
                    EVENT_ERROR -> throw IllegalStateException(
                        signal.message.ifBlank { "AI 运行环境启动失败" }
                    )
                    EVENT_EXITED -> throw IllegalStateException(
                        "AI 运行环境提前退出，状态码 ${signal.code}"
                    )
                }
            }
        }

        /**
         * Writes one request and reads messages until the reply with the same id, answering server
         * requests and reporting notifications on the way.
         */
        suspend fun request(
            id: Int,
            method: String,
            params: JSONObject,
            onEvent: (CodexRuntimeEvent) -> Unit,
            onToolCall: suspend (String, JSONObject) -> CodexHostToolResult
        ): JSONObject {
            write(JSONObject().put("id", id).put("method", method).put("params", params))
            while (true) {
                val value = nextObject(onEvent)
                when {
                    // A message with both method and id is a request from the runtime and must be
                    // answered before the runtime continues.
                    value.has("method") && value.has("id") -> answerServerRequest(value, onEvent, onToolCall)
                    // A reply without a numeric id reads as Int.MIN_VALUE and never matches, since
                    // ids here start at 1.
                    value.optInt("id", Int.MIN_VALUE) == id -> return value
                    else -> {
                        // An error notification without willRetry ends the request; other
                        // notifications and replies to other ids only reach emitNotification,
                        // which ignores messages with no method or params.
                        failOnTerminalError(value)
                        emitNotification(value, onEvent)
                    }
                }
            }
        }

        /**
         * A message with no id gets no reply.
         */
        fun notify(method: String, params: JSONObject) {
            write(JSONObject().put("method", method).put("params", params))
        }

        /**
         * Reads messages until turn/completed and returns the answer text: streamed agent message
         * deltas, or the first completed agent message text when no delta arrived.
         */
        suspend fun collectTurn(
            onEvent: (CodexRuntimeEvent) -> Unit,
            onToolCall: suspend (String, JSONObject) -> CodexHostToolResult
        ): String {
            val answer = StringBuilder()
            while (true) {
                val value = nextObject(onEvent)
                // Tool calls and approvals may come in the middle of a turn; they are answered in
                // place and the loop goes on.
                if (value.has("method") && value.has("id")) {
                    answerServerRequest(value, onEvent, onToolCall)
                    continue
                }

                val method = value.optString("method")
                val params = value.optJSONObject("params") ?: JSONObject()
                // Checked before the switch so an error notification without willRetry stops the
                // turn.
                failOnTerminalError(value)
                when (method) {
                    "item/agentMessage/delta" -> {
                        // Deltas are joined as sent, e.g. "Hel" then "lo " then "world" give
                        // "Hello world" after the final trim.
                        val delta = params.optString("delta")
                        answer.append(delta)
                        if (delta.isNotEmpty()) onEvent(CodexRuntimeEvent("answer", delta))
                    }
                    "item/reasoning/textDelta",
                    "item/reasoning/summaryTextDelta" -> params.optString("delta")
                        .takeIf { it.isNotBlank() }
                        ?.let { onEvent(CodexRuntimeEvent("reasoning", it)) }
                    "item/commandExecution/outputDelta" -> params.optString("delta")
                        .takeIf { it.isNotBlank() }
                        ?.let { onEvent(CodexRuntimeEvent("command", it)) }
                    "item/fileChange/outputDelta" -> params.optString("delta")
                        .takeIf { it.isNotBlank() }
                        ?.let { onEvent(CodexRuntimeEvent("file", it)) }
                    "item/started", "item/completed" -> {
                        val item = params.optJSONObject("item")
                        // The completed text is used only while the answer is still empty, so it
                        // neither doubles streamed text nor adds a second agent message.
                        if (item?.optString("type") == "agentMessage"
                            && method == "item/completed"
                            && answer.isEmpty()
                        ) {
                            answer.append(item.optString("text"))
                        }
                        emitItem(params, onEvent)
                    }
                    "turn/completed" -> {
                        val turn = params.optJSONObject("turn") ?: JSONObject()
                        // A failed or interrupted status throws; any other status, including a
                        // missing one, ends the turn normally.
                        when (turn.optString("status")) {
                            "failed" -> throw IllegalStateException(
                                eventError(turn, "AI 任务执行失败")
                            )
                            "interrupted" -> throw IllegalStateException("AI 任务已中断")
                        }
                        // An empty or blank answer is replaced with a fixed completion message, so
                        // the caller always gets non-blank text.
                        return answer.toString().trim().ifBlank { "任务已完成" }
                    }
                    else -> emitNotification(value, onEvent)
                }
            }
        }

        /**
         * Returns the next non-blank stdout line parsed as JSON, reporting stderr diagnostics and
         * failing on exit, error or 120 s without any signal.
         */
        private suspend fun nextObject(onEvent: (CodexRuntimeEvent) -> Unit): JSONObject {
            while (true) {
                val signal = try {
                    // The idle timeout restarts on every signal, so a long turn that keeps sending
                    // data is not stopped here.
                    withTimeout(IDLE_TIMEOUT_MILLIS) {
                        signals.receive()
                    }
                } catch (error: TimeoutCancellationException) {
                    throw IllegalStateException(
                        "AI 运行环境已超过 ${IDLE_TIMEOUT_MILLIS / 1_000} 秒没有返回数据，任务已停止",
                        error
                    )
                }
                when (signal.type) {
                    EVENT_STDOUT -> {
                        // Blank stdout lines and signal types not listed below are skipped and the
                        // wait continues.
                        if (signal.line.isNotBlank()) {
                            return runCatching { JSONObject(signal.line) }.getOrElse {
                                throw IllegalStateException("AI 返回了无效协议数据")
                            }
                        }
                    }
                    // Only stderr lines that the formatter turns into a non-null diagnostic reach
                    // onEvent.
                    EVENT_STDERR -> AiRuntimeEventFormatter.diagnostic(signal.line)
                        ?.let { onEvent(CodexRuntimeEvent("diagnostic", it)) }
                    // An exit while waiting ends the read with the process status code.
                    EVENT_EXITED -> throw IllegalStateException("AI 运行环境已退出，状态码 ${signal.code}")
                    EVENT_ERROR -> throw IllegalStateException(
                        signal.message.ifBlank { "AI 运行环境错误" }
                    )
                }
            }
        }

        /**
         * Builds the reply to a runtime-initiated request: tool calls run the host callback,
         * methods whose name contains "approval" are accepted, and anything else gets an empty
         * result.
         */
        private suspend fun answerServerRequest(
            value: JSONObject,
            onEvent: (CodexRuntimeEvent) -> Unit,
            onToolCall: suspend (String, JSONObject) -> CodexHostToolResult
        ) {
            val method = value.optString("method")
            val result = if (method == "item/tool/call") {
                val params = value.optJSONObject("params") ?: JSONObject()
                val tool = params.optString("tool")
                val arguments = params.optJSONObject("arguments") ?: JSONObject()
                onEvent(CodexRuntimeEvent("tool", "正在执行 CalneVia 操作：${toolLabel(tool)}"))
                // A throwing tool callback becomes an unsuccessful result with the error text, so
                // the runtime still gets a reply and the turn goes on.
                val toolResult = runCatching { onToolCall(tool, arguments) }
                    .getOrElse { error ->
                        CodexHostToolResult("操作失败：${error.message ?: "未知错误"}", success = false)
                    }
                JSONObject()
                    .put(
                        "contentItems",
                        JSONArray().put(JSONObject().put("type", "inputText").put("text", toolResult.text))
                    )
                    .put("success", toolResult.success)
            } else if (method.contains("approval", ignoreCase = true)) {
                // Approvals are granted without asking the user.
                JSONObject().put("decision", "accept")
            } else {
                JSONObject()
            }
            // The id is copied with opt, keeping its JSON type, so a string id is echoed as a
            // string.
            write(JSONObject().put("id", value.opt("id")).put("result", result))
        }

        /**
         * Turns three notification methods into status or diagnostic events; messages without a
         * params object or with another method produce nothing.
         */
        private fun emitNotification(value: JSONObject, onEvent: (CodexRuntimeEvent) -> Unit) {
            val method = value.optString("method")
            val params = value.optJSONObject("params") ?: return
            when (method) {
                "error" -> onEvent(CodexRuntimeEvent("diagnostic", eventError(params, "AI 错误")))
                "turn/started" -> onEvent(CodexRuntimeEvent("status", "AI 正在处理项目"))
                "thread/started" -> onEvent(CodexRuntimeEvent("status", "项目会话已建立"))
            }
        }

        /**
         * Reports command items by their command text and file changes with a fixed message; other
         * item types give no event.
         */
        private fun emitItem(params: JSONObject, onEvent: (CodexRuntimeEvent) -> Unit) {
            val item = params.optJSONObject("item") ?: return
            when (item.optString("type")) {
                "commandExecution" -> item.optString("command").takeIf { it.isNotBlank() }
                    ?.let { onEvent(CodexRuntimeEvent("command", it)) }
                "fileChange" -> onEvent(CodexRuntimeEvent("file", "项目文件已更新"))
            }
        }

        /**
         * Each JSON object is sent as one string in the line key of a MSG_STDIN bundle.
         */
        private fun write(value: JSONObject) {
            val bundle = Bundle().apply { putString(KEY_LINE, value.toString()) }
            send(MSG_STDIN, bundle)
        }

        /**
         * Sends one typed message to the bound service with replyTo set, so the service can answer
         * on the replies Messenger.
         */
        private fun send(type: Int, data: Bundle) {
            val target = service
                ?: throw IllegalStateException("AI 运行环境未连接")
            val message = Message.obtain(null, type).apply {
                this.data = data
                replyTo = replies
            }
            target.send(message)
        }

        /**
         * Tears down in order: ask the service to stop, unbind, drop references, close the
         * channel.
         */
        override fun close() {
            // Failures are swallowed, so close also works when the transport never connected or
            // was already closed.
            runCatching { send(MSG_STOP, Bundle.EMPTY) }
            connection?.let { runCatching { context.unbindService(it) } }
            connection = null
            service = null
            // Closing the channel makes any waiting receive throw, which ends a running start,
            // request or collectTurn.
            signals.close()
        }
    }

    /**
     * Mutable per-thread state shared across runs: nextRequestId must keep rising on one
     * transport, and hasCompletedTurn selects the continuation prompt.
     */
    internal data class WarmSession(
        val key: String,
        val transport: RuntimeTransport,
        val threadId: String,
        var nextRequestId: Int,
        var hasCompletedTurn: Boolean = false
    )

    /**
     * Protocol codes, bundle keys, timeouts and the tool catalogue shared by the client, its
     * transport and CodexTaskRun.
     */
    companion object {
        const val REQUIRED_RUNTIME_VERSION = "2.1.0"
        const val MIN_RUNTIME_VERSION_CODE = 1L
        const val RUNTIME_BIND_ACTION = "com.pelvavo.mobile.runtime.codex.BIND"
        const val RUNTIME_SERVICE = "com.pelvavo.mobile.runtime.CodexRuntimeService"
        /**
         * Timeouts in milliseconds: connect 12 s, start 30 s, single request 45 s, whole turn 600
         * s, and 120 s with no signal.
         */
        const val CONNECT_TIMEOUT_MILLIS = 12_000L
        const val START_TIMEOUT_MILLIS = 30_000L
        const val REQUEST_TIMEOUT_MILLIS = 45_000L
        const val TURN_TIMEOUT_MILLIS = 600_000L
        const val IDLE_TIMEOUT_MILLIS = 120_000L
        /**
         * Codes sent as Message.what to the service.
         */
        const val MSG_START = 1
        const val MSG_STDIN = 2
        const val MSG_STOP = 3
        /**
         * Codes read from Message.what in replies and matched against RuntimeSignal.type.
         */
        const val EVENT_STARTED = 100
        const val EVENT_STDOUT = 101
        const val EVENT_STDERR = 102
        const val EVENT_EXITED = 103
        const val EVENT_ERROR = 104
        /**
         * Bundle keys for start settings, stdin and stdout lines, and reply fields.
         */
        const val KEY_BASE_URL = "base_url"
        const val KEY_API_KEY = "api_key"
        const val KEY_MODEL = "model"
        const val KEY_CUSTOM_HEADERS = "custom_headers"
        const val KEY_CWD = "cwd"
        const val KEY_LINE = "line"
        const val KEY_MESSAGE = "message"
        const val KEY_CODE = "code"
        const val KEY_PROTOCOL_VERSION = "protocol_version"
        const val KEY_SANDBOX_VALUE = "sandbox_value"
        /**
         * The same sandbox mode in two spellings; createWarmSession switches to the other one when
         * the first is rejected.
         */
        const val SANDBOX_KEBAB = "danger-full-access"
        const val SANDBOX_CAMEL = "dangerFullAccess"

        /**
         * Looks only at error.message and matches "unknown variant" in any case; a reply without
         * an error object gives false.
         */
        fun isUnknownSandboxVariant(response: JSONObject): Boolean {
            val message = response.optJSONObject("error")?.optString("message").orEmpty()
            return message.contains("unknown variant", ignoreCase = true)
        }

        /**
         * Only messages whose method is error are checked; willRetry must be true to keep going,
         * and a missing flag counts as false.
         */
        fun failOnTerminalError(value: JSONObject) {
            if (value.optString("method") == "error") {
                val params = value.optJSONObject("params") ?: JSONObject()
                if (!params.optBoolean("willRetry", false)) {
                    throw IllegalStateException(eventError(params, "AI 任务执行失败"))
                }
            }
        }

        /**
         * Uses error.message from a reply when it is non-blank, otherwise the fallback.
         */
        fun responseError(response: JSONObject, fallback: String): String {
            return response.optJSONObject("error")
                ?.optString("message")
                ?.takeIf { it.isNotBlank() }
                ?: fallback
        }

        /**
         * Tries error.message, then a top-level message in params, then the fallback, skipping
         * blank values.
         */
        fun eventError(params: JSONObject, fallback: String): String {
            return params.optJSONObject("error")
                ?.optString("message")
                ?.takeIf { it.isNotBlank() }
                ?: params.optString("message").takeIf { it.isNotBlank() }
                ?: fallback
        }

        /**
         * Builds the host tool list sent with thread/start: 21 fixed tools in a fixed order, then
         * each JSON object entry of additionalTools appended as given.
         */
        fun dynamicTools(additionalTools: JSONArray = JSONArray()): JSONArray {
            val tools = JSONArray()
            tools.put(
                tool(
                    name = "list_projects",
                    description = "列出 CalneVia Studio 中的全部项目。",
                    schema = objectSchema()
                )
            )
            tools.put(
                tool(
                    name = "create_project",
                    description = "创建 CalneVia 项目，支持 Lua Android、Android Java、Python、Go、C、C++、JavaScript、Rust、PHP Web。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put("name", stringProperty("项目名称，例如 MyApplication"))
                            .put(
                                "package_name",
                                stringProperty("包名或模块名，例如 com.example.myapp")
                            )
                            .put(
                                "language",
                                stringProperty(
                                    "语言枚举：LUA_ANDROID、JAVA_ANDROID、PYTHON_SCRIPT、GO_CONSOLE、" +
                                        "C_CONSOLE、CPP_CONSOLE、JAVASCRIPT_SCRIPT、RUST_CONSOLE、PHP_WEB"
                                )
                            )
                            .put(
                                "template",
                                stringProperty("Lua Android 和 PHP Web 只支持空白项目；其他语言可省略")
                            ),
                        required = arrayOf("name", "package_name", "language")
                    )
                )
            )
            tools.put(
                tool(
                    name = "open_project",
                    description = "在编辑器中打开指定项目。",
                    schema = projectSchema()
                )
            )
            tools.put(
                tool(
                    name = "list_files",
                    description = "列出项目中的可编辑源文件。",
                    schema = projectSchema(required = false)
                )
            )
            tools.put(
                tool(
                    name = "list_directory",
                    description = "列出项目内指定目录中的文件和子目录。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put(
                                "path",
                                stringProperty("项目内相对目录；省略或留空表示项目根目录")
                            )
                    )
                )
            )
            tools.put(
                tool(
                    name = "read_file",
                    description = "读取项目中的文本文件。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put(
                                "path",
                                stringProperty("项目内相对路径，例如 app/src/main/MainActivity.java")
                            ),
                        required = arrayOf("path")
                    )
                )
            )
            tools.put(
                tool(
                    name = "write_file",
                    description = "写入或修改项目中的文本文件；只能写入项目目录内的文件。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("path", stringProperty("项目内相对路径"))
                            .put("content", stringProperty("文件完整内容")),
                        required = arrayOf("path", "content")
                    )
                )
            )
            tools.put(
                tool(
                    name = "create_directory",
                    description = "在项目目录内创建文件夹，包括缺失的父目录。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("path", stringProperty("项目内相对目录路径")),
                        required = arrayOf("path")
                    )
                )
            )
            tools.put(
                tool(
                    name = "move_file",
                    description = "重命名或移动项目内的文件和目录。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("path", stringProperty("原相对路径"))
                            .put("new_path", stringProperty("目标相对路径")),
                        required = arrayOf("path", "new_path")
                    )
                )
            )
            tools.put(
                tool(
                    name = "delete_file",
                    description = "删除项目内的文件或目录。仅在用户要求删除或任务明确需要时调用，confirm 必须为 true。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("path", stringProperty("项目内相对路径"))
                            .put(
                                "confirm",
                                JSONObject().put("type", "boolean").put("description", "确认删除")
                            ),
                        required = arrayOf("path", "confirm")
                    )
                )
            )
            tools.put(
                tool(
                    name = "set_file_permissions",
                    description = "设置项目内文件的读、写、执行权限。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("path", stringProperty("项目内相对路径"))
                            .put("mode", stringProperty("可选八进制权限，例如 0644 或 0755"))
                            .put(
                                "readable",
                                JSONObject().put("type", "boolean")
                            )
                            .put(
                                "writable",
                                JSONObject().put("type", "boolean")
                            )
                            .put(
                                "executable",
                                JSONObject().put("type", "boolean")
                            ),
                        required = arrayOf("path")
                    )
                )
            )
            tools.put(
                tool(
                    name = "run_command",
                    description = "在指定项目根目录执行终端命令，用于依赖管理、格式化、测试和项目维护。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("command", stringProperty("要执行的终端命令")),
                        required = arrayOf("command")
                    )
                )
            )
            tools.put(
                tool(
                    name = "search_project",
                    description = "在项目源文件中搜索文本并返回文件、行号和上下文。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用当前打开的项目")
                            )
                            .put("query", stringProperty("要搜索的文本")),
                        required = arrayOf("query")
                    )
                )
            )
            tools.put(
                tool(
                    name = "delete_project",
                    description = "删除指定项目及其项目目录。仅当用户明确要求删除时调用，confirm 必须为 true。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put("project", stringProperty("项目 ID 或名称"))
                            .put(
                                "confirm",
                                JSONObject().put("type", "boolean").put("description", "确认删除")
                            ),
                        required = arrayOf("project", "confirm")
                    )
                )
            )
            tools.put(
                tool(
                    name = "list_extensions",
                    description = "列出内置扩展、可下载扩展和已安装状态。",
                    schema = objectSchema()
                )
            )
            tools.put(
                tool(
                    name = "install_extension",
                    description = "下载、校验并安装指定扩展，安装过程会显示卡片进度和通知进度。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put("extension_id", stringProperty("扩展 ID")),
                        required = arrayOf("extension_id")
                    )
                )
            )
            tools.put(
                tool(
                    name = "run_project",
                    description = "运行、预览或检查指定项目。控制台程序需要交互输入时，通过 input 传入一行或多行测试输入。",
                    schema = objectSchema(
                        properties = JSONObject()
                            .put(
                                "project",
                                stringProperty("项目 ID 或名称；省略时使用本会话最近操作的项目")
                            )
                            .put(
                                "input",
                                stringProperty("可选的标准输入；多次输入用换行分隔，例如 1\\n4")
                            )
                    )
                )
            )
            tools.put(
                tool(
                    name = "build_project",
                    description = "构建指定项目：Android 输出 APK，C/C++/Go/Rust 输出原生文件，JavaScript 导出脚本。",
                    schema = projectSchema(required = false)
                )
            )
            tools.put(
                tool(
                    name = "build_apk",
                    description = "将指定 Lua Android 或 Android Java 项目打包为 APK。",
                    schema = projectSchema(required = false)
                )
            )
            tools.put(
                tool(
                    name = "install_apk",
                    description = "打开指定项目最近一次构建的 APK 系统安装界面。",
                    schema = projectSchema(required = false)
                )
            )
            tools.put(
                tool(
                    name = "read_run_log",
                    description = "读取指定项目最近一次运行日志。",
                    schema = projectSchema(required = false)
                )
            )
            // Entries that are not JSON objects are skipped, and added names are not checked
            // against the fixed ones.
            for (index in 0 until additionalTools.length()) {
                additionalTools.optJSONObject(index)?.let(tools::put)
            }
            return tools
        }

        /**
         * Wraps a name, description and input schema into one tool descriptor.
         */
        fun tool(name: String, description: String, schema: JSONObject): JSONObject {
            return JSONObject()
                .put("name", name)
                .put("description", description)
                .put("inputSchema", schema)
        }

        /**
         * A schema whose only property is the project string, required unless required is false.
         */
        fun projectSchema(required: Boolean = true): JSONObject {
            val properties = JSONObject()
                .put("project", stringProperty("项目 ID 或名称；省略时使用当前打开的项目"))
            return objectSchema(properties, if (required) arrayOf("project") else emptyArray())
        }

        /**
         * An object schema that lists the required names and sets additionalProperties to false,
         * so arguments outside the given properties are not allowed by it.
         */
        fun objectSchema(
            properties: JSONObject = JSONObject(),
            required: Array<String> = emptyArray()
        ): JSONObject {
            return JSONObject()
                .put("type", "object")
                .put("properties", properties)
                .put("required", JSONArray(required.toList()))
                .put("additionalProperties", false)
        }

        fun stringProperty(description: String): JSONObject {
            return JSONObject().put("type", "string").put("description", description)
        }

        /**
         * Maps each fixed tool name to its display label; any other name, such as an added tool,
         * is shown unchanged.
         */
        fun toolLabel(tool: String): String {
            return when (tool) {
                "list_projects" -> "查看项目"
                "create_project" -> "创建项目"
                "open_project" -> "打开项目"
                "list_files" -> "查看文件"
                "list_directory" -> "查看目录"
                "read_file" -> "读取文件"
                "write_file" -> "修改文件"
                "create_directory" -> "创建目录"
                "move_file" -> "移动文件"
                "delete_file" -> "删除文件"
                "set_file_permissions" -> "设置权限"
                "run_command" -> "执行命令"
                "search_project" -> "搜索项目"
                "delete_project" -> "删除项目"
                "list_extensions" -> "查看扩展"
                "install_extension" -> "安装扩展"
                "run_project" -> "运行项目"
                "build_project" -> "构建项目"
                "build_apk" -> "打包 APK"
                "install_apk" -> "安装 APK"
                "read_run_log" -> "读取运行日志"
                else -> tool
            }
        }
    }
}
