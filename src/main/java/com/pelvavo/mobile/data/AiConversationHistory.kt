/*
 * Groups saved conversations with the id of the selected one, if any.
 */
package com.pelvavo.mobile.data

data class AiConversationHistory(
    val activeConversationId: String? = null,
    val conversations: List<AiConversation> = emptyList(),
)
