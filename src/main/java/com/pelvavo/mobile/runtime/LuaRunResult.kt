/*
 * Outcome of one Lua run: output lines, optional error, elapsed time.
 */
package com.pelvavo.mobile.runtime

data class LuaRunResult(
    val success: Boolean,
    val output: List<String>,
    val error: String? = null,
    val elapsedMillis: Long,
)
