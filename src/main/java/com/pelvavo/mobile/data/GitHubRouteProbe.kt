/*
 * Holds one route probe's measured latency, throughput and error, and counts the route as
 * available exactly when no error message is set.
 */
package com.pelvavo.mobile.data

data class GitHubRouteProbe(
    val name: String,
    val latencyMillis: Long? = null,
    val bytesPerSecond: Long = 0L,
    val error: String? = null,
    val selected: Boolean = false,
    internal val proxyBase: String = "",
) {
    val available: Boolean
        get() = error == null
}
