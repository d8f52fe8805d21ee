/*
 * Holds one token: its kind plus text, defaulted when omitted.
 */
package com.pelvavo.mobile.runtime

internal data class AndLuaToken(
    val kind: AndLuaTokenKind,
    val value: String = ""
)
