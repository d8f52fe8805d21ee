/*
 * Snapshot of tunnel state whose defaults describe an idle tunnel: not running, no URL, null
 * progress and no error.
 */
package com.pelvavo.mobile.data

data class McpTunnelStatus(
    val running: Boolean = false,
    val starting: Boolean = false,
    val downloading: Boolean = false,
    val publicUrl: String = "",
    val progress: Float? = null,
    val stage: String = "",
    val provider: String = "Cloudflare Quick Tunnel",
    val error: String? = null,
)
