/*
 * Splits layout.aly source into tokens in one left-to-right pass, with every helper sharing the
 * index field so each resumes where the last one stopped. Whitespace and -- line comments are
 * skipped, and braces, equals and separators become one-character tokens. Quoted text and any
 * other run of characters become VALUE tokens, and END closes the list. Because index is never
 * reset, a second tokenize call on the same instance yields only END.
 */
package com.pelvavo.mobile.runtime

internal class AndLuaLayoutTokenizer(private val source: String) {
    private var index = 0

    fun tokenize(): List<AndLuaToken> = buildList {
        while (true) {
            skipWhitespaceAndComments()
            if (index >= source.length) {
                add(AndLuaToken(AndLuaTokenKind.END))
                return@buildList
            }
            // The post-increment consumes the character before the helper runs, so readString
            // starts after the opening quote and readBareValue receives the character as first.
            when (val character = source[index++]) {
                '{' -> add(AndLuaToken(AndLuaTokenKind.LEFT_BRACE, "{"))
                '}' -> add(AndLuaToken(AndLuaTokenKind.RIGHT_BRACE, "}"))
                '=' -> add(AndLuaToken(AndLuaTokenKind.EQUALS, "="))
                ',', ';' -> add(AndLuaToken(AndLuaTokenKind.SEPARATOR, character.toString()))
                '"', '\'' -> add(AndLuaToken(AndLuaTokenKind.VALUE, readString(character)))
                else -> add(AndLuaToken(AndLuaTokenKind.VALUE, readBareValue(character)))
            }
        }
    }

    private fun skipWhitespaceAndComments() {
        while (index < source.length) {
            if (source[index].isWhitespace()) {
                index++
                continue
            }
            // Lua line comment: skip from "--" to the end of the line
            if (source[index] == '-' && source.getOrNull(index + 1) == '-') {
                index += 2
                while (index < source.length && source[index] != '\n') index++
                continue
            }
            return
        }
    }

    private fun readString(quote: Char): String {
        val value = StringBuilder()
        while (index < source.length) {
            val character = source[index++]
            if (character == quote) return value.toString()
            // A backslash makes the next character literal and maps only n and t to newline and
            // tab, so a backslash before the quote yields a quote without closing the string.
            if (character == '\\' && index < source.length) {
                val escaped = source[index++]
                value.append(
                    when (escaped) {
                        'n' -> '\n'
                        't' -> '\t'
                        else -> escaped
                    },
                )
            } else {
                value.append(character)
            }
        }
        throw IllegalArgumentException("layout.aly contains an unterminated string")
    }

    private fun readBareValue(first: Char): String {
        val value = StringBuilder().append(first)
        // Reading stops at structural characters, quotes or whitespace, so x=1 splits into x, =
        // and 1. Comments are only checked between tokens, so a -- right after a value stays part
        // of it.
        while (index < source.length &&
            source[index] !in "{}=;,\"'" &&
            !source[index].isWhitespace()
        ) {
            value.append(source[index++])
        }
        return value.toString()
    }
}
