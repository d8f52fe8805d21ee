/*
 * Builds the studio's workspace locations under external storage and prepares them. Every path is
 * recomputed from Environment.getExternalStorageDirectory on each call. ensureDirectories creates
 * the folders, makes sure the shared log file exists, merges older per-folder log files into it
 * through StudioLog.append, and writes a .nomedia file. StudioLog writes to logFile(), so the
 * migration appends into the file that this object defines.
 */
package com.pelvavo.mobile.data

import android.os.Environment
import java.io.File
import java.io.IOException
import java.util.Locale

/** CalneVia Studio 公共工作区的路径。 */
object WorkspacePaths {
    const val APP_FOLDER_NAME = "CalneVia Studio"
    const val PROJECTS_FOLDER_NAME = "Projects"
    const val BUILDS_FOLDER_NAME = "Builds"
    const val EXPORTS_FOLDER_NAME = "Exports"
    const val EXTENSIONS_FOLDER_NAME = "Extensions"
    const val LOGS_FOLDER_NAME = "Logs"
    const val LOG_FILE_NAME = "calnevia.log"

    /** 项目内部元数据目录名。 */
    const val METADATA_FOLDER_NAME = ".calnevia"

    fun appRoot(): File = File(Environment.getExternalStorageDirectory(), APP_FOLDER_NAME)

    fun projectsRoot(): File = File(appRoot(), PROJECTS_FOLDER_NAME)

    /** 旧版 AndLua 项目目录。 */
    fun legacyAndLuaProjectsRoot(): File =
        File(Environment.getExternalStorageDirectory(), "AndLua/project")

    fun buildsRoot(): File = File(appRoot(), BUILDS_FOLDER_NAME)

    fun exportsRoot(): File = File(appRoot(), EXPORTS_FOLDER_NAME)

    fun extensionsRoot(): File = File(appRoot(), EXTENSIONS_FOLDER_NAME)

    fun logsRoot(): File = File(appRoot(), LOGS_FOLDER_NAME)

    fun logFile(): File = File(logsRoot(), LOG_FILE_NAME)

    /** 保留旧名称；所有日志都位于公共日志文件中。 */
    @Deprecated("All logs are stored in logFile()")
    fun extensionLogsRoot(): File = logsRoot()

    /** 创建公共工作区目录结构，并迁移旧版日志。 */
    @Throws(IOException::class)
    fun ensureDirectories() {
        // A folder that is missing and cannot be created raises IllegalStateException, which stops
        // the setup before the migration runs.
        listOf(appRoot(), projectsRoot(), buildsRoot(), exportsRoot(), extensionsRoot(), logsRoot())
            .forEach { directory ->
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw IllegalStateException(
                        "无法创建目录：${directory.absolutePath}",
                    )
                }
            }
        // The empty log file is created only when it is absent, so existing log content is never
        // overwritten.
        logFile().takeIf { !it.exists() }?.writeText("", Charsets.UTF_8)
        migrateLegacyLogs()
        // On Android, a .nomedia file keeps media scanners from indexing the workspace.
        val noMedia = File(appRoot(), ".nomedia")
        if (!noMedia.exists()) noMedia.writeText("", Charsets.UTF_8)
    }

    /** 将旧版日志文件合并到公共日志文件，完成后写入标记文件。 */
    @Throws(IOException::class)
    private fun migrateLegacyLogs() {
        // The marker is written only at the end, so an exception earlier in the migration means it
        // runs again on the next call.
        val marker = File(appRoot(), ".unified-log-v1")
        if (marker.isFile) return
        // Collects every .log file under Logs except the shared file, plus run.log and editor.log
        // from each project's metadata folder, and removes duplicates by canonical path.
        val legacyFiles = buildList {
            logsRoot().walkTopDown()
                .filter { it.isFile && it.extension.equals("log", ignoreCase = true) && it != logFile() }
                .forEach(::add)
            projectsRoot().listFiles()
                ?.filter { it.isDirectory }
                ?.forEach { project ->
                    val metadata = File(project, METADATA_FOLDER_NAME)
                    listOf(File(metadata, "run.log"), File(metadata, "editor.log"))
                        .filter { it.isFile }
                        .forEach(::add)
                }
        }.distinctBy { it.canonicalPath }
        legacyFiles.forEach { legacy ->
            runCatching {
                // A project path is set only when the file sits directly in a project's .calnevia
                // folder.
                val projectPath = legacy.parentFile
                    ?.takeIf { it.name == METADATA_FOLDER_NAME }
                    ?.parentFile
                    ?.canonicalPath
                // run.log maps to TERMINAL, not RUN; unknown names fall back to SYSTEM.
                val source = when (legacy.name.lowercase(Locale.ROOT)) {
                    "run.log" -> StudioLog.SOURCE_TERMINAL
                    "editor.log" -> StudioLog.SOURCE_EDITOR
                    "java-gradle-build.log" -> StudioLog.SOURCE_JAVA_GRADLE
                    "terminal.log" -> StudioLog.SOURCE_TERMINAL
                    else -> StudioLog.SOURCE_SYSTEM
                }
                // append reports no failure, so growth of the shared file is the only sign that
                // the content was written. Without growth, the legacy file is kept.
                val lengthBefore = logFile().length()
                // Only the last 131,072 chars are copied, after a first line that names the legacy
                // path.
                StudioLog.append(
                    source = source,
                    message = "[legacy=${legacy.absolutePath}]\n" +
                        legacy.readText(Charsets.UTF_8).takeLast(128 * 1024),
                    projectPath = projectPath,
                )
                if (logFile().length() > lengthBefore) legacy.delete()
            }
        }
        // A bottom-up walk deletes child folders first, so a parent emptied by those deletions is
        // removed in the same pass.
        logsRoot().walkBottomUp()
            .filter { it.isDirectory && it != logsRoot() && it.listFiles().isNullOrEmpty() }
            .forEach(File::delete)
        marker.writeText("${System.currentTimeMillis()}\n", Charsets.UTF_8)
    }
}
