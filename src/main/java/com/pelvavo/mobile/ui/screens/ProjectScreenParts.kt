/*
 * Small composables that each draw one icon or one text label for ProjectScreen, so that screen's
 * layout code refers to them by name. Icons that go with a label pass a content description for
 * screen readers, and purely decorative ones pass null.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.StudioMuted
import com.pelvavo.mobile.ui.theme.StudioText

// The icons and labels that ProjectScreen places.

@Composable
internal fun RefreshIcon() = Icon(Icons.Outlined.Refresh, contentDescription = "刷新项目", tint = StudioText)

@Composable
internal fun MoreIcon() = Icon(Icons.Outlined.MoreVert, contentDescription = "更多", tint = StudioText)

/**
 * A null contentDescription leaves this icon out of accessibility announcements.
 */
@Composable
internal fun ImportIcon() = Icon(Icons.Outlined.FileOpen, contentDescription = null)

@Composable
internal fun ImportText() = Text("导入项目")

/**
 * Shares its muted colour, full width and 24dp padding with NoProjectsHint, so both hints sit in
 * the same place in the list.
 */
@Composable
internal fun LoadingProjectsHint() =
    Text("正在加载项目…", color = StudioMuted, modifier = Modifier.fillMaxWidth().padding(24.dp))

@Composable
internal fun NoProjectsHint() =
    Text("还没有项目，点右下角新建一个", color = StudioMuted, modifier = Modifier.fillMaxWidth().padding(24.dp))

@Composable
internal fun AddProjectIcon() = Icon(Icons.Outlined.Add, contentDescription = "新建项目")

@Composable
internal fun DeleteDialogTitle() = Text("删除项目")

@Composable
internal fun DeleteConfirmText() = Text("删除")

@Composable
internal fun CancelText() = Text("取消")

/**
 * Uses the muted tint rather than StudioText, so the per-card menu reads quieter than the top
 * bar's MoreIcon.
 */
@Composable
internal fun CardMoreIcon() = Icon(Icons.Outlined.MoreVert, contentDescription = "项目操作", tint = StudioMuted)

/**
 * Decorative like ImportIcon: the text next to it carries the meaning.
 */
@Composable
internal fun DeleteIcon() = Icon(Icons.Outlined.DeleteOutline, contentDescription = null)

@Composable
internal fun DeleteText() = Text("删除")
