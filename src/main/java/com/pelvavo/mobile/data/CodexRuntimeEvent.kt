/*
 * A runtime event: a kind label paired with its text.
 */
package com.pelvavo.mobile.data

data class CodexRuntimeEvent(
    val kind: String,
    val text: String,
)
