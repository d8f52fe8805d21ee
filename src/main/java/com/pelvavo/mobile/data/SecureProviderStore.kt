/*
 * Turns custom HTTP header text into a checked map, formats it back for editing, applies it over
 * protocol defaults on a connection, and saves provider settings as encrypted JSON in shared
 * preferences. parseAiHeaders throws on a bad line, while normalizeAiHeaders quietly drops bad
 * entries. Both keep the last of any names that differ only in case. save runs the headers through
 * normalizeAiHeaders before encrypting, and load decrypts them back, falling back to defaults on
 * any failure.
 */
package com.pelvavo.mobile.data

import android.content.Context
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Accepts only HTTP token characters, so names with spaces, colons or non-ASCII letters fail.
 */
private val HEADER_NAME = Regex("^[!#$%&'*+.^_`|~0-9A-Za-z-]+$")

/**
 * 解析每行一个 `Name: Value` 形式的 AI 自定义请求头文本。
 */
fun parseAiHeaders(value: String): Map<String, String> {
    val parsed = linkedMapOf<String, String>()
    value.lineSequence().forEachIndexed { index, rawLine ->
        val line = rawLine.trim()
        if (line.isBlank() || line.startsWith("#")) return@forEachIndexed
        val separator = line.indexOf(':')
        // separator > 0 rejects both a missing colon (-1) and an empty name (0), e.g. ": abc".
        require(separator > 0) {
            "自定义请求头第 ${index + 1} 行格式错误，请使用 Header-Name: value"
        }
        val headerName = line.substring(0, separator).trim()
        val headerValue = line.substring(separator + 1).trim()
        require(HEADER_NAME.matches(headerName)) {
            "自定义请求头第 ${index + 1} 行名称无效"
        }
        require(headerValue.isNotBlank() && '\r' !in headerValue && '\n' !in headerValue) {
            "自定义请求头第 ${index + 1} 行内容为空或包含换行"
        }
        // Removing a case-insensitive match first makes the later line win and moves it last, e.g.
        // "x-a: 1" then "X-A: 2" gives {X-A=2}.
        parsed.entries.removeAll { it.key.equals(headerName, ignoreCase = true) }
        parsed[headerName] = headerValue
    }
    return parsed
}

/** 把保存的头部映射格式化为可编辑的每行一个 `Name: Value` 文本。 */
fun aiHeadersText(headers: Map<String, String>): String {
    return normalizeAiHeaders(headers).entries.joinToString("\n") { (name, value) ->
        "$name: $value"
    }
}

/**
 * 校验并规范化自定义请求头映射：丢弃非法名称、空值与含换行的内容，后者覆盖大小写无关的同名项。
 */
fun normalizeAiHeaders(headers: Map<String, String>): Map<String, String> {
    val normalized = linkedMapOf<String, String>()
    headers.forEach { (rawName, rawValue) ->
        val name = rawName.trim()
        val value = rawValue.trim()
        if (!HEADER_NAME.matches(name) || value.isBlank() || '\r' in value || '\n' in value) return@forEach
        normalized.entries.removeAll { it.key.equals(name, ignoreCase = true) }
        normalized[name] = value
    }
    return normalized
}

/**
 * 应用协议默认请求头，并让用户配置以大小写无关方式覆盖同名头。
 */
fun applyAiRequestHeaders(
    connection: HttpURLConnection,
    defaults: Map<String, String>,
    custom: Map<String, String>,
) {
    // Keyed by lowercased name, so a custom header replaces a default of any case. In defaults +
    // custom, custom entries come later and win, and the pair keeps their spelling.
    val result = linkedMapOf<String, Pair<String, String>>()

    (defaults + normalizeAiHeaders(custom)).forEach { (name, value) ->
        result[name.lowercase()] = name to value
    }
    result.values.forEach { (name, value) ->
        connection.setRequestProperty(name, value)
    }
}

/**
 * Stores the user's AI provider settings (endpoint, key, model, run mode, custom headers),
 * sealed with McpSecretBox like the MCP stores. load() gives defaults when nothing is readable.
 */
class SecureProviderStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("calnevia_ai_provider", Context.MODE_PRIVATE)

    fun load(): AiProviderConfig {
        val stored = preferences.getString("config", "").orEmpty()
        if (stored.isBlank()) return AiProviderConfig()
        // Any decryption or JSON failure yields a default config instead of throwing.
        return runCatching {
            val json = JSONObject(McpSecretBox.decrypt(stored))
            // A missing customHeaders object gives an empty map, and loaded headers are not
            // normalized again here.
            val headers = json.optJSONObject("customHeaders")
            AiProviderConfig(
                baseUrl = json.optString("baseUrl"),
                apiKey = json.optString("apiKey"),
                model = json.optString("model"),
                reasoningEffort = json.optString("reasoningEffort", "low"),
                runMode = json.optString("runMode", AiRunMode.CODEX_RUNTIME),
                customHeaders = headers?.keys()?.asSequence()?.associateWith { headers.optString(it) }.orEmpty(),
            )
        }.getOrDefault(AiProviderConfig())
    }

    fun save(config: AiProviderConfig) {
        val json = JSONObject()
            .put("baseUrl", config.baseUrl.trim())
            .put("apiKey", config.apiKey.trim())
            .put("model", config.model.trim())
            .put("reasoningEffort", config.reasoningEffort)
            .put("runMode", config.runMode)
            .put("customHeaders", JSONObject(normalizeAiHeaders(config.customHeaders)))
        // The whole config is stored as one encrypted string, and apply() writes it
        // asynchronously.
        preferences.edit().putString("config", McpSecretBox.encrypt(json.toString())).apply()
    }
}
