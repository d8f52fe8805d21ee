/*
 * Maps free-form transport strings onto two stored constants and gives each one a display label.
 */
package com.pelvavo.mobile.data

object McpTransport {
    const val STREAMABLE_HTTP = "streamable_http"
    const val SSE = "sse"

    /**
     * Blank or unknown input falls back to STREAMABLE_HTTP, while " HTTP+SSE " becomes SSE.
     */
    fun normalize(value: String): String = when (value.trim().lowercase()) {
        SSE, "http_sse", "http+sse" -> SSE
        else -> STREAMABLE_HTTP
    }

    fun label(value: String): String = when (normalize(value)) {
        SSE -> "SSE"
        else -> "Streamable HTTP"
    }
}
