/*
 * Ties a named tool to its server, with its schema kept as raw text.
 */
package com.pelvavo.mobile.data

data class McpToolDefinition(
    val server: McpServerConfig,
    val name: String,
    val description: String,
    val inputSchema: String,
)
