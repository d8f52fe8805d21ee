/*
 * Holds one conversation's id, title, timestamps, optional project link and ordered messages.
 */
package com.pelvavo.mobile.data

data class AiConversation(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val projectId: String? = null,
    val messages: List<CodexMessage> = emptyList(),
)
