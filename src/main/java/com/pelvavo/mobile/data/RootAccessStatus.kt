/*
 * Holds a root request result: uid 0 reached, su process started, and a message.
 */
package com.pelvavo.mobile.data

data class RootAccessStatus(
    val granted: Boolean,
    val available: Boolean,
    val detail: String,
)
