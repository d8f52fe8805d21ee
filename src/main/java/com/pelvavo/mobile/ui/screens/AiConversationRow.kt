/*
 * Draws one clickable row of a lazy conversation list, picked by index from the list given to the
 * constructor. The constructor supplies the data and shared state; invoke is called per item with
 * the item scope and index. Tapping the row reports the conversation through onSelect. The
 * overflow menu only writes the conversation into the shared renaming or deleting state, so
 * whatever observes those states decides what happens next. While isBusy is true, both selection
 * and the menu are blocked.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelvavo.mobile.data.AiConversation
import com.pelvavo.mobile.ui.theme.StudioAccentSoft

/**
 * Holds everything a row needs across list items. renaming and deleting are shared by every row,
 * so the last menu choice in any row overwrites the earlier value.
 */
class AiConversationRow(
    private val items: List<AiConversation>,
    private val activeConversationId: String?,
    private val isBusy: Boolean,
    private val onSelect: (AiConversation) -> Unit,
    private val projectNames: Map<String, String>,
    private val renaming: MutableState<AiConversation?>,
    private val deleting: MutableState<AiConversation?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        with(itemScope) {
            // index must be below items.size or this throws, so the list's item count must match
            // this same items list.
            val conversation = items[index]
            // Keyed on the conversation id, so the open or closed menu state stays tied to a
            // conversation. If index 3 later holds conversation "b" instead of "a", a new closed
            // state is created instead of reusing the one for "a".
            val dropdownExpanded = remember(conversation.id) { mutableStateOf(false) }
            // Clicks are ignored while busy, but the Surface is still drawn as clickable. Only the
            // row whose id equals activeConversationId gets the accent fill, and a null active id
            // matches no row.
            Surface(
                onClick = { if (!isBusy) onSelect(conversation) },
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                shape = RoundedCornerShape(8.dp),
                color = if (conversation.id == activeConversationId) {
                    StudioAccentSoft
                } else {
                    Color.Transparent
                }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 lets the text column take all the width the menu button does not
                    // use, so long titles are cut to one line instead of pushing the button off
                    // screen.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(conversation.title, maxLines = 1, fontWeight = FontWeight.Medium)
                        Text(
                            "${conversation.messages.size} messages",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1
                        )
                        // The project line appears only for a non-null, non-blank projectId. If
                        // that id has no entry in projectNames, the row shows "Deleted project"
                        // instead of dropping the line.
                        if (!conversation.projectId.isNullOrBlank()) Text(
                            (projectNames[conversation.projectId] ?: "Deleted project"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1
                        )
                    }
                    // The Box gives the DropdownMenu an anchor, so the menu opens at the button.
                    Box {
                        // The button is disabled while busy, and the click handler checks isBusy
                        // again before opening the menu.
                        IconButton(
                            onClick = { if (!isBusy) dropdownExpanded.value = true },
                            enabled = !isBusy
                        ) { Icon(Icons.Default.MoreVert, "Conversation actions") }
                        DropdownMenu(
                            expanded = dropdownExpanded.value,
                            onDismissRequest = { dropdownExpanded.value = false }
                        ) {
                            // Each action closes the menu first and then stores this conversation
                            // as the rename target. The row does not rename anything itself.
                            DropdownMenuItem(text = { Text("Rename") }, onClick = {
                                dropdownExpanded.value = false; renaming.value = conversation
                            }, leadingIcon = {
                                Icon(
                                    Icons.Default.Edit,
                                    "Rename",
                                    Modifier.size(20.dp)
                                )
                            })
                            // Works like Rename, but sets the deleting state. No deletion happens
                            // inside the row.
                            DropdownMenuItem(text = { Text("Delete") }, onClick = {
                                dropdownExpanded.value = false; deleting.value = conversation
                            }, leadingIcon = {
                                Icon(
                                    Icons.Default.Delete,
                                    "Delete",
                                    Modifier.size(20.dp)
                                )
                            })
                        }
                    }
                }
            }
        }
    }
}
