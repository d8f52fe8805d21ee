/*
 * Fetches model ids from a provider's models endpoint over a blocking HttpURLConnection on the IO
 * dispatcher. The request sends a bearer key plus the config's custom headers, and the body is
 * parsed as JSON for both success and error responses.
 */
package com.pelvavo.mobile.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

class CodexModelClient {
    suspend fun listModels(config: AiProviderConfig): List<String> = withContext(Dispatchers.IO) {
        // A blank address or key throws IllegalArgumentException before any connection opens.
        require(config.baseUrl.isNotBlank()) { "请先填写服务地址" }
        require(config.apiKey.isNotBlank()) { "请先填写 API Key" }

        val url = URL(ChatCompletionsClient.modelsEndpoint(config.baseUrl))
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            applyAiRequestHeaders(
                this,
                mapOf(
                    "Accept" to "application/json",
                    "Authorization" to "Bearer ${config.apiKey}",
                ),
                config.customHeaders,
            )
        }

        try {
            // Non-2xx responses read the error stream, falling back to the input stream when there
            // is none.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            // A body that is not a JSON object throws here, even on errors.
            val root = JSONObject(text)
            if (connection.responseCode !in 200..299) {
                error(root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "服务返回 HTTP ${connection.responseCode}")
            }
            // Blank ids are dropped and duplicates removed before sorting; a missing data array
            // gives an empty list.
            val data = root.optJSONArray("data") ?: JSONArray()
            (0 until data.length())
                .mapNotNull { index -> data.optJSONObject(index)?.optString("id")?.takeIf { it.isNotBlank() } }
                .distinct()
                .sorted()
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }
}
