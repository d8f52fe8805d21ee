/*
 * Filters streamed terminal output for PHP web projects and passes other languages' output through
 * unchanged. accept normalizes line endings, buffers partial lines in pending and emits only
 * complete lines. finish flushes the trailing fragment once output ends. Connection accept/close
 * lines are dropped, and successful GET/HEAD lines collapse into one summary until reset clears
 * the buffer and flags.
 */
package com.pelvavo.mobile.runtime

import com.pelvavo.mobile.model.ProjectLanguage

class TerminalOutputFilter(private val language: ProjectLanguage?) {
    private val pending = StringBuilder()
    private var phpSuccessSummaryShown = false
    private var lastChunkEndedWithCr = false

    fun reset() {
        pending.clear()
        phpSuccessSummaryShown = false
        lastChunkEndedWithCr = false
    }

    fun accept(chunk: String): String {
        if (language != ProjectLanguage.PHP_WEB) return chunk
        if (chunk.isEmpty()) return chunk

        // A CRLF split across chunks counts as one break: chunks "a\r" then "\nb" emit "a\n", then
        // nothing while "b" waits in pending.
        val text = if (lastChunkEndedWithCr && chunk.startsWith('\n')) chunk.substring(1) else chunk
        lastChunkEndedWithCr = text.endsWith('\r')
        pending.append(text.replace("\r\n", "\n").replace('\r', '\n'))
        return buildString {
            while (true) {
                val separator = pending.indexOf("\n")
                if (separator < 0) break
                // Only newline-terminated lines are emitted; the rest stays buffered for the next
                // chunk or finish.
                appendVisiblePhpLine(pending.substring(0, separator), terminated = true)
                pending.delete(0, separator + 1)
            }
        }
    }

    fun finish(): String {
        if (language != ProjectLanguage.PHP_WEB || pending.isEmpty()) return ""
        val line = pending.toString()
        pending.clear()
        return buildString { appendVisiblePhpLine(line, terminated = false) }
    }

    private fun StringBuilder.appendVisiblePhpLine(line: String, terminated: Boolean) {
        when {
            PHP_CONNECTION_NOISE.matches(line) -> Unit
            // A matching 2xx line prints the summary only if none has been shown since reset;
            // otherwise the line is dropped.
            PHP_SUCCESS_REQUEST.matches(line) -> {
                if (!phpSuccessSummaryShown) {
                    append("[预览] PHP 服务运行正常；成功请求已折叠，详细记录见 Logs/calnevia.log")
                    if (terminated) append('\n')
                    phpSuccessSummaryShown = true
                }
            }
            else -> {
                append(line)
                if (terminated) append('\n')
            }
        }
    }

    companion object {
        private val PHP_CONNECTION_NOISE =
            Regex("""^\[[^]]+]\s+127\.0\.0\.1:\d+\s+(?:Accepted|Closing)$""")
        private val PHP_SUCCESS_REQUEST =
            Regex("""^\[[^]]+]\s+127\.0\.0\.1:\d+\s+\[2\d\d]:\s+(?:GET|HEAD)\s+\S+.*$""")
    }
}
