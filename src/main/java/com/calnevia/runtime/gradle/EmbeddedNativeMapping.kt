package com.calnevia.runtime.gradle

/**
 * Pairs a path with the name of a native library file.
 */
internal data class EmbeddedNativeMapping(
    val relativePath: String,
    val nativeName: String,
)

/**
 * Reads native-map.tsv: one `relativePath<TAB>nativeName` pair per line; blank lines and `#` comments are skipped.
 */
internal fun parseEmbeddedNativeMap(text: String): List<EmbeddedNativeMapping> =
    text.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line ->
            val columns = line.split('\t')
            require(columns.size == 2) { "内置工具映射格式无效：$line" }
            EmbeddedNativeMapping(relativePath = columns[0].trim(), nativeName = columns[1].trim())
        }
        .toList()
