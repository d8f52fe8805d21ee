/*
 * Snapshot of the AI chat state: conversations, models, runtime events and the streaming reply,
 * plus accessors for the active conversation.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiConversation
import com.pelvavo.mobile.data.CodexMessage
import com.pelvavo.mobile.data.CodexRuntimeEvent

data class CodexUiState(
    val conversations: List<AiConversation> = emptyList(),
    val activeConversationId: String? = null,
    val isSending: Boolean = false,
    val models: List<String> = emptyList(),
    val isLoadingModels: Boolean = false,
    val runtimeEvents: List<CodexRuntimeEvent> = emptyList(),
    val streamingMessage: CodexMessage? = null,
    val promptVersion: String = "内置"
) {
    /**
     * Falls back to the first conversation when the id is null or unmatched, so this is null only
     * for an empty list.
     */
    val activeConversation: AiConversation?
        get() = conversations.firstOrNull { it.id == activeConversationId }
            ?: conversations.firstOrNull()
    val messages: List<CodexMessage>
        get() = activeConversation?.messages.orEmpty()
}
