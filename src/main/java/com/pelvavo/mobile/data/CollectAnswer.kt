/*
 * Delegates to the session transport's collectTurn, forwarding both callbacks, and returns the
 * String it produces.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.data.CodexAppServerClient.WarmSession
import org.json.JSONObject

internal suspend fun WarmSession.collectAnswer(
    onEvent: (CodexRuntimeEvent) -> Unit,
    onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
): String = transport.collectTurn(onEvent, onToolCall)
