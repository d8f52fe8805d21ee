/*
 * Text outcome of a host tool call, successful unless stated otherwise.
 */
package com.pelvavo.mobile.data

data class CodexHostToolResult(
    val text: String,
    val success: Boolean = true,
)
