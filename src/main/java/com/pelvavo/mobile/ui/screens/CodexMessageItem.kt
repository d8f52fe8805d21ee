/*
 * Draws the message at a given index of a fixed list as a ChatBubble. The index must be within the
 * list's bounds.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelvavo.mobile.data.CodexMessage

class CodexMessageItem(private val items: List<CodexMessage>) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        with(itemScope) {
            val message = items[index]
            ChatBubble(message)
        }
    }
}
