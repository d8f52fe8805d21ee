/*
 * Holds the workbench screen's fixed labels and icons as top-level composable lambdas, so each
 * call site passes one shared instance into a slot instead of building a new lambda. Values typed
 * RowScope.() -> Unit match button-style content slots such as Material3 Button, while plain () ->
 * Unit values suit slots like icon buttons, menu items and dialog titles or text. None take
 * parameters; icons given no tint take their color from the surrounding content color.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.StudioAccent
import com.pelvavo.mobile.ui.theme.StudioError
import com.pelvavo.mobile.ui.theme.StudioMuted
import com.pelvavo.mobile.ui.theme.StudioWhite

/**
 * The RowScope receiver lets this be passed straight as a Button content slot, as with the other
 * RowScope-typed labels in this file.
 */
internal val retryLabel: @Composable RowScope.() -> Unit = { Text("\u91CD\u8BD5\u52A0\u8F7D") }

internal val switchOnlineBuildLabel: @Composable RowScope.() -> Unit = { Text("\u5207\u6362\u5728\u7EBF\u6784\u5EFA") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("\u53D6\u6D88") }

internal val needOnlineDepsText: @Composable () -> Unit = { Text("\u9700\u8981\u5728\u7EBF\u8865\u9F50\u6784\u5EFA\u4F9D\u8D56") }

/**
 * No-op slot for callers that must supply content but want nothing drawn.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * The explicit color overrides the content color that the enclosing button would otherwise
 * provide.
 */
internal val clearLabel: @Composable RowScope.() -> Unit = { Text("\u6E05\u7A7A", color = WorkbenchTerminalMuted) }

internal val stopProcessIcon: @Composable () -> Unit = { Icon(Icons.Outlined.StopCircle, "\u505C\u6B62\u8FDB\u7A0B", tint = StudioError) }

internal val rerunIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "\u91CD\u65B0\u8FD0\u884C", tint = WorkbenchTerminalBlue) }

internal val closeTerminalIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "\u5173\u95ED\u7EC8\u7AEF", tint = WorkbenchTerminalMuted) }

internal val refreshPreviewIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "\u5237\u65B0\u9884\u89C8", tint = StudioAccent) }

/**
 * Shares the Close glyph with closePreviewIcon, so only the error tint and the content description
 * tell users and screen readers which action this is.
 */
internal val stopServerIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "\u505C\u6B62\u670D\u52A1\u5668", tint = StudioError) }

internal val closePreviewIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "\u5173\u95ED\u9884\u89C8", tint = StudioMuted) }

/**
 * No tint is passed here or in the next three icons, so Icon falls back to LocalContentColor and
 * picks up whatever color the enclosing button supplies.
 */
internal val projectFilesIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Menu,
        contentDescription = "\u9879\u76EE\u6587\u4EF6",
    )
}

internal val undoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Undo,
        contentDescription = "\u64A4\u9500",
    )
}

internal val redoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Redo,
        contentDescription = "\u91CD\u505A",
    )
}

internal val projectAiIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.AutoAwesome,
        contentDescription = "\u9879\u76EE AI",
    )
}

/**
 * Positional arguments map to imageVector, contentDescription, modifier and tint; 18.dp makes it
 * smaller than Icon's 24.dp default.
 */
internal val closeErrorIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "\u5173\u95ED\u9519\u8BEF\u63D0\u793A", Modifier.size(18.dp), StudioWhite) }

internal val cancelBuildLabel: @Composable RowScope.() -> Unit = { Text("\u53D6\u6D88\u6784\u5EFA", color = StudioError) }

/**
 * Uses the AutoMirrored variant, so the glyph flips in right-to-left layouts.
 */
internal val runLogIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ReceiptLong,
        contentDescription = "运行日志",
    )
}

internal val refreshFilesIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = "刷新项目文件",
    )
}

internal val projectPropertiesIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Settings, "项目属性") }

internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "关闭",
    )
}

internal val fileActionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.MoreVert,
        contentDescription = "文件操作",
        tint = StudioMuted,
    )
}

internal val renameText: @Composable () -> Unit = { Text("\u91CD\u547D\u540D") }

internal val deleteText: @Composable () -> Unit = { Text("\u5220\u9664") }

internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("\u786E\u5B9A") }

/**
 * Same text as cancelLabel and cancelSecondLabel, but each is its own instance, so editing one
 * leaves the others unchanged.
 */
internal val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("\u53D6\u6D88") }

internal val relativePathText: @Composable () -> Unit = { Text("\u76F8\u5BF9\u8DEF\u5F84") }

/**
 * Same text as deleteText, but with a RowScope receiver so it fits a button slot rather than a
 * plain text slot.
 */
internal val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("\u5220\u9664") }

/**
 * Same text as renameText, typed without a receiver so it fits slots such as a dialog title.
 */
internal val renameDialogLabel: @Composable () -> Unit = { Text("\u91CD\u547D\u540D") }

internal val cancelSecondLabel: @Composable RowScope.() -> Unit = { Text("\u53D6\u6D88") }
