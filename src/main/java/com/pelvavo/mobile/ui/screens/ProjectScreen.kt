/*
 * Renders a Compose screen that lists projects in a pull-to-refresh lazy column, with a header
 * row, a floating button for new projects and a confirmation dialog before any deletion.
 * ProjectScreen holds no project data: the caller supplies the list and the loading flag, and each
 * user action goes back out through a callback. Each ProjectCard keeps only its own menu-open flag
 * and forwards card taps, icon taps and delete requests upward. A card's delete request only
 * records a pending selection in ProjectScreen, and onDeleteProject runs only from the dialog's
 * confirm button.
 */
package com.pelvavo.mobile.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.ui.theme.StudioAccent
import com.pelvavo.mobile.ui.theme.StudioAccentSoft
import com.pelvavo.mobile.ui.theme.StudioBackground
import com.pelvavo.mobile.ui.theme.StudioBorder
import com.pelvavo.mobile.ui.theme.StudioDialogSurface
import com.pelvavo.mobile.ui.theme.StudioMuted
import com.pelvavo.mobile.ui.theme.StudioText

/**
 * Draws the project list and routes actions to the caller's callbacks; the only local state is the
 * header menu flag and the project waiting for delete confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(
    projects: List<LuaProject>,
    isLoading: Boolean,
    onNewProject: () -> Unit,
    onImportProject: () -> Unit,
    onOpenProject: (LuaProject) -> Unit,
    onDeleteProject: (LuaProject) -> Unit,
    onChangeProjectIcon: (LuaProject) -> Unit,
    onRefresh: () -> Unit
) {
    // True while the header overflow menu is open; both the menu's dismiss handler and the import
    // item reset it.
    var showMenu by remember { mutableStateOf(false) }
    // A non-null value opens the delete dialog for that project, and null hides it; cards set it,
    // and the dialog's buttons clear it.
    var selectedProject by remember { mutableStateOf<LuaProject?>(null) }
    // One state object is given to both the box and its indicator, so the indicator follows the
    // same pull gesture the box tracks.
    val pullToRefreshState = rememberPullToRefreshState()

    // Children are stacked in order, so the floating button declared after the refresh box is
    // drawn above the list.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The spinner follows isLoading alone; calling onRefresh does not change it, so the
        // indicator stays until the caller sets isLoading back to false.
        PullToRefreshBox(
            isRefreshing = isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
            state = pullToRefreshState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullToRefreshState,
                    isRefreshing = isLoading,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        ) {
            // The 104dp bottom padding lets the last card scroll clear of the floating button,
            // which sits 20dp above the bottom edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 104.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The header is a list item, so it scrolls away with the cards instead of staying
                // fixed.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) takes all free width, pushing the refresh and menu buttons to
                        // the end of the row.
                        Text(
                            text = "CalneVia Studio",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = StudioText
                        )
                        // Disabled while isLoading is true, so the button cannot request another
                        // refresh while the indicator is showing.
                        IconButton(
                            onClick = onRefresh,
                            enabled = !isLoading
                        ) {
                            RefreshIcon()
                        }
                        // The Box anchors the dropdown to the more button, so the menu opens at
                        // that button.
                        Box {
                            IconButton(onClick = { showMenu = true }) {
                                MoreIcon()
                            }
                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = { showMenu = false },
                                containerColor = StudioDialogSurface
                            ) {
                                // The menu flag is cleared before onImportProject runs, so the
                                // menu is already closed whatever the callback does.
                                DropdownMenuItem(
                                    leadingIcon = { ImportIcon() },
                                    text = { ImportText() },
                                    onClick = {
                                        showMenu = false
                                        onImportProject()
                                    }
                                )
                            }
                        }
                    }
                }

                // Chooses one of three bodies: loading with no projects shows the loading hint,
                // not loading with no projects shows the empty hint, and otherwise the cards show.
                // With isLoading true and three projects, the three cards stay visible and only
                // the refresh indicator shows loading.
                if (isLoading && projects.isEmpty()) {
                    item { LoadingProjectsHint() }
                } else if (projects.isEmpty()) {
                    item { NoProjectsHint() }
                } else {
                    // Keys are project ids, so each card's remembered state stays with its project
                    // when the list changes; ids must be unique, because LazyColumn rejects
                    // duplicate keys.
                    items(projects, key = { it.id }) { project ->
                        ProjectCard(
                            project = project,
                            onClick = { onOpenProject(project) },
                            onDelete = { selectedProject = project },
                            onChangeIcon = { onChangeProjectIcon(project) }
                        )
                    }
                }
            }
        }

        // Creating a project goes straight to onNewProject, with no confirmation step.
        FloatingActionButton(
            onClick = onNewProject,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 22.dp, bottom = 20.dp),
            shape = RoundedCornerShape(17.dp),
            containerColor = StudioAccentSoft,
            contentColor = StudioText
        ) {
            AddProjectIcon()
        }
    }

    // The project is captured here, so the confirm button deletes exactly the project named in the
    // dialog text; the selection is cleared before onDeleteProject is called.
    selectedProject?.let { project ->
        AlertDialog(
            onDismissRequest = { selectedProject = null },
            title = { DeleteDialogTitle() },
            text = { Text(text = "将删除“${project.name}”及其中的全部文件。") },
            confirmButton = {
                Button(
                    onClick = {
                        selectedProject = null
                        onDeleteProject(project)
                    }
                ) {
                    DeleteConfirmText()
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { selectedProject = null }) {
                    CancelText()
                }
            },
            containerColor = StudioDialogSurface
        )
    }
}

/**
 * Shows one project as a tappable row with an icon tile, three text lines and an overflow menu; it
 * keeps only its menu flag and reports taps on the row, the icon tile and the delete item through
 * separate callbacks.
 */
@Composable
internal fun ProjectCard(
    project: LuaProject,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onChangeIcon: () -> Unit
) {
    // Keyed by project.id, so the flag starts closed again if this card is reused for a different
    // project.
    var showMenu by remember(project.id) { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = StudioBackground,
        contentColor = StudioText,
        border = BorderStroke(1.dp, StudioBorder),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This inner Surface handles its own clicks, so a tap on the icon tile calls
            // onChangeIcon instead of the card's onClick.
            Surface(
                modifier = Modifier.size(46.dp),
                shape = RoundedCornerShape(13.dp),
                color = StudioDialogSurface,
                contentColor = StudioAccent,
                onClick = onChangeIcon
            ) {
                val iconFile = project.iconFile
                // The modification time is part of the key so a replaced icon file is decoded again.
                val customIcon = remember(iconFile.absolutePath, iconFile.lastModified()) {
                    // Decoding is tried only when the path is a regular file. A missing file, or
                    // one BitmapFactory cannot decode, gives null, which leads to the text badge
                    // below.
                    iconFile.takeIf { it.isFile }?.let { file ->
                        BitmapFactory.decodeFile(file.absolutePath)
                    }
                }
                // Without a decoded bitmap the tile shows the language badge, drawn in
                // StudioAccent as the tile's content color.
                if (customIcon != null) {
                    // Crop fills the 46dp square, and the 13dp clip matches the tile's rounded
                    // shape so the image corners follow it.
                    Image(
                        bitmap = customIcon.asImageBitmap(),
                        contentDescription = "${project.name} 项目图标，点击更换",
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(13.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = project.language.badge,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
            // weight(1f) gives the text column all space the icon and menu button leave, so long
            // names end in an ellipsis instead of pushing the menu off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = project.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = project.packageName,
                    color = StudioMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(3.dp))
                // The third line joins the language's display name and description, kept to one
                // line like the two above.
                Text(
                    text = "${project.language.displayName} · ${project.language.description}",
                    color = StudioMuted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The Box anchors the card's dropdown to its own more button.
            Box {
                IconButton(onClick = { showMenu = true }) {
                    CardMoreIcon()
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    containerColor = StudioDialogSurface
                ) {
                    // The menu closes before onDelete runs; in ProjectScreen, onDelete only
                    // selects the project for the confirmation dialog, so nothing is deleted here.
                    DropdownMenuItem(
                        leadingIcon = { DeleteIcon() },
                        text = { DeleteText() },
                        onClick = {
                            showMenu = false
                            onDelete()
                        }
                    )
                }
            }
        }
    }
}
