/*
 * Compose screen that lets the user pick one project from a horizontal chip row and shows that
 * project's Git status below it. GitScreen owns only the selected id. It resolves that id to a
 * project and asks the caller-supplied isGitProject for the status. It then hands both to
 * GitStatusPanel, whose button forwards to onInitialize with the chosen project. Because
 * isGitProject is called during composition, the panel shows its answer as of the latest
 * recomposition.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Source
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.ui.components.SoftPanel
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSuccess

@Composable
fun GitScreen(
    projects: List<LuaProject>,
    isGitProject: (LuaProject) -> Boolean,
    onInitialize: (LuaProject) -> Unit
) {
    // Keyed on projects, so passing a list that is not equal to the previous one resets the choice
    // to the first project. For example, if the user picked B from [A, B] and the list becomes [A,
    // C], the selection goes back to A.
    var selectedId by remember(projects) { mutableStateOf(projects.firstOrNull()?.id) }
    // Falls back to the first project when the stored id matches nothing, and yields null only
    // when the list is empty.
    val selected = projects.firstOrNull { it.id == selectedId } ?: projects.firstOrNull()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        item { ScreenHeader("Git", "本地仓库", {}) }
        // The chip row is left out entirely when there are no projects, so only the placeholder
        // below appears.
        if (projects.isNotEmpty()) {
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Project ids must be unique, because LazyRow item keys must not repeat.
                    items(projects, key = { it.id }) { p ->
                        val isSelected = p.id == selected?.id
                        // The chip compares against the resolved selected project rather than
                        // selectedId, so the fallback project is still highlighted.
                        FilterChip(
                            selected = isSelected,
                            onClick = { selectedId = p.id },
                            label = { Text(p.name) }
                        )
                    }
                }
            }
        }
        item {
            Box(modifier = Modifier.padding(horizontal = 18.dp)) {
                // This branch is reached only for an empty project list.
                if (selected == null) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(Icons.Outlined.Source, null, tint = studioMuted)
                        Spacer(Modifier.height(10.dp))
                        Text("先创建一个项目", color = studioMuted)
                    }
                } else {
                    // The callback runs on every recomposition of this item, so it should be
                    // cheap.
                    val isInitialized = isGitProject(selected)
                    // The trailing lambda captures selected, which lets the panel's button
                    // callback take no arguments.
                    GitStatusPanel(selected, isInitialized) {
                        onInitialize(selected)
                    }
                }
            }
        }
    }
}

/**
 * Draws one project's repository card. It shows a success icon and a fixed ready message when
 * isInitialized is true, and otherwise an initialize button.
 */
@Composable
private fun GitStatusPanel(
    project: LuaProject,
    isInitialized: Boolean,
    onInitialize: () -> Unit
) {
    SoftPanel(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the icon and its tint switch on isInitialized.
                Icon(
                    if (isInitialized) Icons.Outlined.CheckCircle else Icons.Outlined.Source,
                    null,
                    tint = if (isInitialized) studioSuccess else studioAccent
                )
                // The weight lets the name and subtitle take all the width left after the icon.
                Column(Modifier.weight(1f)) {
                    Text(project.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (isInitialized) "本地仓库 · main" else "尚未初始化仓库",
                        color = studioMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            // The initialized view shows fixed text only and offers no further action.
            if (isInitialized) {
                Text("工作区已就绪", style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(4.dp))
                Text(
                    "main.lua、layout.aly 和 init.lua 已纳入项目目录。",
                    color = studioMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // The click is passed straight to onInitialize, so any change in repository state
                // must come back through isGitProject on a later recomposition.
                Button(
                    onClick = onInitialize,
                    shape = RoundedCornerShape(8.dp)
                ) { Text("初始化 Git") }
            }
        }
    }
}
