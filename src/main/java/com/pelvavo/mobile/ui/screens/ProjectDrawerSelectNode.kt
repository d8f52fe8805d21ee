package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

// Opens the action menu for the node.
internal class ProjectDrawerSelectNode(
    private val node: ProjectTreeNode,
    private val actionNode: MutableState<ProjectTreeNode?>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier selection, so only one node is held at once.
        actionNode.value = node
    }
}
