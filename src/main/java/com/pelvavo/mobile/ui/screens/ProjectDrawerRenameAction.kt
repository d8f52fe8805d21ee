/*
 * On invocation, it marks its node for renaming, prefills the rename text with the node's relative
 * path and resets the action-node state to null.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class ProjectDrawerRenameAction(
    private val node: ProjectTreeNode,
    private val renameNode: MutableState<ProjectTreeNode?>,
    private val renameText: MutableState<String>,
    private val actionNode: MutableState<ProjectTreeNode?>
) : () -> Unit {
    override fun invoke() {
        renameNode.value = node
        renameText.value = node.relativePath
        actionNode.value = null
    }
}
