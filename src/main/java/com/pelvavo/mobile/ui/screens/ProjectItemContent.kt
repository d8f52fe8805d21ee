/*
 * Renders one project card per list index and binds each card's open, delete and change-icon
 * callbacks to that project.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.model.LuaProject

internal class ProjectItemContent(
    private val items: List<LuaProject>,
    private val onOpenProject: (LuaProject) -> Unit,
    private val onChangeProjectIcon: (LuaProject) -> Unit,
    private val projectPendingDeletion: MutableState<LuaProject?>
) {
    @Composable
    fun LazyItemScope.ProjectItem(index: Int) {
        // The index must lie within items, or the lookup throws.
        val project = items[index]
        // Deleting only stores the project in the shared pending state; nothing here removes it.
        ProjectCard(
            project,
            { onOpenProject(project) },
            { projectPendingDeletion.value = project },
            { onChangeProjectIcon(project) }
        )
    }
}
