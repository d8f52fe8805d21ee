/*
 * Runs a light syntax check chosen by file extension and reports the first problem found as one
 * LuaDiagnostic inside a LuaSyntaxResult. Brace-style and shell sources go through a character
 * scanner that tracks strings, comments and a stack of open brackets. XML uses the platform pull
 * parser, JSON the org.json tokener, and HTML a regex-based tag matcher. Config and text formats
 * always pass, and unlisted extensions return null, meaning no verdict.
 */
package com.pelvavo.mobile.runtime

import android.util.Xml
import org.json.JSONTokener
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.StringReader

object SourceSyntaxValidator {

    /**
     * The extension is lowercased, so "Main.KT" takes the delimiter path. For the c/go/js/php and
     * shell groups a clean scan also returns null, so callers get an answer only when those files
     * fail.
     */
    fun validate(file: File, source: String): LuaSyntaxResult? {
        when (file.extension.lowercase()) {
            "gradle", "groovy", "kt", "kts", "ts", "tsx", "jsx", "css", "less", "scss",
            "dart", "java" ->
                return validateDelimiters(file, source)
            "c", "cc", "cpp", "cxx", "go", "h", "hh", "hpp", "hxx",
            "js", "cjs", "mjs", "php" ->
                return fastStructuralFailure(file, source)
            "bash", "sh", "zsh" ->
                return fastStructuralFailure(file, source, shellComments = true)
            "xml", "axml" -> return validateXml(file, source)
            "html", "htm" -> return validateHtml(file, source)
            "json" -> return validateJson(file, source)
            "properties", "toml", "yaml", "yml",
            "ini", "conf", "md", "markdown", "txt" -> return LuaSyntaxResult(true, null)
        }
        return null
    }

    private fun fastStructuralFailure(
        file: File,
        source: String,
        shellComments: Boolean = false,
    ): LuaSyntaxResult? {
        val delimiters = validateDelimiters(file, source, shellComments)
        // takeUnless turns a successful scan into null and passes a failure through unchanged.
        return delimiters.takeUnless { it.success }
    }

    private fun validateJson(file: File, source: String): LuaSyntaxResult {
        // When a failure message contains "character N", N is read as an offset into source and
        // turned into a 1-based line by lineAt. Without that phrase the line stays null.
        return runCatching {
            val tokener = JSONTokener(source)
            val value = tokener.nextValue()
            require(value != null) { "JSON 内容为空" }
            require(tokener.nextClean() == '\u0000') { "JSON 值后存在多余内容" }
            LuaSyntaxResult(true, null)
        }.getOrElse { error ->
            LuaSyntaxResult(
                false,
                LuaDiagnostic(
                    file = file,
                    line = Regex("""character\s+(\d+)""", RegexOption.IGNORE_CASE)
                        .find(error.message.orEmpty())
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.toIntOrNull()
                        ?.let { offset -> lineAt(source, offset) },
                    message = error.message ?: "JSON 语法错误",
                ),
            )
        }
    }

    private fun validateXml(file: File, source: String): LuaSyntaxResult {
        // Any line number comes from "line N" or "行 N" in the exception message and is used as
        // given, with no offset conversion.
        return runCatching {
            val parser = Xml.newPullParser()
            // With namespace processing on, an element that uses an undeclared prefix makes the
            // parser throw.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(StringReader(source))
            // Pulling every event through to END_DOCUMENT makes the parser read the whole input,
            // so malformed markup anywhere throws and is caught by runCatching.
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                parser.next()
            }
            LuaSyntaxResult(true, null)
        }.getOrElse { error ->
            LuaSyntaxResult(
                false,
                LuaDiagnostic(
                    file = file,
                    line = Regex("""(?:line|行)\s*(\d+)""", RegexOption.IGNORE_CASE)
                        .find(error.message.orEmpty())
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.toIntOrNull(),
                    message = error.message ?: "XML 结构错误",
                ),
            )
        }
    }

    private fun validateHtml(file: File, source: String): LuaSyntaxResult {
        val tags = ArrayDeque<Pair<String, Int>>()
        val voidTags = setOf(
            "area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "param", "source", "track", "wbr",
        )
        // Group 1 holds a closing slash, group 2 the tag name and group 3 a trailing self-closing
        // slash. Markup like "<!DOCTYPE html>" never matches, because a letter must follow the
        // optional slash.
        val tagRegex = Regex("""<\s*(/?)\s*([A-Za-z][A-Za-z0-9:-]*)(?:\s[^<>]*?)?(/?)\s*>""")
        val withoutComments = source.replace(Regex("""(?s)<!--.*?-->"""), "")
        tagRegex.findAll(withoutComments).forEach { match ->
            val closing = match.groupValues[1].isNotEmpty()
            val name = match.groupValues[2].lowercase()
            // Void element names such as br or img are never pushed, so <br> needs no closing tag.
            val selfClosing = match.groupValues[3].isNotEmpty() || name in voidTags
            val line = lineAt(source, match.range.first)
            if (closing) {
                // A closing tag must name the most recently opened tag. In "<div><p></div>",
                // </div> pops "p" and fails.
                val expected = tags.removeLastOrNull()
                if (expected == null) {
                    return LuaSyntaxResult(false, LuaDiagnostic(file, line, "多余的 </$name> 结束标签"))
                }
                if (expected.first != name) {
                    return LuaSyntaxResult(
                        false,
                        LuaDiagnostic(file, line, "应先关闭 <${expected.first}>，当前为 </$name>"),
                    )
                }
            } else if (!selfClosing) {
                tags.addLast(name to line)
            }
        }
        // Only the innermost unclosed tag is reported, at the line where it was opened.
        val unclosed = tags.lastOrNull()
        return if (unclosed == null) {
            LuaSyntaxResult(true, null)
        } else {
            LuaSyntaxResult(false, LuaDiagnostic(file, unclosed.second, "未关闭 <${unclosed.first}> 标签"))
        }
    }

    private fun validateDelimiters(
        file: File,
        source: String,
        shellComments: Boolean = false,
    ): LuaSyntaxResult {
        val stack = ArrayDeque<Pair<Char, Int>>()
        var line = 1
        var quote: Char? = null
        var lineComment = false
        var blockComment = false
        var escape = false
        var stringLine = 1
        var index = 0
        while (index < source.length) {
            val current = source[index]
            val next = source.getOrNull(index + 1)
            // The newline is counted before the state dispatch, so line stays right inside strings
            // and block comments, and a line comment ends here.
            if (current == '\n') {
                line += 1
                lineComment = false
            }
            when {
                lineComment -> Unit
                blockComment -> if (current == '*' && next == '/') {
                    index += 1
                    blockComment = false
                }
                // A backslash sets escape so the next character cannot close the string. A string
                // may span lines, and stringLine keeps where it began.
                quote != null -> when {
                    escape -> escape = false
                    current == '\\' -> escape = true
                    current == quote -> quote = null
                }
                current == '/' && next == '/' -> {
                    lineComment = true
                    index += 1
                }
                current == '/' && next == '*' -> {
                    blockComment = true
                    index += 1
                }
                // '#' starts a comment only in shell mode and only outside strings. "//" still
                // starts comments there too.
                shellComments && current == '#' -> lineComment = true
                current == '"' || current == '\'' || current == '`' -> {
                    quote = current
                    stringLine = line
                }
                current in "([{<" -> {
                    // Angle brackets only count as delimiters in markup files.
                    if (current != '<' || file.extension.lowercase() in setOf("xml", "html", "htm")) {
                        stack.addLast(current to line)
                    }
                }
                current in ")]}>" -> {
                    // Outside markup, '>' is skipped so expressions like "a > b" or "->" do not
                    // count as unmatched.
                    if (current == '>' && file.extension.lowercase() !in setOf("xml", "html", "htm")) {
                        index += 1
                        continue
                    }
                    val expected = when (current) {
                        ')' -> '('
                        ']' -> '['
                        '}' -> '{'
                        else -> '<'
                    }
                    val opened = stack.removeLastOrNull()
                    // An empty stack or a mismatched opener fails on the spot. For "(]", the
                    // message reports that "]" has no matching "[".
                    if (opened?.first != expected) {
                        return LuaSyntaxResult(
                            false,
                            LuaDiagnostic(file, line, "括号 $current 没有匹配的 $expected"),
                        )
                    }
                }
            }
            index += 1
        }
        // An unterminated string is reported at its opening line, ahead of any unclosed block
        // comment or bracket.
        if (quote != null) {
            return LuaSyntaxResult(false, LuaDiagnostic(file, stringLine, "字符串缺少结束符 $quote"))
        }
        if (blockComment) {
            return LuaSyntaxResult(false, LuaDiagnostic(file, line, "块注释缺少结束符 */"))
        }
        // Only the innermost unclosed bracket is reported, with the line it opened on.
        val unclosed = stack.lastOrNull()
        return if (unclosed == null) {
            LuaSyntaxResult(true, null)
        } else {
            LuaSyntaxResult(false, LuaDiagnostic(file, unclosed.second, "括号 ${unclosed.first} 未关闭"))
        }
    }

    private fun lineAt(source: String, offset: Int): Int =
        source.take(offset.coerceIn(0, source.length)).count { it == '\n' } + 1
}
