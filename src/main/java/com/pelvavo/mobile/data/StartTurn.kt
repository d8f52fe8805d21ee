/*
 * Sends a turn/start request on the session's thread, with the prompt as a single text input item,
 * and returns the response JSON.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.data.CodexAppServerClient.WarmSession
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The workspace path is canonicalized before it is sent as cwd, approvalPolicy is always never,
 * and the model and reasoning effort come from config.
 */
internal suspend fun WarmSession.startTurn(
    requestId: Int,
    prompt: String,
    workspaceRoot: File,
    config: AiProviderConfig,
    onEvent: (CodexRuntimeEvent) -> Unit,
    onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
): JSONObject =
    transport.request(
        id = requestId,
        method = "turn/start",
        params = JSONObject()
            .put("threadId", threadId)
            .put("input", JSONArray().put(JSONObject().put("type", "text").put("text", prompt)))
            .put("cwd", workspaceRoot.canonicalPath)
            .put("model", config.model)
            .put("reasoning", JSONObject().put("effort", config.reasoningEffort))
            .put("approvalPolicy", "never"),
        onEvent = onEvent,
        onToolCall = onToolCall,
    )
