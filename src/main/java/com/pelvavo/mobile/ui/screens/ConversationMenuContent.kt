/*
 * Renders the rename and delete entries for a single conversation. Each entry stores that
 * conversation in a nullable state holder owned by the caller, either renaming or deleting, so the
 * caller sees which action was chosen and for which conversation.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.data.AiConversation

/** Dropdown menu items for one conversation: rename and delete. Both close the menu first. */
private class ConversationMenuContent(
    private val menuExpanded: MutableState<Boolean>,
    private val conversation: AiConversation,
    private val renaming: MutableState<AiConversation?>,
    private val deleting: MutableState<AiConversation?>
) {
    /**
     * Emits both items into the current composition, so each recomposition rebuilds the onClick
     * lambdas around whatever conversation this instance holds.
     */
    @Composable
    fun invoke(scope: ColumnScope) {
        // The icon's contentDescription is null, so accessibility services read only the text
        // label.
        DropdownMenuItem(
            text = { Text("Rename") },
            onClick = {
                menuExpanded.value = false
                renaming.value = conversation
            },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
        )
        // Delete removes nothing here; it only records the conversation in deleting for the caller
        // to handle.
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = {
                menuExpanded.value = false
                deleting.value = conversation
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    }
}
