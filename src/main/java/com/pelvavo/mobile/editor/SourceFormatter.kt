/*
 * Formats source text for an editor, choosing a formatter from the file extension: markup,
 * brace-delimited code (scripts, style sheets, PHP) or JSON. formatResult normalizes the extension
 * and dispatches to a formatter, then finish normalizes line endings and the trailing newline;
 * format returns only the text. Markup is split into text, tag, comment and PHP tokens and
 * indented by tag nesting. PHP sections go through formatPhpBlock, which strips the PHP delimiters
 * and passes the body to formatCodeBlock in PHP mode. The code formatter is one character scan
 * that builds a current line and flushes it with four-space indentation; no state survives between
 * calls except the constant tag set.
 */
package com.pelvavo.mobile.editor

import java.util.Locale

object SourceFormatter {
    /**
     * Element names, compared after lowercasing, that never get a closing tag, so a tag with one
     * of these names does not raise the markup indent.
     */
    private val VOID_TAGS = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input",
        "link", "meta", "param", "source", "track", "wbr",
    )

    /**
     * Returns only the text part of formatResult, or null when the extension is not supported.
     */
    fun format(extension: String, source: String): String? =
        formatResult(extension, source)?.text

    /**
     * The extension is trimmed and lowercased before matching, so " TS " selects the script
     * formatter; any unsupported extension returns null from inside the when without building a
     * result.
     */
    fun formatResult(extension: String, source: String): SourceFormatResult? {
        val normalizedExtension = extension.trim().lowercase()
        val formatted = when (normalizedExtension) {
            "svelte", "htm", "vue", "html" -> formatMarkup(source)
            "js", "ts", "cjs", "jsx", "mjs", "tsx" -> formatCodeBlock(source)
            "css", "less", "scss" -> formatCodeBlock(source, cssMode = true)
            "php", "phtml" -> formatPhpDocument(source)
            "json" -> formatJson(source)
            else -> return null
        }
        // The language id embeds the normalized extension, for example "calnevia-ts".
        return SourceFormatResult(finish(formatted), "calnevia-$normalizedExtension")
    }

    private fun formatPhpDocument(source: String): String {
        // The pattern is case-sensitive and needs a lowercase letter after "<" or "</" (or
        // "!doctype"), so a lone "<" in an expression such as "$a < $b" does not switch the file
        // to markup mode.
        val looksLikeMarkup = source.contains("<") &&
            Regex("(?s)<(?:!doctype|/?[a-z][^>]*>)").containsMatchIn(source)
        return if (looksLikeMarkup) formatMarkup(source) else formatPhpBlock(source)
    }

    /**
     * Each token is written as one or more lines at the current nesting depth; addLine trims
     * trailing spaces and drops lines that end up blank.
     */
    private fun formatMarkup(source: String): String {
        val tokens = tokenizeMarkup(source)
        val lines = mutableListOf<String>()
        var indent = 0

        fun addLine(value: String) {
            val line = value.trimEnd()
            if (line.isBlank()) return
            lines += "    ".repeat(indent.coerceAtLeast(0)) + line
        }

        tokens.forEach { token ->
            when (token.kind) {
                MarkupKind.TEXT -> {
                    // Runs of whitespace within each text line are collapsed to single spaces, so
                    // preformatted text content is reflowed.
                    token.value.lines().forEach { textLine ->
                        val text = textLine.replace(Regex("\\s+"), " ").trim()
                        if (text.isNotBlank()) addLine(text)
                    }
                }

                // Comment lines are trimmed and re-indented at the current level; blank lines
                // inside the comment are dropped by addLine.
                MarkupKind.COMMENT -> token.value.lines().forEach { addLine(it.trim()) }

                // The PHP section is formatted on its own, and each of its lines is then shifted
                // by the surrounding markup indent on top of its own code indent.
                MarkupKind.PHP -> formatPhpBlock(token.value).lines().forEach(::addLine)

                MarkupKind.TAG -> {
                    val tag = token.value.trim()
                    // Captures an optional slash and the tag name; for "<!doctype html>" or "<!--
                    // x -->" there is no match, so the name is empty and the tag counts as
                    // non-closing.
                    val closing = Regex("^<\\s*(/?)\\s*([A-Za-z][A-Za-z0-9:_-]*)")
                        .find(tag)
                        ?.groupValues
                    val isClosing = closing?.getOrNull(1)?.isNotBlank() == true
                    val tagName = closing?.getOrNull(2).orEmpty()
                    // Void, self-closing and declaration tags do not open a nested level.
                    val opensElement = tagName.lowercase(Locale.ROOT) !in VOID_TAGS &&
                        !tag.endsWith("/>") &&
                        !tag.startsWith("<!")
                    // Closing tags outdent before they are written so they line up with their
                    // opening tag. For "<ul><li>a</li></ul>" the lines are "<ul>" at 0 spaces,
                    // "<li>" at 4, "a" at 8, "</li>" at 4 and "</ul>" at 0; the floor of zero
                    // keeps a stray closing tag from driving the indent negative.
                    if (isClosing) indent = (indent - 1).coerceAtLeast(0)
                    addLine(tag)
                    if (!isClosing && opensElement) indent += 1
                }
            }
        }

        return lines.joinToString("\n")
    }

    private fun formatPhpBlock(source: String): String {
        val trimmed = source.trim()
        if (trimmed.isBlank()) return ""
        // Matching ignores case, so "<?PHP" is also stripped; with no opener, open is null and the
        // body starts at index 0.
        val open = Regex("^<\\?(?:php|=)?", RegexOption.IGNORE_CASE).find(trimmed)
        val close = trimmed.endsWith("?>")
        val openText = open?.value
        val bodyStart = open?.range?.last?.plus(1) ?: 0
        // The floor on bodyEnd covers input such as "<?>", where the opener ends at 2 and the
        // closer would put the end at 1; without it substring(2, 1) would throw.
        val bodyEnd = if (close) trimmed.length - 2 else trimmed.length
        val body = formatCodeBlock(trimmed.substring(bodyStart, bodyEnd.coerceAtLeast(bodyStart)).trim(), phpMode = true)
            .trim()

        // Short echo tags stay on one line: "<?= $name ?>" becomes "<?=" plus the formatted body
        // plus "?>", joined by single spaces.
        if (openText == "<?=") {
            return listOfNotNull(
                openText?.let { if (body.isNotBlank()) "$it $body" else it },
                if (close) "?>" else null,
            ).joinToString(" ")
        }

        // Otherwise the opener, the body and the closer each get their own line; trimEnd drops the
        // trailing newline when there is no closing "?>".
        return buildString {
            openText?.let { append(it).append('\n') }
            if (body.isNotBlank()) append(body).append('\n')
            if (close) append("?>")
        }.trimEnd()
    }

    /**
     * current holds the line being built, and flush normalizes it and appends it at the current
     * indent. parenDepth and bracketDepth only decide whether ";" ends a line, so "for (i = 0; i <
     * n; i++)" stays on one line. justClosedBlock marks a buffered "}" whose line is still open to
     * a following else, catch or finally.
     */
    private fun formatCodeBlock(source: String, cssMode: Boolean = false, phpMode: Boolean = false): String {
        val lines = mutableListOf<String>()
        val current = StringBuilder()
        var indent = 0
        var index = 0
        var parenDepth = 0
        var bracketDepth = 0
        var justClosedBlock = false

        // Clearing justClosedBlock here matters, because the pending-brace check further down must
        // only fire while the buffer holds a brace that has just been closed.
        fun flush() {
            val line = normalizeInline(current.toString(), cssMode)
            if (line.isNotBlank()) lines += "    ".repeat(indent.coerceAtLeast(0)) + line
            current.clear()
            justClosedBlock = false
        }

        // Adds at most one separating space and never one at the start of a line.
        fun ensureSpace() {
            if (current.isNotEmpty() && !current.last().isWhitespace()) current.append(' ')
        }

        // A space is inserted only between two word-like characters, so "return" followed by "x"
        // becomes "return x", while "foo" followed directly by "(" stays "foo(".
        fun addToken(value: String) {
            if (value.isBlank()) return
            if (current.isNotEmpty() && !current.last().isWhitespace() &&
                (value.first().isLetterOrDigit() || value.first() == '_' || value.first() == '$') &&
                (current.last().isLetterOrDigit() || current.last() == '_' || current.last() == '$')
            ) {
                current.append(' ')
            }
            current.append(value)
            justClosedBlock = false
        }

        while (index < source.length) {
            val char = source[index]
            val next = source.getOrNull(index + 1)

            when {
                char.isWhitespace() -> {
                    // A newline ends the current line only when it has content, so blank input
                    // lines disappear; other whitespace becomes at most one space.
                    if (char == '\n') {
                        if (current.isNotBlank()) flush()
                    } else {
                        ensureSpace()
                    }
                    index += 1
                }

                // A lone closing brace ends its line unless else/catch/finally or punctuation follows.
                justClosedBlock && current.toString() == "}" && !continuesClosingBrace(source, index) &&
                    char !in ";,.)]" -> {
                    // The index is not advanced, so the same character is handled again on a fresh
                    // line. The check only holds while the buffer is exactly "}", so "}x" splits
                    // into "}" and "x", while "} x" stays together because the space was appended
                    // first.
                    flush()
                }

                // Quoted strings are copied whole, escapes included; an unterminated string runs
                // to the end of the source.
                char == '"' || char == '\'' || char == '`' -> {
                    val end = consumeQuoted(source, index, char)
                    if (current.isNotEmpty() && current.last().isLetterOrDigit()) ensureSpace()
                    addToken(source.substring(index, end))
                    index = end
                }

                // A line comment runs up to the newline without including it, stays on the current
                // line and then ends that line; the newline itself is skipped later because the
                // buffer is empty.
                char == '/' && next == '/' -> {
                    ensureSpace()
                    val end = source.indexOf('\n', index).let { if (it < 0) source.length else it }
                    addToken(source.substring(index, end).trim())
                    flush()
                    index = end
                }

                // Multi-line block comments are written line by line at the current indent, with
                // each line trimmed, so leading alignment before "*" is lost. Single-line ones
                // stay on the current line and end it. An unterminated comment runs to the end of
                // the source.
                char == '/' && next == '*' -> {
                    val end = source.indexOf("*/", index + 2).let { if (it < 0) source.length else it + 2 }
                    val comment = source.substring(index, end).trim()
                    if (comment.contains('\n')) {
                        if (current.isNotBlank()) flush()
                        comment.lines().forEach { line ->
                            if (line.isNotBlank()) lines += "    ".repeat(indent) + line.trim()
                        }
                    } else {
                        ensureSpace()
                        addToken(comment)
                        flush()
                    }
                    index = end
                }

                // In PHP mode "#" starts a line comment and is handled like "//".
                phpMode && char == '#' -> {
                    val end = source.indexOf('\n', index).let { if (it < 0) source.length else it }
                    ensureSpace()
                    addToken(source.substring(index, end).trim())
                    flush()
                    index = end
                }

                // "{" stays on the line that opened it, ends that line and raises the indent for
                // the lines that follow, so "if (a) {" keeps its header.
                char == '{' -> {
                    ensureSpace()
                    current.append('{')
                    flush()
                    indent += 1
                    index += 1
                }

                // Pending content is flushed at the inner indent before the brace; in CSS a
                // missing final semicolon is added. Example: "a{color:red}" yields "a {", "
                // color: red;" and "}". The brace itself stays buffered so "} else {" can remain
                // on one line.
                char == '}' -> {
                    if (current.isNotBlank()) {
                        if (cssMode && !current.trimEnd().endsWith(';')) current.append(';')
                        flush()
                    }
                    indent = (indent - 1).coerceAtLeast(0)
                    current.append('}')
                    justClosedBlock = true
                    index += 1
                }

                char == '(' -> {
                    addToken("(")
                    parenDepth += 1
                    index += 1
                }

                // Closing parentheses and brackets attach without a space, and their depth
                // counters never go below zero.
                char == ')' -> {
                    current.append(')')
                    parenDepth = (parenDepth - 1).coerceAtLeast(0)
                    index += 1
                }

                char == '[' -> {
                    addToken("[")
                    bracketDepth += 1
                    index += 1
                }

                char == ']' -> {
                    current.append(']')
                    bracketDepth = (bracketDepth - 1).coerceAtLeast(0)
                    index += 1
                }

                char == ';' -> {
                    current.append(';')
                    // Semicolons inside parentheses do not end the line, nor do semicolons inside
                    // brackets except in CSS, where bracket depth is ignored.
                    if (parenDepth == 0 && (bracketDepth == 0 || cssMode)) flush()
                    index += 1
                }

                char == ',' -> {
                    current.append(',')
                    ensureSpace()
                    index += 1
                }

                // A single colon gets one following space; "::" falls through to the operator
                // branch, so PHP "A::b" and CSS "a::before" stay joined.
                char == ':' && next != ':' -> {
                    current.append(':')
                    ensureSpace()
                    index += 1
                }

                !cssMode && !phpMode && char == '/' && startsRegexLiteral(current) -> {
                    val end = consumeRegexLiteral(source, index)
                    if (current.isNotEmpty() && current.last().isLetterOrDigit()) ensureSpace()
                    addToken(source.substring(index, end))
                    index = end
                }

                (char == '.' || char == ':' || char in "=+-*/%!<>?&|^~") && !(cssMode && char == '-') -> {
                    // Only reached for "::" among colons. In CSS "-" is excluded and falls to the
                    // single-character branch without spacing, so "font-size" and "-webkit-box"
                    // stay intact.
                    val operator = consumeOperator(source, index)
                    appendOperator(current, operator)
                    index += operator.length
                }

                char == '?' && next == '>' -> {
                    current.append("?>")
                    flush()
                    index += 2
                }

                // Words include "$" and digits, so PHP and script variables and numeric literals
                // are consumed as single tokens.
                char.isLetterOrDigit() || char == '_' || char == '$' -> {
                    val end = consumeWord(source, index)
                    addToken(source.substring(index, end))
                    index = end
                }

                else -> {
                    addToken(char.toString())
                    index += 1
                }
            }
        }

        // Writes the last partial line, including a "}" that is still buffered.
        if (current.isNotBlank()) flush()
        return lines.joinToString("\n")
    }

    private fun consumeWord(source: String, start: Int): Int {
        var index = start
        while (index < source.length && (source[index].isLetterOrDigit() || source[index] == '_' || source[index] == '$')) {
            index += 1
        }
        return index
    }

    /**
     * The list is ordered longest first, and firstOrNull takes the first prefix match, so "a===b"
     * yields "===" rather than "==", and ">>>=" wins over ">>>" and ">=". Unlisted characters come
     * back as single-character operators.
     */
    private fun consumeOperator(source: String, start: Int): String {
        val operators = listOf(
            ">>>=", "===", "!==", ">>>", "**=", "<<=", ">>=", "??=", "&&=", "||=", "...", "=>", "==", "!=", "<=", ">=",
            "&&", "||", "??", "?.", "**", "++", "--", "+=", "-=", "*=",
            "/=", "%=", ".=", "&=", "|=", "^=", "->", "::", "<<", ">>",
        )
        return operators.firstOrNull { source.startsWith(it, start) } ?: source[start].toString()
    }

    /**
     * Member access, "!" and increments attach with no spacing; every other operator gets one
     * space on each side, so "a=b" becomes "a = b" and the next word adds no second space.
     */
    private fun appendOperator(builder: StringBuilder, operator: String) {
        when {
            operator in setOf(".", "?.", "->", "::") -> builder.append(operator)
            operator == "!" -> builder.append(operator)
            operator in setOf("++", "--") -> builder.append(operator)
            else -> {
                if (builder.isNotEmpty() && !builder.last().isWhitespace()) builder.append(' ')
                builder.append(operator)
                builder.append(' ')
            }
        }
    }

    /**
     * A character scanner rather than a parser, so it does not validate. Whitespace outside
     * strings is dropped, and strings are copied verbatim, with escapes tracked so that \" does
     * not end them. Example: {"a":[1,2],"b":{}} gives "{", then "a" opening an array of 1 and 2,
     * each on its own deeper line, then "],", then "b": {} and "}".
     */
    private fun formatJson(source: String): String {
        val builder = StringBuilder()
        var indent = 0
        var inString = false
        var escaped = false
        var index = 0
        while (index < source.length) {
            val char = source[index]
            if (inString) {
                builder.append(char)
                inString = when {
                    escaped -> { escaped = false; true }
                    char == '\\' -> { escaped = true; true }
                    char == '"' -> false
                    else -> true
                }
                index += 1
                continue
            }
            when {
                char == '"' -> { builder.append(char); inString = true; index += 1 }
                char == ',' -> { builder.append(','); newline(builder, indent); index += 1 }
                char == ':' -> { builder.append(": "); index += 1 }
                char == '[' || char == '{' -> {
                    builder.append(char)
                    // Looks ahead past whitespace: an empty container, or one at the end of the
                    // input, does not raise the indent, so "{}" and "[ ]" stay on one line.
                    val nextSignificant = indexOfNextNonWhitespace(source, index + 1)
                    if (nextSignificant < source.length && source[nextSignificant] !in "}]") {
                        indent += 1
                        newline(builder, indent)
                    }
                    index += 1
                }
                char == ']' || char == '}' -> {
                    val last = builder.lastOrNull()
                    // Empty containers never raised the indent, so only non-empty ones lower it.
                    if (last != '{' && last != '[') {
                        indent = (indent - 1).coerceAtLeast(0)
                        newline(builder, indent)
                    }
                    builder.append(char)
                    index += 1
                }
                char.isWhitespace() -> index += 1
                else -> {
                    builder.append(char)
                    index += 1
                }
            }
        }
        return builder.toString().trim()
    }

    /**
     * Trailing spaces and newlines are removed first, so "[1,]" does not leave an indentation-only
     * line between the comma and the closing bracket.
     */
    private fun newline(builder: StringBuilder, indent: Int) {
        while (builder.endsWith(" ") || builder.endsWith("\n")) builder.deleteCharAt(builder.length - 1)
        builder.append('\n').append("    ".repeat(indent.coerceAtLeast(0)))
    }

    /**
     * value is the exact slice of the source, delimiters included.
     */
    private data class MarkupToken(val kind: MarkupKind, val value: String)

    private enum class MarkupKind {
        TEXT,
        TAG,
        COMMENT,
        PHP,
    }

    /**
     * Order matters: "<!--" and "<?" are checked before ordinary tags, so a ">" inside a comment
     * or PHP section does not end it early. Unterminated comments and PHP sections run to the end,
     * and any text between tokens becomes a TEXT token.
     */
    private fun tokenizeMarkup(source: String): List<MarkupToken> {
        val tokens = mutableListOf<MarkupToken>()
        var index = 0
        var textStart = 0

        fun flushText(end: Int) {
            if (end > textStart) tokens += MarkupToken(MarkupKind.TEXT, source.substring(textStart, end))
        }

        while (index < source.length) {
            when {
                source.startsWith("<!--", index) -> {
                    flushText(index)
                    val end = source.indexOf("-->", index + 4).let { if (it < 0) source.length else it + 3 }
                    tokens += MarkupToken(MarkupKind.COMMENT, source.substring(index, end))
                    index = end
                    textStart = index
                }
                source.startsWith("<?", index) -> {
                    flushText(index)
                    val end = source.indexOf("?>", index + 2).let { if (it < 0) source.length else it + 2 }
                    tokens += MarkupToken(MarkupKind.PHP, source.substring(index, end))
                    index = end
                    textStart = index
                }
                source[index] == '<' && looksLikeMarkupTag(source, index) -> {
                    flushText(index)
                    val end = findTagEnd(source, index)
                    tokens += MarkupToken(MarkupKind.TAG, source.substring(index, end))
                    index = end
                    textStart = index
                }
                else -> index += 1
            }
        }
        flushText(source.length)
        return tokens
    }

    /**
     * "<" followed by a space, a digit or the end of input stays text, so "a < b" in content is
     * not taken for a tag.
     */
    private fun looksLikeMarkupTag(source: String, start: Int): Boolean {
        val next = source.getOrNull(start + 1) ?: return false
        return next == '/' || next == '!' || next.isLetter()
    }

    /**
     * A ">" inside a quoted attribute value does not end the tag, as in <a title="x>y">; an
     * unterminated tag runs to the end.
     */
    private fun findTagEnd(source: String, start: Int): Int {
        var quote: Char? = null
        var index = start + 1
        while (index < source.length) {
            val char = source[index]
            when {
                quote != null -> if (char == quote) quote = null
                char == '\'' || char == '"' -> quote = char
                char == '>' -> return index + 1
            }
            index += 1
        }
        return source.length
    }

    /**
     * Returns the index just past the closing quote, with a backslash skipping the next character;
     * an unterminated quote returns the source length.
     */
    private fun consumeQuoted(source: String, start: Int, quote: Char): Int {
        var index = start + 1
        var escaped = false
        while (index < source.length) {
            val char = source[index]
            when {
                escaped -> escaped = false
                char == '\\' -> escaped = true
                char == quote -> return index + 1
            }
            index += 1
        }
        return source.length
    }

    private fun continuesClosingBrace(source: String, start: Int): Boolean {
        // The word boundary means "elsewhere" does not match, while "else if" and "catch (e)" do.
        return Regex("^(?:else|catch|finally)\\b").containsMatchIn(source.substring(start))
    }

    private fun normalizeInline(value: String, cssMode: Boolean): String {
        // Whitespace is collapsed outside quotes first, so the colon rules below see single
        // spaces: CSS "color :  red;" becomes "color: red;".
        var normalized = collapseWhitespaceOutsideQuotes(value).trim()
        // In CSS declarations every colon is rewritten to have exactly one space after it. In
        // selector lines, which end with '{' or ',', the space after a colon is removed.
        if (cssMode) normalized = if (normalized.endsWith("{") || normalized.endsWith(",")) {
            normalized.replace(Regex(":\\s+"), ":")
        } else {
            normalized.replace(Regex("\\s*:\\s*"), ": ")
        }
        return normalized
    }

    /**
     * Each run of whitespace outside quotes becomes one space, and quoted spans are copied
     * unchanged.
     */
    private fun collapseWhitespaceOutsideQuotes(value: String): String {
        val result = StringBuilder()
        var index = 0
        while (index < value.length) {
            val char = value[index]
            when {
                char == '"' || char == '\'' || char == '`' -> {
                    val end = consumeQuoted(value, index, char)
                    result.append(value, index, end)
                    index = end
                }
                char.isWhitespace() -> {
                    result.append(' ')
                    index = indexOfNextNonWhitespace(value, index)
                }
                else -> {
                    result.append(char)
                    index += 1
                }
            }
        }
        return result.toString()
    }

    /**
     * With an empty line, or after an operator or opening punctuation, "/" starts a regex. A
     * keyword counts only at a word boundary, so "return /a+/.test(s)" is a regex and "x / 2" is
     * division.
     */
    private fun startsRegexLiteral(current: CharSequence): Boolean {
        val previous = current.trimEnd()
        return previous.isEmpty() || previous.last() in "(,=:[!&|?{};+-*%<>~^" ||
            Regex("(?:^|[^\\w$])(?:return|typeof|case|delete|void|throw|yield|await|in|of)$").containsMatchIn(previous)
    }

    /**
     * A "/" inside a [...] class does not end the literal, and flags after the closing slash are
     * consumed, so "/a[/]b/gi" is taken whole. An unterminated literal stops before the newline.
     */
    private fun consumeRegexLiteral(source: String, start: Int): Int {
        var index = start + 1
        var escaped = false
        var inClass = false
        while (index < source.length) {
            val char = source[index]
            when {
                escaped -> escaped = false
                char == '\\' -> escaped = true
                char == '\n' -> return index
                inClass -> if (char == ']') inClass = false
                char == '[' -> inClass = true
                char == '/' -> return consumeWord(source, index + 1)
            }
            index += 1
        }
        return source.length
    }

    /**
     * CRLF and lone CR become LF; blank output becomes an empty string, and anything else ends
     * with exactly one newline.
     */
    private fun finish(value: String): String {
        val normalized = value.replace("\r\n", "\n").replace('\r', '\n').trim()
        return if (normalized.isBlank()) "" else "$normalized\n"
    }

    /**
     * Returns the source length when only whitespace remains.
     */
    private fun indexOfNextNonWhitespace(source: String, start: Int): Int {
        var index = start
        while (index < source.length && source[index].isWhitespace()) index += 1
        return index
    }
}
