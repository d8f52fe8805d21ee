/*
 * Walks a token list by index: peek reads the current token, next consumes it, and expect consumes
 * it and fails when its kind differs.
 */
package com.pelvavo.mobile.runtime

internal class AndLuaLayoutCursor(private val tokens: List<AndLuaToken>) {
    private var position = 0

    fun peek(): AndLuaToken = tokens[position]

    fun next(): AndLuaToken = tokens[position++]

    fun expect(kind: AndLuaTokenKind): AndLuaToken {
        val token = next()
        require(token.kind == kind) { "layout.aly expected $kind but found ${token.value}" }
        return token
    }

    fun expectValue(): AndLuaToken = expect(AndLuaTokenKind.VALUE)
}
