/*
 * Exposes executeCodexTool as a suspend function reference bound to this AppViewModel.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CodexHostToolResult
import org.json.JSONObject

internal fun AppViewModel.configuredAiToolRef(): suspend (String, JSONObject) -> CodexHostToolResult =
    ::executeCodexTool
