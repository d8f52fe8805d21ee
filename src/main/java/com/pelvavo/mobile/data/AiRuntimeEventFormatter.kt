/*
 * Cleans runtime output text and keeps a short rolling list of events to show. sanitizeText strips
 * terminal escape sequences and control characters; diagnostic and appendVisible build on it, drop
 * blank text or text containing a noise fragment, and cut the rest to 120 characters.
 * appendVisible never mutates its input and returns a new list.
 */
package com.pelvavo.mobile.data

import kotlin.text.Regex

object AiRuntimeEventFormatter {
    private const val MAX_EVENT_LENGTH = 120
    private const val MAX_VISIBLE_EVENTS = 5

    private val ansiSequence = Regex("\\u001B(?:\\[[0-?]*[ -/]*[@-~]|\\][^\\u0007]*?(?:\\u0007|\\u001B\\\\))")
    /**
     * Tab, line feed and carriage return fall outside these ranges, so they survive until trimming
     * or whitespace collapsing.
     */
    private val controlCharacters = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")
    private val hiddenNoise = listOf(
        "OutputTextDelta without active item",
        "codex_core::util",
    )
    private val VISIBLE_KINDS = setOf("status", "tool", "file", "reasoning", "diagnostic")

    fun sanitizeText(value: String): String {
        return value
            .replace(ansiSequence, "")
            .replace(controlCharacters, "")
            .trim()
    }

    fun diagnostic(value: String): String? {
        val cleaned = sanitizeText(value)
        if (cleaned.isBlank()) return null
        if (hiddenNoise.any { cleaned.contains(it, ignoreCase = true) }) return null
        return cleaned.take(MAX_EVENT_LENGTH)
    }

    fun appendVisible(current: List<CodexRuntimeEvent>, incoming: CodexRuntimeEvent): List<CodexRuntimeEvent> {
        if (incoming.kind !in VISIBLE_KINDS) return current
        val cleaned = sanitizeText(incoming.text)
            .replace(Regex("\\s+"), " ")
            .trim()
            .takeIf { it.isNotBlank() }
            ?: return current
        if (hiddenNoise.any { cleaned.contains(it, ignoreCase = true) }) return current
        val event = incoming.copy(text = cleaned.take(MAX_EVENT_LENGTH))
        // An event matching the last one in kind and text is skipped, so repeats don't push older
        // events out.
        if (current.lastOrNull()?.let { last -> last.kind == event.kind && last.text == event.text } == true) {
            return current
        }
        // Keeps the newest five: with five held, a sixth drops the oldest.
        return (current + event).takeLast(MAX_VISIBLE_EVENTS)
    }
}
