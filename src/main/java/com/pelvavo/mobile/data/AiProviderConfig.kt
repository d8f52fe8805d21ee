/*
 * Settings for calling a model provider; reasoning effort defaults to low and run mode to the
 * runtime constant.
 */
package com.pelvavo.mobile.data

data class AiProviderConfig(
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
    val reasoningEffort: String = "low",
    val runMode: String = AiRunMode.CODEX_RUNTIME,
    val customHeaders: Map<String, String> = emptyMap(),
)
