/*
 * Invoked as a click handler, it resets the shared action-node state to null.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class ProjectDrawerClearActionNode(
    private val actionNode: MutableState<ProjectTreeNode?>
) : () -> Unit {
    override fun invoke() {
        actionNode.value = null
    }
}
