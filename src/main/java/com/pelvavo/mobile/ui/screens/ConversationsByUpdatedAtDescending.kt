/*
 * Orders conversations by updatedAt, newest first, because the arguments to compareValues are
 * swapped.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.AiConversation

import kotlin.comparisons.compareValues

class ConversationsByUpdatedAtDescending : Comparator<AiConversation> {
    override fun compare(a: AiConversation, b: AiConversation): Int = compareValues(b.updatedAt, a.updatedAt)
}
