/*
 * Shows a modal form for editing a project's build settings and reports the edited copy back
 * through a save callback. Each field lives in local Compose state seeded from the initial
 * settings. A save click validates the text fields, then calls onSave with a copy of the initial
 * settings that carries the edits. While isSaving is true, the buttons are disabled and outside
 * dismissal is ignored. Errors come from two places: a local validation message, or the
 * externalError the caller passes in.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.model.AndroidPermissionCatalog
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.ui.theme.studioDialogSurface
import com.pelvavo.mobile.ui.theme.studioMuted
import kotlin.text.removePrefix
import kotlin.text.toIntOrNull

/**
 * These are the API levels offered as chips by both SDK selectors, in ascending order; the target
 * list is filtered from this list.
 */
private val SDK_VALUES = listOf(26, 28, 30, 31, 33, 34, 35, 36)

/**
 * The caller owns persistence: it receives the new settings through onSave and reports progress
 * and failure back through isSaving and externalError.
 */
@Composable
fun ProjectSettingsDialog(
    initial: LuaProjectSettings,
    isSaving: Boolean,
    externalError: String?,
    onDismiss: () -> Unit,
    onSave: (LuaProjectSettings) -> Unit
) {
    // Every piece of state is keyed on initial, so passing a different initial value throws away
    // unsaved edits and reseeds all fields.
    var appName by remember(initial) { mutableStateOf(initial.appName) }
    var packageName by remember(initial) { mutableStateOf(initial.packageName) }
    var versionName by remember(initial) { mutableStateOf(initial.versionName) }
    // The version code is edited as text so that a cleared field is possible; it is parsed back to
    // an Int only when saving.
    var versionCodeText by remember(initial) { mutableStateOf(initial.versionCode.toString()) }
    var minSdk by remember(initial) { mutableStateOf(initial.minSdk) }
    var targetSdk by remember(initial) { mutableStateOf(initial.targetSdk) }
    var debugMode by remember(initial) { mutableStateOf(initial.debugMode) }
    var permissions by remember(initial) { mutableStateOf(initial.permissions) }
    // This holds the local validation message. It starts out null and is cleared by any text edit.
    var error by remember(initial) { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !isSaving,
                onClick = {
                    val versionCode = versionCodeText.toIntOrNull()
                    if (appName.isBlank() || packageName.isBlank() || versionName.isBlank() || versionCode == null || versionCode <= 0) {
                        // Validation rejects a blank name, package or version name. It also
                        // rejects a version code that is empty, zero, or too large for an Int: "0"
                        // gives 0, which fails the check, and "99999999999" gives null.
                        error = "请完整填写应用名称、包名和有效版本信息"
                    } else {
                        // Using copy keeps every field of initial that this form does not edit.
                        onSave(
                            initial.copy(
                                appName = appName,
                                packageName = packageName,
                                versionName = versionName,
                                versionCode = versionCode,
                                minSdk = minSdk,
                                targetSdk = targetSdk,
                                debugMode = debugMode,
                                permissions = permissions
                            )
                        )
                    }
                }
            ) { Text(if (isSaving) "保存中" else "保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text("取消") }
        },
        title = { Text("项目设置") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each text field's change handler also clears the local error, so a stale
                // validation message disappears as soon as the user types.
                OutlinedTextField(
                    value = appName,
                    onValueChange = { appName = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("应用名称") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = packageName,
                    onValueChange = { packageName = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("包名") },
                    supportingText = { Text("例如 com.example.app") },
                    singleLine = true
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = versionName,
                        onValueChange = { versionName = it; error = null },
                        modifier = Modifier.weight(1f),
                        label = { Text("版本名称") },
                        singleLine = true
                    )
                    // Non-digits are stripped as the user types, so parsing can only fail on an
                    // empty or overflowing value, never on a sign or letter.
                    OutlinedTextField(
                        value = versionCodeText,
                        onValueChange = { versionCodeText = it.filter(Char::isDigit); error = null },
                        modifier = Modifier.weight(1f),
                        label = { Text("版本号") },
                        singleLine = true
                    )
                }
                // Raising the minimum also raises the target when needed. With a target of 30,
                // choosing a minimum of 33 moves the target to 33, so the target is never below
                // the minimum.
                SdkSelector(
                    title = "最低 SDK",
                    selected = minSdk,
                    values = SDK_VALUES,
                    onSelect = { value ->
                        minSdk = value
                        if (targetSdk < value) targetSdk = value
                    }
                )
                // The target chips only offer values at or above the current minimum. With a
                // minimum of 31, the choices are 31, 33, 34, 35 and 36.
                SdkSelector(
                    title = "目标 SDK",
                    selected = targetSdk,
                    values = SDK_VALUES.filter { it >= minSdk },
                    onSelect = { targetSdk = it }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("调试模式", style = MaterialTheme.typography.titleSmall)
                        Text("保留 init.lua 的 debugmode 配置", color = studioMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    // The debug flag is stored as-is and copied into the saved settings.
                    Switch(checked = debugMode, onCheckedChange = { debugMode = it })
                }
                Text("应用权限", style = MaterialTheme.typography.titleSmall)
                // The catalog is split into groups, with each group's heading shown once. groupBy
                // keeps groups in the order they first appear and keeps items in catalog order
                // within each group.
                AndroidPermissionCatalog.all.groupBy { permission -> permission.group }.forEach { (group, items) ->
                    Text(group, color = studioMuted, style = MaterialTheme.typography.labelMedium)
                    items.forEach { permission ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The box is checked when the permission's manifest name is in the
                            // current selection. Toggling it builds a new value with that name
                            // added or removed rather than changing it in place.
                            Checkbox(
                                checked = permission.manifestName in permissions,
                                onCheckedChange = { checked ->
                                    permissions = if (checked) {
                                        permissions + permission.manifestName
                                    } else {
                                        permissions - permission.manifestName
                                    }
                                }
                            )
                            Column(modifier = Modifier.weight(1f).padding(vertical = 3.dp)) {
                                Text(permission.label, style = MaterialTheme.typography.bodyMedium)
                                // Only the short form of the manifest name is shown; names without
                                // the standard "android.permission." prefix are shown whole.
                                Text(
                                    permission.manifestName.removePrefix("android.permission."),
                                    color = studioMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                }
                // The local validation message takes priority over the caller's externalError, and
                // the caller's error shows only when there is no local one.
                val visibleError = error ?: externalError
                if (visibleError != null) {
                    Text(visibleError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        containerColor = studioDialogSurface
    )
}

/**
 * Renders one labelled row of chips for picking an API level. The chip whose value equals selected
 * is highlighted; if selected is not in values, no chip is highlighted, though the label still
 * shows it.
 */
@Composable
private fun SdkSelector(
    title: String,
    selected: Int,
    values: List<Int>,
    onSelect: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // The heading repeats the current value so that it stays visible even when the selected
        // chip has scrolled out of view.
        Text("$title · API $selected", style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Clicking a chip only reports its value; the caller decides what state to change,
            // such as also adjusting the target when the minimum changes.
            values.forEach { value ->
                FilterChip(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    label = { Text(value.toString()) }
                )
            }
        }
    }
}
