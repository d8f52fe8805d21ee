package com.pelvavo.mobile.runtime

/**
 * Detects a global `float tm` declaration (optionally `static` and/or `const`).
 * When present, the identifier `tm` is renamed, but only where it is a real
 * identifier: literals, comments, qualified names and struct/class/union/enum
 * tags are left untouched.
 */
private val LEGACY_NDK_TM_DECLARATION = Regex("\\b(?:static\\s+)?(?:const\\s+)?float\\s+tm\\b")

internal fun applyLegacyNdkSourceCompatibility(
    source: String,
    projectDeclaresLegacyTm: Boolean = false
): String {
    // With neither a matching declaration nor the project flag, the source is returned unchanged.
    if (!projectDeclaresLegacyTm && !LEGACY_NDK_TM_DECLARATION.containsMatchIn(source)) return source
    return replaceCppIdentifierOutsideLiterals(source, "tm", "calnevia_tm_alpha")
}

private fun replaceCppIdentifierOutsideLiterals(
    source: String,
    from: String,
    to: String
): String {
    val out = StringBuilder(source.length + 32)
    var i = 0
    while (i < source.length) {
        when {
            source.startsWith("//", i) -> {
                // An unterminated comment runs to the end of the source. The newline itself is
                // copied by the fallback branch.
                val end = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                out.append(source, i, end)
                i = end
            }
            source.startsWith("/*", i) -> {
                val end = source.indexOf("*/", i + 2).let { if (it < 0) source.length else it + 2 }
                out.append(source, i, end)
                i = end
            }
            // Only the character before the quote is checked, so prefixed forms such as u8R or LR
            // also match.
            source[i] == '"' && i > 0 && source[i - 1] == 'R' -> {
                // Raw string literal: R"delim( ... )delim"
                val delimiterStart = i + 1
                val open = source.indexOf('(', delimiterStart)
                // The delimiter may hold at most 16 characters. With no '(' in reach, the literal
                // is copied as an ordinary string.
                val delimiter = if (open <= i + 17 && delimiterStart <= open) source.substring(delimiterStart, open) else null
                if (delimiter == null) {
                    i = appendQuoted(out, source, i, '"')
                } else {
                    val close = ")$delimiter\""
                    val end = source.indexOf(close, open + 1).let { if (it < 0) source.length else it + close.length }
                    out.append(source, i, end)
                    i = end
                }
            }
            source[i] == '"' || source[i] == '\'' -> {
                i = appendQuoted(out, source, i, source[i])
            }
            source[i] == '_' || source[i].isLetter() -> {
                val start = i
                i += 1
                while (i < source.length && (source[i] == '_' || source[i].isLetterOrDigit())) i += 1
                val token = source.substring(start, i)
                // Whole tokens are compared, so names that only contain tm, such as tmp, are kept.
                if (token != from) {
                    out.append(token)
                } else {
                    var before = start - 1
                    while (before >= 0 && source[before].isWhitespace()) before -= 1
                    // Names after :: and tags such as struct tm keep their spelling.
                    val qualified = before >= 1 && source[before] == ':' && source[before - 1] == ':'
                    val beforeTokenEnd = before + 1
                    while (before >= 0 && (source[before] == '_' || source[before].isLetterOrDigit())) before -= 1
                    val previousWord = source.substring(before + 1, beforeTokenEnd)
                    if (qualified || previousWord in setOf("struct", "class", "union", "enum")) {
                        out.append(token)
                    } else {
                        out.append(to)
                    }
                }
            }
            else -> {
                out.append(source[i])
                i += 1
            }
        }
    }
    return out.toString()
}

/**
 * Copies from the opening quote through the matching close. Escaped quotes do not close it.
 * Returns the index just past the close, or the end if the quote never closes.
 */
private fun appendQuoted(out: StringBuilder, source: String, start: Int, quote: Char): Int {
    var i = start
    out.append(source[i])
    i += 1
    while (i < source.length) {
        val c = source[i]
        out.append(c)
        i += 1
        if (c == '\\' && i < source.length) {
            out.append(source[i])
            i += 1
        } else if (c == quote) {
            break
        }
    }
    return i
}
