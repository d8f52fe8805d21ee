/*
 * Renders one conversation as a list row whose actions only write to states the caller passes in.
 * Picking rename or delete closes the menu and stores this conversation in renaming or deleting,
 * for whatever holds those states to act on; nothing is changed here. Menu visibility also lives
 * in the caller's menuExpanded, so the row keeps no state of its own.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.data.AiConversation
import com.pelvavo.mobile.ui.theme.StudioMuted

/**
 * 历史会话条目行：[Column] 标题/摘要 + [IconButton] / [DropdownMenu] 操作菜单（重命名、删除）。
 */
@Composable
internal fun AiConversationRowContent(
    conversation: AiConversation,
    activeConversationId: String?,
    projectNames: Map<String, String>,
    menuExpanded: MutableState<Boolean>,
    isBusy: Boolean,
    renaming: MutableState<AiConversation?>,
    deleting: MutableState<AiConversation?>,
) {
    Row(
        modifier = Modifier
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width left after the menu button, so long titles
        // are ellipsized instead of pushing the button out.
        Column(modifier = Modifier.weight(1f)) {
            // Only the row whose id equals activeConversationId is semibold; a null active id
            // leaves every row at normal weight.
            Text(
                text = conversation.title,
                fontWeight = if (conversation.id == activeConversationId) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = buildString {
                    // For 3 messages and a projectId "p1" mapped to "Demo", this builds "3 条消息 ·
                    // Demo"; with no projectId only the count is shown.
                    append("${conversation.messages.size} 条消息")
                    conversation.projectId?.let { id ->
                        append(" · ")
                        // An id missing from projectNames falls back to a generic label rather
                        // than showing the raw id.
                        append(projectNames[id] ?: "项目会话")
                    }
                },
                style = MaterialTheme.typography.bodySmall,
                color = StudioMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box {
            // While isBusy is true the button is disabled, so the menu cannot be opened, though a
            // menu that is already open stays open.
            IconButton(onClick = { menuExpanded.value = !menuExpanded.value }, enabled = !isBusy) {
                Icon(
                    imageVector = Icons.Rounded.MoreVert,
                    contentDescription = "会话操作",
                )
            }
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
            ) {
                // Each item closes the menu before setting its state, so one tap sets only one of
                // renaming or deleting.
                DropdownMenuItem(
                    text = { Text(text = "重命名") },
                    onClick = {
                        menuExpanded.value = false
                        renaming.value = conversation
                    },
                )
                DropdownMenuItem(
                    text = { Text(text = "删除") },
                    onClick = {
                        menuExpanded.value = false
                        deleting.value = conversation
                    },
                )
            }
        }
    }
}
