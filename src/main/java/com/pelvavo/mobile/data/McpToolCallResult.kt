/*
 * Pairs a success flag with the text returned by a tool call.
 */
package com.pelvavo.mobile.data

data class McpToolCallResult(
    val success: Boolean,
    val text: String,
)
