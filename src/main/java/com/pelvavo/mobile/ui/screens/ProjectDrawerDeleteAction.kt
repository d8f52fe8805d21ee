/*
 * On invocation, stores its node in the delete state and resets the action-node state to null.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class ProjectDrawerDeleteAction(
    private val node: ProjectTreeNode,
    private val deleteNode: MutableState<ProjectTreeNode?>,
    private val actionNode: MutableState<ProjectTreeNode?>
) : () -> Unit {
    override fun invoke() {
        deleteNode.value = node
        actionNode.value = null
    }
}
