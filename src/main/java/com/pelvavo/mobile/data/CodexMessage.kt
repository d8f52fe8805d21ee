/*
 * One chat message: numeric id, role string and content text.
 */
package com.pelvavo.mobile.data

data class CodexMessage(
    val id: Long,
    val role: String,
    val content: String,
)
