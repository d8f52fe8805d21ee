/*
 * Gathers the local data the view model needs at startup: the conversation history, the installed
 * extensions, the skill books and the build security config.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiConversationHistory

internal fun AppViewModel.buildLocalStartupState(): LocalStartupState {
        val loadedCodexHistory = codexHistoryStore.load()
        // When the stored history has no conversations, it is replaced by one holding only
        // initialAiConversation, which is also set as active. That history is saved right away, so
        // later loads find it.
        val codexHistory = if (loadedCodexHistory.conversations.isEmpty()) {
            val initialHistory = AiConversationHistory(
                activeConversationId = initialAiConversation.id,
                conversations = listOf(initialAiConversation),
            )
            codexHistoryStore.save(initialHistory)
            initialHistory
        } else {
            loadedCodexHistory
        }
        return LocalStartupState(
            codexHistory = codexHistory,
            installedExtensions = extensionRepository.listExtensions(),
            skillBooks = skillBookRepository.list(),
            buildSecurityConfig = buildSecurityStore.load(),
        )
    }
