/*
 * Renders the extension store as one scrolling list: a header with refresh, a search box,
 * installed and category filters, then one card per matching extension, plus a confirmation dialog
 * for uninstalling. ExtensionStoreScreen reads a single UI state from AppViewModel, filters it
 * locally, and works out each card's download flags from the per-extension install record.
 * ExtensionCard turns those flags into progress, errors and buttons, and every button calls back
 * into the view model. Filter choices and the pending uninstall id are held in saveable screen
 * state, and the dialog opens only while that id matches a loaded extension.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.ExtensionArtifactType
import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.StudioExtension
import com.pelvavo.mobile.runtime.ExtensionInstallStatus
import com.pelvavo.mobile.ui.components.SectionHeader
import com.pelvavo.mobile.ui.components.SoftIconButton
import com.pelvavo.mobile.ui.components.SoftPanel
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioAccentSoft
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSuccess
import com.pelvavo.mobile.ui.theme.studioWarning
import java.util.Locale

/**
 * Top-level store screen; the back button is drawn only when onBack is supplied, so the same
 * screen can be embedded without navigation.
 */
@Composable
fun ExtensionStoreScreen(
    viewModel: AppViewModel,
    onBack: (() -> Unit)? = null,
) {
    // Lifecycle-aware collection, so the catalog and install progress stop updating the UI while
    // the screen is not at least started.
    val state by viewModel.extensionUiState.collectAsStateWithLifecycle()
    // The four filter and dialog values use rememberSaveable, so they survive configuration
    // changes and process recreation as long as their types can be saved.
    var query by rememberSaveable { mutableStateOf("") }
    var installedOnly by rememberSaveable { mutableStateOf(false) }
    var categoryName by rememberSaveable { mutableStateOf<ExtensionCategory?>(null) }
    var pendingUninstallId by rememberSaveable { mutableStateOf<String?>(null) }
    // Category chips are built from the loaded extensions in first-seen order with duplicates
    // removed, so a category with no extensions never gets a chip.
    val categories = state.extensions.map { it.category }.distinct()
    // All three conditions must hold. A blank query matches everything; otherwise the trimmed
    // query is matched case-insensitively against name, publisher or description, e.g. " py "
    // matches a name "Python".
    val filtered = state.extensions.filter { extension ->
        (!installedOnly || extension.installed) &&
            (categoryName == null || extension.category == categoryName) &&
            (query.isBlank() || listOf(extension.name, extension.publisher, extension.description).any {
                it.contains(query.trim(), ignoreCase = true)
            })
    }
    // The full loading placeholder appears only on first load, before the catalog is loaded and
    // while it is still empty; later refreshes keep the current list and show only the progress
    // bar.
    val showCatalogLoading = !state.catalogLoaded && state.extensions.isEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    SoftIconButton(Icons.AutoMirrored.Outlined.ArrowBack, "返回设置中心", onBack)
                    Spacer(Modifier.size(8.dp))
                }
                SectionHeader("扩展中心", "按需下载和管理开发环境") {
                    SoftIconButton(Icons.Outlined.Refresh, "刷新扩展目录", { viewModel.refreshExtensionCatalog() })
                }
            }
        }
        // Shows the bar during the first load and also during any refresh the view model reports.
        if (showCatalogLoading || state.isCatalogLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        item {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                placeholder = { Text("搜索扩展名称") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips are mutually exclusive views of one boolean: All selects
                // everything, Installed keeps only installed extensions.
                FilterChip(!installedOnly, { installedOnly = false }, { Text("全部") })
                FilterChip(installedOnly, { installedOnly = true }, { Text("已安装") })
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selecting "全部分类" clears the category filter by setting it to null.
                item { FilterChip(categoryName == null, { categoryName = null }, { Text("全部分类") }) }
                // The chip key is the category's name, so names must be unique among the listed
                // categories.
                items(categories, key = { it.name }) { category ->
                    FilterChip(categoryName == category, { categoryName = category }, { Text(category.displayName) })
                }
            }
        }
        // Loading wins over empty, so a catalog that is not loaded yet never shows the "no
        // matches" message.
        if (showCatalogLoading) {
            item { ExtensionLoadingState() }
        } else if (filtered.isEmpty()) {
            item { ExtensionEmptyState("没有匹配的扩展", "可以清空搜索词，或切换到“全部”查看。") }
        } else {
            // Cards are keyed by extension id; LazyColumn requires keys to be unique, so duplicate
            // ids in the catalog would throw.
            items(filtered, key = { it.id }) { extension ->
                val status = state.installs[extension.id]
                // A card counts as busy when the id is still being prepared or its install record
                // is in any running or paused status. An id can be preparing while it has no
                // install record yet.
                val isActiveDownload =
                    extension.id in state.preparingExtensionIds ||
                        (status?.status in setOf(
                            ExtensionInstallStatus.WAITING,
                            ExtensionInstallStatus.DOWNLOADING,
                            ExtensionInstallStatus.VERIFYING,
                            ExtensionInstallStatus.INSTALLING,
                            ExtensionInstallStatus.PAUSED,
                        ))
                // Only FAILED sets this flag; other terminal statuses show neither progress nor an
                // error.
                val isFailedDownload = status?.status == ExtensionInstallStatus.FAILED
                ExtensionCard(
                    extension = extension,
                    onEnabledChange = { viewModel.toggleExtension(extension, it) },
                    onUninstall = { pendingUninstallId = extension.id },
                    onInstall = { viewModel.installCatalogExtension(extension) },
                    onPause = { viewModel.pauseExtensionInstall(extension) },
                    onCancel = { viewModel.cancelExtensionInstall(extension) },
                    onResume = { viewModel.resumeExtensionInstall(extension) },
                    onOpen = { viewModel.openCompanionExtension(extension) },
                    storeBusy = state.preparingExtensionIds.isNotEmpty(),
                    isActiveDownload = isActiveDownload,
                    isFailedDownload = isFailedDownload,
                    downloadedBytes = status?.downloadedBytes ?: 0L,
                    totalBytes = status?.totalBytes,
                    downloadStage = status?.stage,
                    installError = status?.error,
                    installStatus = status?.status,
                )
            }
        }
        // This placeholder is always appended after the list, whatever the filters.
        item { ExtensionEmptyState("更多扩展即将开放", "Tailwind CSS、Web 目标、TypeScript、C 和 C++ 会以可选扩展加入，不预装在基础安装包。") }
    }

    // The id is resolved against the current catalog on each recomposition; if the extension is
    // gone, the dialog is not shown.
    val extensionPendingUninstall = pendingUninstallId?.let { id ->
        state.extensions.find { it.id == id }
    }
    extensionPendingUninstall?.let { extension ->
        AlertDialog(
            onDismissRequest = { pendingUninstallId = null },
            title = { Text("确定卸载吗？") },
            text = { Text("确定卸载“${extension.name}”吗？扩展文件和本地配置将从设备移除。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.uninstallExtension(extension)
                        pendingUninstallId = null
                    },
                ) { Text("确定卸载") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUninstallId = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Draws one extension: header, description, download progress or failure, badges, a status line
 * with the main action, and extra rows for updates and APK artifacts. It holds no state; it reacts
 * only to its parameters.
 */
@Composable
private fun ExtensionCard(
    extension: StudioExtension,
    onEnabledChange: (Boolean) -> Unit,
    onUninstall: () -> Unit,
    onInstall: () -> Unit,
    onPause: () -> Unit,
    onCancel: () -> Unit,
    onResume: () -> Unit,
    onOpen: () -> Unit,
    storeBusy: Boolean,
    isActiveDownload: Boolean,
    isFailedDownload: Boolean,
    downloadedBytes: Long,
    totalBytes: Long?,
    downloadStage: String?,
    installError: String?,
    installStatus: com.pelvavo.mobile.runtime.ExtensionInstallStatus?,
) {
    // An extension can be installed when it ships an embedded asset, or when it has both a
    // download URL and an archive checksum; a URL without a checksum does not count.
    val canInstall = extension.embeddedAssetPath != null || (extension.downloadUrl != null && extension.archiveSha256 != null)
    val hasCompanion = extension.companionSetupActivity != null
    SoftPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.Top) {
                Surface(Modifier.size(50.dp), RoundedCornerShape(15.dp), studioAccentSoft, studioAccent, border = BorderStroke(1.dp, studioBorder)) {
                    Box(contentAlignment = Alignment.Center) { Icon(Icons.Outlined.Extension, null, Modifier.size(26.dp)) }
                }
                Column(Modifier.weight(1f)) {
                    Text(extension.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(2.dp))
                    Text("${extension.version} · ${extension.publisher}", color = studioMuted, style = MaterialTheme.typography.bodySmall)
                }
                // The enable switch appears only for installed, non-built-in extensions whose
                // artifact type is MCEXT.
                if (extension.installed && !extension.builtIn && extension.artifactType == ExtensionArtifactType.MCEXT) Switch(extension.enabled, onEnabledChange)
            }
            Text(extension.description, color = studioMuted, style = MaterialTheme.typography.bodyMedium)
            if (isActiveDownload) {
                val total = totalBytes
                // Uses a determinate bar only when the total is known and positive, e.g. 3 MB of
                // 12 MB gives 0.25; the fraction is clamped to 0..1. Otherwise the bar is
                // indeterminate.
                if (total != null && total > 0L) LinearProgressIndicator(progress = { (downloadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth()) else LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(downloadProgressText(downloadStage, downloadedBytes, totalBytes), color = studioAccent, style = MaterialTheme.typography.bodySmall)
            } else if (isFailedDownload) Text(installError?.let { "安装失败：$it" } ?: "安装失败，请稍后重试", color = studioWarning, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                AssistChip({}, label = { Text(extension.category.displayName) })
                if (extension.trustedPublisher) AssistChip({}, label = { Text("受信任") }, leadingIcon = { Icon(Icons.Outlined.VerifiedUser, null) })
                // Only the first language gets a badge; an empty language list adds no chip.
                extension.languages.firstOrNull()?.let { AssistChip({}, label = { Text(it.badge) }) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (extension.environmentReady) Icons.Outlined.CheckCircle else Icons.Outlined.Extension,
                    null,
                    Modifier.size(18.dp),
                    tint = if (extension.environmentReady) studioSuccess else if (!canInstall && !hasCompanion) studioWarning else studioAccent,
                )
                Spacer(Modifier.size(7.dp))
                // A statusNote from the catalog overrides the computed text; otherwise installed,
                // then installable with its size, then "coming soon".
                Text(
                    extension.statusNote
                        ?: if (extension.installed) "已安装，可以直接使用"
                        else if (canInstall) "${formatSize(extension.downloadSize)} · 下载后自动安装"
                        else "即将开放下载",
                    Modifier.weight(1f),
                    color = studioMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Order matters. Running and paused downloads come first, so they replace install
                // or uninstall buttons. Built-in extensions come next, so they never get an
                // uninstall button. An id that is preparing without a matching status falls
                // through to the later branches. An installed APK matches no branch; its buttons
                // come from the APK row below.
                when {
                    isActiveDownload && installStatus in setOf(
                        com.pelvavo.mobile.runtime.ExtensionInstallStatus.WAITING,
                        com.pelvavo.mobile.runtime.ExtensionInstallStatus.DOWNLOADING,
                        com.pelvavo.mobile.runtime.ExtensionInstallStatus.VERIFYING,
                        com.pelvavo.mobile.runtime.ExtensionInstallStatus.INSTALLING,
                    ) -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onPause) { Text("暂停") }
                        OutlinedButton(onCancel) { Text("取消") }
                    }
                    isActiveDownload && installStatus == com.pelvavo.mobile.runtime.ExtensionInstallStatus.PAUSED -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onResume) { Text("继续") }
                        OutlinedButton(onCancel) { Text("取消") }
                    }
                    // A built-in extension with a companion setup activity gets a manage or
                    // install button that opens it; one without a companion shows only a label.
                    extension.builtIn -> if (hasCompanion) {
                        Button(onOpen, enabled = !storeBusy) { Text(if (extension.environmentReady) "管理环境" else "安装环境") }
                    } else Text("已安装", color = studioAccent, style = MaterialTheme.typography.labelLarge)
                    extension.installed && extension.artifactType != ExtensionArtifactType.APK -> OutlinedButton(onUninstall) { Text("卸载") }
                    // After a failure the same install callback runs, relabelled as "download
                    // again".
                    !extension.installed -> Button(onInstall, enabled = canInstall && !storeBusy) { Text(if (isFailedDownload) "重新下载" else "下载安装") }
                }
            }
            // The update button for non-APK artifacts reuses the install callback and shows
            // "downloading" while a download is active.
            if (extension.installed && extension.updateAvailable && extension.artifactType != ExtensionArtifactType.APK) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Button(onInstall, enabled = canInstall && !storeBusy) { Text(if (isActiveDownload) "下载中" else "更新到新版本") }
                }
            }
            // An installed APK gets its own row with open, uninstall and a reinstall or update
            // button, all driven by the same callbacks as the other buttons.
            if (extension.installed && extension.artifactType == ExtensionArtifactType.APK) Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
            ) {
                OutlinedButton(onOpen) { Text("打开") }
                OutlinedButton(onUninstall) { Text("卸载") }
                Button(onInstall, enabled = canInstall && !storeBusy) {
                    Text(if (isActiveDownload) "下载中" else if (extension.updateAvailable) "更新" else "重装")
                }
            }
        }
    }
}

/**
 * Builds the progress caption. A known positive total gives a percentage clamped to 0..100, e.g.
 * 5,242,880 of 10,485,760 with no stage gives "正在下载 · 50% · 5.0 MB / 10.0 MB". A total of exactly
 * 10,000 drops the byte sizes: 2,500 of 10,000 gives "正在安装环境 · 25%". An unknown total shows the
 * stage, plus the downloaded size if it is above zero.
 */
private fun downloadProgressText(stage: String?, downloaded: Long, total: Long?): String {
    return if (total != null && total > 0L) {
        val percent = (downloaded * 100L / total).coerceIn(0L, 100L)
        if (total == 10_000L) "${stage ?: "正在安装环境"} · $percent%"
        else "${stage ?: "正在下载"} · $percent% · ${formatDownloadedSize(downloaded)} / ${formatDownloadedSize(total)}"
    } else {
        "${stage ?: "处理中"}${if (downloaded > 0L) " · ${formatDownloadedSize(downloaded)}" else ""}"
    }
}

/**
 * Binary megabytes with one decimal and a US locale, so the decimal separator is always a dot;
 * 1,572,864 bytes gives "1.5 MB".
 */
private fun formatDownloadedSize(bytes: Long): String =
    String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)

/**
 * A zero or negative size is shown as an on-demand label instead of a number; 15,728,640 bytes
 * gives "约 15.0 MB".
 */
private fun formatSize(bytes: Long): String = if (bytes <= 0L) "按需安装" else String.format(Locale.US, "约 %.1f MB", bytes / 1024.0 / 1024.0)

/**
 * Shown while the catalog loads for the first time: a refresh icon over the sync text.
 */
@Composable
private fun ExtensionLoadingState() {
    // Uses the same padding, spacing and centring as ExtensionEmptyState, so switching from
    // loading to empty keeps the layout in place.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Refresh, contentDescription = null, tint = studioAccent)
        Text(text = "正在同步扩展目录", color = studioMuted)
    }
}

/**
 * Centred title and subtitle with an extension icon, all in muted colour. It is used both for the
 * no-match message and for the closing placeholder item.
 */
@Composable
private fun ExtensionEmptyState(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Extension, contentDescription = null, tint = studioMuted)
        Text(text = title, color = studioMuted)
        Text(text = subtitle, color = studioMuted, style = MaterialTheme.typography.bodySmall)
    }
}
