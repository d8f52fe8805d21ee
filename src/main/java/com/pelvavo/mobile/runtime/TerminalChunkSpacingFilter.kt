package com.pelvavo.mobile.runtime

/**
 * Normalizes line endings in terminal output chunks and collapses runs of
 * newlines into a single one, including runs split across chunk boundaries.
 */
class TerminalChunkSpacingFilter {
    private var previousEndedWithNewline = false

    fun reset() {
        previousEndedWithNewline = false
    }

    fun accept(chunk: String): String {
        if (chunk.isEmpty()) return ""
        val normalized = chunk
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        var filtered = normalized.replace(Regex("\n{2,}"), "\n")
        // Drops the newlines that would follow a chunk already ending in one. For example, "a\n"
        // then "\nb" gives "a\n" and "b".
        if (previousEndedWithNewline) {
            filtered = filtered.trimStart('\n')
        }
        previousEndedWithNewline = filtered.endsWith('\n')
        return filtered
    }
}
