/*
 * Immutable snapshot of a server's running state, addresses, counters and optional error message.
 */
package com.pelvavo.mobile.data

data class LocalMcpServerStatus(
    val running: Boolean = false,
    val port: Int = 8787,
    val localUrl: String = "",
    val lanUrls: List<String> = emptyList(),
    val requestCount: Long = 0,
    val toolCount: Int = 0,
    val error: String? = null
)
