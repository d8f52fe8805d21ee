/*
 * Rewrites a stream of terminal text so that shell prompts beginning with an Android storage or
 * app-data path become a short prompt, or just the text typed after them. accept converts CR and
 * CRLF to LF, appends the chunk to the shared pending buffer and returns whatever drain can emit
 * now. finish drains with flush set, which releases text still held back. Each pass of drain finds
 * a line starting with a known prefix, emits the text before it, then handles that one line. An
 * unterminated prompt line, or a tail that could still grow into a prefix, stays pending until
 * more input or finish arrives.
 */
package com.pelvavo.mobile.runtime

/**
 * 从终端输出中移除以 Android 存储路径开头的 Shell 提示。
 *
 * 只有提示的行会折叠为 [compactPrompt]（或在 [suppressDuplicatePrompt] 时丢弃），
 * 提示后带有内容的行只保留提示符之后的内容。输入按块到达，前缀可能被拆开，
 * 剩余内容由 [finish] 刷新。
 */
class ShellPromptOutputFilter(
    private val compactPrompt: String = "$ ",
    private val suppressDuplicatePrompt: Boolean = false
) {

    /**
     * Holds text not yet emitted between accept calls; only drain and reset shrink it.
     */
    private val pending = StringBuilder()

    fun reset() {
        pending.clear()
    }

    fun accept(chunk: String): String {
        if (chunk.isEmpty()) return ""
        pending.append(normalizeNewlines(chunk))
        return drain(flush = false)
    }

    fun finish(): String = drain(flush = true)

    private fun drain(flush: Boolean): String {
        val output = StringBuilder()
        while (pending.isNotEmpty()) {
            val start = findPromptStart(pending)
            if (start < 0) {
                if (flush) {
                    output.append(pending)
                    pending.clear()
                } else {
                    // Example: pending "abc/sto" gives keep 3, so "abc" is emitted and "/sto"
                    // waits, because "/storage/emulated/0/" starts with it. When keep is 0,
                    // nothing is emitted.
                    val keep = possiblePromptSuffixStart(pending)
                    if (keep >= 0) {
                        if (keep > 0) {
                            output.append(pending.substring(0, keep))
                            pending.delete(0, keep)
                        }
                    } else {
                        output.append(pending)
                        pending.clear()
                    }
                }
                break
            }

            if (start > 0) {
                val prefix = pending.substring(0, start)
                // 提示之前的内容原样输出；只含换行时丢弃。
                if (prefix.any { it != '\n' }) output.append(prefix)
                pending.delete(0, start)
            }
            // This finds the first "$" or "#" after the prefix, which may lie on a later line; the
            // lineEnd check below treats that case as plain text.
            val promptIndex = findPromptSymbol(pending, 0)
            val remainder = promptIndex + 1
            val newline = pending.indexOf('\n', remainder.coerceAtLeast(0))
            // A whole line with no "$" or "#" (pwd printing a storage path) is output, and finish() flushes the rest.
            val lineEnd = pending.indexOf('\n')
            // Example: "/sdcard/Download\nmore" has lineEnd 16 and no symbol before it, so
            // "/sdcard/Download\n" is emitted unchanged and the loop continues with "more".
            if ((lineEnd >= 0 && (promptIndex < 0 || promptIndex > lineEnd)) || (promptIndex < 0 && flush)) {
                val end = if (lineEnd >= 0) lineEnd + 1 else pending.length
                output.append(pending, 0, end)
                pending.delete(0, end)
                continue
            }
            // A prompt whose line has no newline yet is held back, since the typed text may still
            // be arriving.
            if (promptIndex < 0 || (newline < 0 && !flush)) break

            val end = if (newline >= 0) newline else pending.length
            // Example: "/sdcard/x $ ls\n" emits "ls\n", while "/sdcard/x $ \n" is blank and emits
            // "$ \n" by default. Only leading spaces are trimmed.
            val payload = pending.substring(remainder, end).trimStart()
            if (payload.isBlank()) {
                // 纯提示行：折叠为 compactPrompt，或按设置丢弃。
                if (!suppressDuplicatePrompt) {
                    output.append(compactPrompt)
                    if (newline >= 0) output.append('\n')
                }
            } else {
                // 提示符后带有实际输出：只保留输出部分。
                output.append(payload)
                if (newline >= 0) output.append('\n')
            }

            // Without a newline, which happens only when flushing, the whole buffer is consumed.
            val deleteEnd = if (newline >= 0) newline + 1 else pending.length
            pending.delete(0, deleteEnd)
        }
        return output.toString()
    }

    // 返回 start 之后第一个 "$" 或 "#" 的位置，都不存在时返回 -1。
    private fun findPromptSymbol(value: CharSequence, start: Int): Int {
        val dollar = value.indexOf(PROMPT_SYMBOL, start)
        val hash = value.indexOf("#", start)
        return when {
            dollar < 0 -> hash
            hash < 0 -> dollar
            else -> minOf(dollar, hash)
        }
    }

    private fun findPromptStart(value: CharSequence): Int {
        for (index in value.indices) {
            if (index != 0 && value[index - 1] != '\n') continue
            // A prefix counts only at index 0 or right after a newline, so a path in mid-line is
            // not treated as a prompt.
            if (ANDROID_PROMPT_PREFIXES.any { startsWith(value, it, index) }) return index
        }
        return -1
    }

    private fun possiblePromptSuffixStart(value: CharSequence): Int {
        for (start in value.indices) {
            val suffix = value.subSequence(start, value.length).toString()
            // Unlike findPromptStart, this ignores line starts. For example, "cp a /sd" holds back
            // "/sd" from its earliest matching position.
            if (ANDROID_PROMPT_PREFIXES.any { prefix -> prefix.startsWith(suffix) }) {
                return start
            }
        }
        return -1
    }

    private fun normalizeNewlines(value: String): String =
        value.replace("\r\n", "\n").replace('\r', '\n')

    /**
     * The bounds checks return false instead of throwing when the prefix would run past the end.
     */
    private fun startsWith(value: CharSequence, prefix: String, offset: Int): Boolean =
        offset >= 0 &&
            offset + prefix.length <= value.length &&
            value.subSequence(offset, offset + prefix.length).toString() == prefix

    private companion object {
        private const val PROMPT_SYMBOL = "$"

        /**
         * Each path appears both plain and with a leading colon. Matching is exact and
         * case-sensitive.
         */
        private val ANDROID_PROMPT_PREFIXES = listOf(
            "/storage/emulated/0/",
            ":/storage/emulated/0/",
            "/sdcard/",
            ":/sdcard/",
            "/data/user/0/",
            ":/data/user/0/",
            "/data/data/",
            ":/data/data/"
        )
    }
}
