/*
 * Compose dialogs for the workbench screen: project properties, a project log viewer, jump to
 * line, in-file search and replace, project-wide search, and new-file creation. Each dialog keeps
 * only its own input text and flags in remembered state. Searching, jumping, replacing, copying,
 * clearing and creating all go back to the caller through callbacks. Result lists, match counts,
 * the log text and the busy flag come in as parameters, and the caller also decides when a dialog
 * closes. Every dialog uses studioDialogSurface as its container colour.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.ProjectSearchMatch
import com.pelvavo.mobile.ui.theme.studioDialogSurface
import com.pelvavo.mobile.ui.theme.studioMuted
import java.io.File
import kotlin.io.invariantSeparatorsPath
import kotlin.io.relativeTo
import kotlinx.coroutines.launch

/**
 * Shows six fixed rows first, then the language-specific rows, in a column that scrolls once its
 * content passes 560dp.
 */
@Composable
fun ProjectPropertiesDialog(project: LuaProject, fileCount: Int, gitRoot: File?, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }, title = { Text("${project.language.displayName} 属性") }, text = { Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The entry file is shown relative to the project root with '/' separators, so root /p and
        // main file /p/src/main.lua give "src/main.lua". relativeTo throws
        // IllegalArgumentException if no relative path can be built. A null gitRoot is shown as
        // the "not initialised" text.
        PropertyLine("项目名称", project.name); PropertyLine("语言", project.language.displayName); PropertyLine("入口文件", project.mainFile.relativeTo(project.root).invariantSeparatorsPath); PropertyLine("项目文件", "$fileCount 个可编辑文件"); PropertyLine("项目目录", project.root.absolutePath); PropertyLine("Git 路径", gitRoot?.absolutePath ?: "未初始化")
        // The language-specific pairs are appended in list order below the fixed rows.
        projectPropertyDetails(project).forEach { (label, value) -> PropertyLine(label, value) }
    } }, containerColor = studioDialogSurface)
}
/**
 * One property row: a muted label above a monospace value, with 2dp between them.
 */
@Composable
private fun PropertyLine(label: String, value: String) { Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(label, color = studioMuted, style = MaterialTheme.typography.labelMedium); Text(value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium) } }
/**
 * The when is used as an expression and has no else branch, so it must cover every ProjectLanguage
 * constant. Adding a new constant will not compile until a branch is added here. Only the PHP
 * branch computes a value at call time: the preview port, turned into text with toString.
 */
private fun projectPropertyDetails(project: LuaProject): List<Pair<String, String>> = when (project.language) { ProjectLanguage.LUA_ANDROID -> listOf("构建方式" to "Lua Android APK", "预览方式" to "应用内 Android 预览"); ProjectLanguage.JAVA_ANDROID -> listOf("构建方式" to "Gradle / 应用构建设置中心的 R8 模式", "模块" to "app", "产物" to "APK"); ProjectLanguage.PHP_WEB -> listOf("运行方式" to "PHP 本地开发服务器", "文档根目录" to "public", "预览端口" to webPreviewPort(project).toString()); ProjectLanguage.FLUTTER_APP -> listOf("构建方式" to "Flutter Release APK", "运行环境" to "应用内 Flutter、JDK 与 Android SDK 工具链"); ProjectLanguage.C_CONSOLE -> listOf("工具链" to "Clang C", "运行方式" to "终端编译并运行", "诊断" to "实时语法检查"); ProjectLanguage.CPP_CONSOLE -> listOf("工具链" to "Clang C++", "运行方式" to "终端编译并运行", "链接" to "静态 libc++ 优先"); ProjectLanguage.RUST_CONSOLE -> listOf("工具链" to "rustc / Cargo 运行时", "运行方式" to "终端编译并运行"); ProjectLanguage.GO_CONSOLE -> listOf("工具链" to "Go", "运行方式" to "go run ."); ProjectLanguage.PYTHON_SCRIPT -> listOf("工具链" to "Python 3", "运行方式" to "python 入口文件"); ProjectLanguage.JAVASCRIPT_SCRIPT -> listOf("工具链" to "Node.js", "运行方式" to "node 入口文件") }
@Composable
fun ProjectLogDialog(log: String, onCopy: () -> Unit, onClear: () -> Unit, onDismiss: () -> Unit) {
    // The effect restarts each time the log length changes and scrolls to the current maximum, so
    // appended output stays in view. A new log of exactly the same length does not trigger the
    // scroll. scrollBy is a suspend call, so the up and down buttons launch it in the
    // composition's coroutine scope.
    val logScroll = rememberScrollState(); val scope = rememberCoroutineScope(); LaunchedEffect(log.length) { logScroll.scrollTo(logScroll.maxValue) }
    // The up and down buttons move the log by 360 pixels, not dp. Clearing the log through onClear
    // changes its length, which runs the bottom-scroll effect again. SelectionContainer lets the
    // user select the monospace log text, which is capped at 480dp tall.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        dismissButton = { Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { TextButton(onClick = onCopy) { Text("复制日志") }; TextButton(onClick = onClear) { Text("清空") } } },
        title = { Text("项目日志") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { TextButton(onClick = { scope.launch { logScroll.scrollBy(-360f) } }) { Text("向上") }; Text("上下滑动查看完整日志", color = studioMuted, style = MaterialTheme.typography.labelSmall); TextButton(onClick = { scope.launch { logScroll.scrollBy(360f) } }) { Text("向下") } }; SelectionContainer { Text(log, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(logScroll)) } } },
        containerColor = studioDialogSurface
    )
}
@Composable
fun JumpToLineDialog(initialLine: Int, onJump: (Int) -> Unit, onDismiss: () -> Unit) {
    // The field's text is seeded again only when initialLine changes. The error message survives
    // such a reseed and is cleared only by editing.
    var value by remember(initialLine) { mutableStateOf(initialLine.toString()) }; var error by remember { mutableStateOf<String?>(null) }
    // Input is reduced to digits, so no sign can be typed. toIntOrNull returns null for an empty
    // field or for a value beyond Int range such as "99999999999". That case and "0" both show the
    // error. No upper bound is checked here; a valid number goes to onJump as is, and the dialog
    // does not close itself.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(onClick = { val line = value.toIntOrNull(); if (line == null || line < 1) error = "请输入大于 0 的行号" else onJump(line) }) { Text("跳转") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }, title = { Text("跳转到行") }, text = { OutlinedTextField(value, { value = it.filter(Char::isDigit); error = null }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("行号") }, supportingText = { if (error != null) Text(error!!) }) }, containerColor = studioDialogSurface)
}
/**
 * The dialog never searches on its own. It hands the query and the case flag to onSearch and shows
 * the caller's matchedCount.
 */
@Composable
fun EditorSearchDialog(replaceMode: Boolean, matchedCount: Int, onSearch: (String, Boolean) -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onReplaceAll: (String) -> Unit, onDismiss: () -> Unit) {
    // Query, replacement and the case flag are not keyed. They last only while the dialog stays in
    // composition, and case-insensitive matching is on by default.
    var query by remember { mutableStateOf("") }; var replacement by remember { mutableStateOf("") }; var ignoreCase by remember { mutableStateOf(true) }
    // Replace-all first searches the query field as it now stands, then replaces. Previous/next are
    // gated on the caller's matchedCount, not on the current query. Blank or whitespace-only queries disable both search and replace.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { TextButton(onClick = { onSearch(query, ignoreCase) }, enabled = query.isNotBlank()) { Text("搜索") }; if (replaceMode) Button(onClick = { onSearch(query, ignoreCase); onReplaceAll(replacement) }, enabled = query.isNotBlank()) { Text("全部替换") } } }, dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }, title = { Text(if (replaceMode) "搜索并替换" else "搜索当前文件") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("查找内容") }); if (replaceMode) OutlinedTextField(replacement, { replacement = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("替换为") }); TextButton(onClick = { ignoreCase = !ignoreCase }) { Text(if (ignoreCase) "忽略大小写：开" else "忽略大小写：关") }; Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { TextButton(onClick = { onPrevious() }, enabled = matchedCount > 0) { Text("上一个") }; TextButton(onClick = { onNext() }, enabled = matchedCount > 0) { Text("下一个") }; Text("匹配 $matchedCount 项", color = studioMuted, modifier = Modifier.padding(top = 8.dp)) } } }, containerColor = studioDialogSurface)
}
/**
 * The caller owns the results and the isSearching flag. The dialog sends only the query text to
 * onSearch.
 */
@Composable
fun GlobalSearchDialog(results: List<ProjectSearchMatch>, isSearching: Boolean, onSearch: (String) -> Unit, onResultClick: (ProjectSearchMatch) -> Unit, onDismiss: () -> Unit) {
    // The query is not keyed, so it resets only when the dialog leaves composition.
    var query by remember { mutableStateOf("") }
    // The search button is disabled while a search runs and shows a spinner in place of its label.
    // Each row shows path:line, two spaces, then the preview, for example "src/a.lua:12  foo()",
    // cut to two lines. The list is lazy and capped at 420dp.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }, title = { Text("搜索项目") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.weight(1f), label = { Text("搜索内容") }); Button(onClick = { onSearch(query) }, enabled = query.isNotBlank() && !isSearching) { if (isSearching) CircularProgressIndicator(Modifier.padding(4.dp), strokeWidth = 2.dp) else Text("搜索") } }; Text("结果 ${results.size} 项", color = studioMuted, style = MaterialTheme.typography.labelMedium); LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) { items(results) { item -> TextButton(onClick = { onResultClick(item) }, modifier = Modifier.fillMaxWidth()) { Text("${item.relativePath.invariantSeparatorsPath}:${item.line}  ${item.preview}", maxLines = 2, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) } } } } }, containerColor = studioDialogSurface)
}
/**
 * The path is seeded again only when defaultPath changes.
 */
@Composable fun NewProjectFileDialog(defaultPath: String, onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    var path by remember(defaultPath) { mutableStateOf(defaultPath) }
    // onCreate receives the trimmed path, so " src/b.lua " becomes "src/b.lua". Apart from the
    // blank check, no path is checked here, and the dialog does not close itself.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(onClick = { if (path.isNotBlank()) onCreate(path.trim()) }, enabled = path.isNotBlank()) { Text("创建") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }, title = { Text("新建文件") }, text = { OutlinedTextField(path, { path = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("文件路径") }, supportingText = { Text("相对于项目根目录") }) }, containerColor = studioDialogSurface)
}
