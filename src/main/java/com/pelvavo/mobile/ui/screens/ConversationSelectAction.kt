/*
 * Click handler that passes a conversation's id to onSelect unless the screen is busy.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.AiConversation

internal class ConversationSelectAction(
    private val isBusy: Boolean,
    private val onSelect: (String) -> Unit,
    private val conversation: AiConversation
) : () -> Unit {
    override fun invoke() {
        // isBusy is fixed at construction, so the handler does not see later changes to the busy
        // state.
        if (!isBusy) onSelect(conversation.id)
    }
}
