/*
 * Defines the four root tabs in declaration order, each pairing a Chinese label with an outlined
 * Material icon.
 */
package com.pelvavo.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class RootTab(
    val label: String,
    val icon: ImageVector,
) {
    Projects("项目", Icons.Outlined.FolderOpen),
    /**
     * The Codex entry is labelled AI rather than with its own name.
     */
    Codex("AI", Icons.Outlined.AutoAwesome),
    Extensions("扩展", Icons.Outlined.Extension),
    Profile("我的", Icons.Outlined.AccountCircle)
}
