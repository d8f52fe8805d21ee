/*
 * Draws one row of a project file tree in a lazy list, picking the node by index from a flat list.
 * Each row is indented by depth and highlighted when it matches activeFile. Directories show arrow
 * and folder icons whose open state comes from a shared set of relative paths. A row click goes to
 * projectNodeClick with the file callback and that set. The trailing button and dropdown work
 * through action, rename and delete state that the caller holds and every row shares.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioAccentSoft
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSurface
import com.pelvavo.mobile.ui.theme.studioText
import java.io.File
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowRight

/**
 * Keeps the caller's state holders rather than its own, so every row from one instance reads and
 * writes the same expansion set and menu targets; reading their values during composition
 * recomposes rows when they change.
 */
internal class ProjectTreeItemContent(
    private val items: List<ProjectTreeNode>,
    private val activeFile: File?,
    private val expandedDirectories: MutableState<Set<String>>,
    private val onFileClick: (File) -> Unit,
    private val actionNode: MutableState<ProjectTreeNode?>,
    private val renameNode: MutableState<ProjectTreeNode?>,
    private val renameText: MutableState<String>,
    private val deleteNode: MutableState<ProjectTreeNode?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        // Directories are never highlighted; java.io.File equality compares pathnames, so a file
        // matches when its path equals activeFile's.
        val active = !node.isDirectory && node.file == activeFile
        Surface(
            onClick = { projectNodeClick(node, onFileClick, expandedDirectories) },
            color = if (active) studioAccentSoft else studioSurface,
            contentColor = if (active) studioAccent else studioText,
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Indent grows 16dp per level: depth 0 starts at 8dp, depth 2 at 8 + 2 × 16 = 40dp.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(start = (8 + node.depth * 16).dp, top = 9.dp, end = 10.dp, bottom = 9.dp)
            ) {
                if (node.isDirectory) {
                    // Arrow and folder glyph use the same relativePath membership test, so they
                    // flip together when a directory toggles.
                    Icon(
                        if (expandedDirectories.value.contains(node.relativePath)) Icons.Outlined.KeyboardArrowDown else Icons.Outlined.KeyboardArrowRight,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = studioMuted
                    )
                    Spacer(Modifier.width(5.dp))
                    Icon(
                        if (expandedDirectories.value.contains(node.relativePath)) Icons.Outlined.FolderOpen else Icons.Outlined.Folder,
                        null,
                        modifier = Modifier.size(19.dp),
                        tint = studioAccent
                    )
                } else {
                    // 23dp equals the 18dp arrow plus its 5dp spacer, so file icons line up with
                    // sibling folder icons.
                    Spacer(Modifier.width(23.dp))
                    Icon(Icons.Outlined.Description, null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(9.dp))
                // Weight 1 gives the name the leftover width, ellipsized on one line, keeping the
                // trailing button visible.
                Text(
                    node.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                Box {
                    // Nodes without a file get no action button.
                    if (node.file != null) {
                        IconButton(onClick = { openActionMenu(node, actionNode) }, modifier = Modifier.size(32.dp)) {
                            ProjectNodeMenuIcon()
                        }
                    }
                    // Sharing the button's Box anchors the menu there; it opens on the row whose
                    // relativePath equals the stored actionNode's, so one shared value selects the
                    // row.
                    DropdownMenu(
                        expanded = actionNode.value?.relativePath == node.relativePath,
                        onDismissRequest = { closeActionMenu(actionNode) }
                    ) {
                        actionMenuItems(node, renameNode, renameText, actionNode, deleteNode)
                    }
                }
            }
        }
    }
}
