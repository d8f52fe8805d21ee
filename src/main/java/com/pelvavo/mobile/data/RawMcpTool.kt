/*
 * Holds one tool's name, description and input schema as plain strings.
 */
package com.pelvavo.mobile.data

internal data class RawMcpTool(
    val name: String,
    val description: String,
    val inputSchema: String
)
