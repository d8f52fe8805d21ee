/*
 * Runs one AI task on top of CodexAppServerClient's warm session after checking settings and
 * runtime state. run validates the config, workspace and prompt, checks runtimeStatus, then reuses
 * the session whose key matches or has the client create one. It marks the session's transport
 * active, submits the turn and collects the answer under stage timeouts, and drops the session on
 * failure.
 */
package com.pelvavo.mobile.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one task's inputs; the session state it reads and writes belongs to the shared client.
 */
internal class CodexTaskRun(
    private val config: AiProviderConfig,
    private val workspaceRoot: File,
    private val prompt: String,
    private val client: CodexAppServerClient,
    private val additionalTools: JSONArray,
    private val onEvent: (CodexRuntimeEvent) -> Unit,
    private val onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
    private val continuationPrompt: String?,
) {
    suspend fun run(): String {
        // Settings and prompt failures throw IllegalArgumentException before any IPC starts; a
        // missing workspace directory is created.
        require(config.baseUrl.isNotBlank()) { "请先配置 Base URL" }
        require(config.apiKey.isNotBlank()) { "请先配置 API Key" }
        require(config.model.isNotBlank()) { "请先选择模型" }
        require(workspaceRoot.isDirectory || workspaceRoot.mkdirs()) { "CalneVia 工作区不可用" }
        require(prompt.isNotBlank()) { "任务内容不能为空" }

        // A null status, meaning the payload lookup threw, stops the run with an install message.
        val runtimeStatus = client.runtimeStatus()
            ?: error("请先安装 CalneVia AI 运行环境扩展")
        check(runtimeStatus.versionCode >= 1L) {
            "AI 运行环境 ${runtimeStatus.versionName} 版本过旧，请在扩展商店重新安装 2.1.0 或更高版本"
        }
        check(runtimeStatus.applicationEnabled) { "AI 运行环境未启用" }
        check(runtimeStatus.serviceEnabled) { "AI 运行环境文件缺少执行权限，请重新安装 2.1.0" }

        // The same key as CodexAppServerClient.runTask uses, so either path can reuse a session
        // made by the other.
        val sessionKey = client.sessionKey(config, workspaceRoot, additionalTools)
        val session = synchronized(client.sessionLock) {
            client.warmSession?.takeIf { it.key == sessionKey }
        } ?: client.createWarmSession(
            config,
            workspaceRoot,
            sessionKey,
            additionalTools,
            onEvent,
            onToolCall
        )
        // Published so cancelActiveTask can close this transport mid-turn.
        client.activeTransport.set(session.transport)
        val startedAt = System.nanoTime()
        return try {
            // Post-increment sends the current id and stores the next, e.g. sends 3 and leaves 4;
            // a blank continuation prompt falls back to the task prompt.
            val requestId = session.nextRequestId++
            val requestPrompt = if (session.hasCompletedTurn) {
                continuationPrompt?.takeIf(String::isNotBlank) ?: prompt
            } else {
                prompt
            }
            // Submission is bounded at 45 s, the same value as REQUEST_TIMEOUT_MILLIS.
            val turnResponse = codexStageTimeout("提交 AI 任务", 45000L) {
                turnResponse(session, requestId, requestPrompt, workspaceRoot, config, onEvent, onToolCall)
            }
            require(!turnResponse.has("error")) {
                CodexAppServerClient.responseError(turnResponse, "AI 任务提交失败")
            }
            // The answer is bounded at 600 s, the same value as TURN_TIMEOUT_MILLIS.
            codexStageTimeout("执行 AI 任务", 600000L) {
                awaitAnswer(session, onEvent, onToolCall)
            }.also {
                // Marked only after success, so a later run on this session sends the continuation
                // prompt.
                session.hasCompletedTurn = true
                StudioLog.append(
                    "AI",
                    "codex-turn-finished elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000} warmSession=true",
                    workspaceRoot.canonicalPath,
                    "performance"
                )
            }
        } catch (error: Throwable) {
            // Discard the warm session after a failed turn and close its transport.
            synchronized(client.sessionLock) {
                if (client.warmSession === session) client.warmSession = null
            }
            session.transport.close()
            throw error
        } finally {
            // Clears the active reference only if no other transport has replaced it.
            client.activeTransport.compareAndSet(session.transport, null)
        }
    }

    // The turn/start request of StartTurn.kt.
    private suspend fun turnResponse(
        session: CodexAppServerClient.WarmSession,
        requestId: Int,
        prompt: String,
        workspaceRoot: File,
        config: AiProviderConfig,
        onEvent: (CodexRuntimeEvent) -> Unit,
        onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
    ): JSONObject = session.startTurn(requestId, prompt, workspaceRoot, config, onEvent, onToolCall)

    // The answer collected by CollectAnswer.kt.
    private suspend fun awaitAnswer(
        session: CodexAppServerClient.WarmSession,
        onEvent: (CodexRuntimeEvent) -> Unit,
        onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
    ): String = session.collectAnswer(onEvent, onToolCall)
}
