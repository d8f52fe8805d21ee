package com.pelvavo.mobile.data

import java.net.HttpURLConnection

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
        // Splits at the first colon, so values may contain colons; a line that starts with ':' or
        // has no colon fails here.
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
        // Drop any earlier header whose name differs only in case, so the last line wins with its
        // own spelling and the map never holds both "X-Key" and "x-key".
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
    // Keyed by lowercase name so a custom header replaces a default case-insensitively; the entry
    // keeps the default's position but sends the custom spelling and value.
    val result = linkedMapOf<String, Pair<String, String>>()

    (defaults + normalizeAiHeaders(custom)).forEach { (name, value) ->
        result[name.lowercase()] = name to value
    }
    result.values.forEach { (name, value) ->
        connection.setRequestProperty(name, value)
    }
}
