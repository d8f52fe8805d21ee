/*
 * String constants for the two run modes stored in AiProviderConfig.runMode.
 */
package com.pelvavo.mobile.data

object AiRunMode {
    const val CHAT_COMPLETIONS = "chat_completions"
    const val CODEX_RUNTIME = "codex_runtime"
}
