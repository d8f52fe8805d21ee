/*
 * Sends the initialize request, naming the client and enabling the experimental API, and returns
 * the response JSON.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeTransport
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun RuntimeTransport.initialize(
    requestId: Ref.IntRef,
    onEvent: (CodexRuntimeEvent) -> Unit,
    onToolCall: suspend (String, JSONObject) -> CodexHostToolResult,
): JSONObject {
    // Post-increment sends the current id and leaves the shared counter one higher for the next
    // request, so an element of 1 sends 1 and leaves 2.
    val id = requestId.element++
    return request(
        id = id,
        method = "initialize",
        params = JSONObject()
            .put("clientInfo", JSONObject().put("name", "calnevia_studio").put("title", "CalneVia Studio").put("version", "2.0"))
            .put("capabilities", JSONObject().put("experimentalApi", true)),
        onEvent = onEvent,
        onToolCall = onToolCall,
    )
}
