/*
 * Returns the same bound executeCodexTool reference as configuredAiToolRef, under another name.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CodexHostToolResult
import org.json.JSONObject

internal fun AppViewModel.secondaryConfiguredAiToolRef(): suspend (String, JSONObject) -> CodexHostToolResult =
    ::executeCodexTool
