/*
 * Keeps a folder of on-device projects: it creates them from built-in templates, imports them from
 * zip archives, moves older folder layouts into place, and reads and writes files inside each
 * project. A directory counts as a project only when analyzeProjectRoot finds a language from its
 * files. readProject turns such a directory into a LuaProject and rewrites its identity metadata
 * through ProjectSettingsCodec when the stored values differ from what the files show. File
 * operations resolve paths against the project root and refuse anything outside it or inside the
 * metadata folders. Logs go through StudioLog, keyed by the project's canonical path, with older
 * per-project log files read as a fallback.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.ProjectNameValidator
import com.pelvavo.mobile.model.ProjectSearchMatch
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * The constructor takes three folders: the workspace root that holds every project, an optional
 * older workspace whose projects are moved in once, and a root that legacyAndLuaProjects scans for
 * projects to take over. The defaults come from WorkspacePaths and the app's files directory.
 */
class ProjectRepository(
    private val context: Context,
    private val workspaces: File = WorkspacePaths.projectsRoot(),
    private val legacyWorkspaces: File? = File(context.filesDir, "workspaces"),
    private val legacyAndLuaRoot: File = WorkspacePaths.legacyAndLuaProjectsRoot(),
) {
    /**
     * Runs once per instance, and its order matters. The shared directories are created only when
     * the default root is in use. The check throws with the root's path if the folder can neither
     * be found nor created. Migration runs last and can throw, which aborts construction.
     */
    init {
        if (workspaces == WorkspacePaths.projectsRoot()) WorkspacePaths.ensureDirectories()
        check(workspaces.isDirectory || workspaces.mkdirs()) { "${workspaces.absolutePath}" }
        migrateLegacyProjects()
    }

    /**
     * Creates one sample project, and only when the workspace holds no recognized project.
     * createProject's validation errors pass through to the caller.
     */
    fun ensureStarterProject() {
        workspaces.mkdirs()
        if (listProjects().isEmpty()) createProject(ProjectDraft("HelloCalneVia", "com.example.hellomobicode"))
    }

    /**
     * Each call rescans the disk and runs readProject on every recognized folder, so it can run
     * migrations and rewrite metadata as a side effect. Folders that are not recognized are
     * skipped, which also keeps detectLanguage in readProject from throwing. Results are sorted
     * newest first by updatedAt.
     */
    fun listProjects(): List<LuaProject> =
        workspaces.listFiles().orEmpty()
            .filter { it.isDirectory && isRecognizedProject(it) }
            .map(::readProject)
            .sortedByDescending { it.updatedAt }

    /**
     * Only lists candidates; nothing is copied until takeOverLegacyAndLuaProjects runs.
     */
    fun legacyAndLuaProjects(): List<LegacyAndLuaProjectCandidate> =
        LegacyAndLuaProjectScanner(legacyAndLuaRoot).scan()

    /**
     * Synchronized so that concurrent takeovers cannot both pick the same free directory name. The
     * result holds only the candidates that were imported; skipped and failed ones are logged and
     * left out.
     */
    @Synchronized
    fun takeOverLegacyAndLuaProjects(
        candidates: List<LegacyAndLuaProjectCandidate> = legacyAndLuaProjects(),
    ): List<LuaProject> {
        // Both sides are compared in canonical form, so symbolic links or relative paths to the
        // same folder compare equal.
        val legacyRoot = legacyAndLuaRoot.canonicalFile
        return candidates.mapNotNull { candidate ->
            val source = candidate.source.canonicalFile
            // A candidate is accepted only if its folder sits directly in the legacy root and
            // contains the required entry file checked here. Anything else is dropped without a
            // log line.
            if (
                source.parentFile?.canonicalFile != legacyRoot ||
                !File(source, "").isFile
            ) {
                return@mapNotNull null
            }
            // listProjects is rescanned for each candidate, so a project imported earlier in the
            // same call also counts as a duplicate. A duplicate needs the same package name and a
            // name equal when case is ignored.
            val duplicate = listProjects().any {
                it.packageName == candidate.packageName &&
                    it.name.equals(candidate.name, ignoreCase = true)
            }
            if (duplicate) {
                StudioLog.append(
                    "SYSTEM",
                    "legacy AndLua takeover skipped duplicate source=${source.absolutePath}",
                    source.absolutePath,
                    "legacy-takeover",
                )
                return@mapNotNull null
            }
            // The name is sanitized first; if that folder exists, a numeric suffix is added, as in
            // Demo, Demo_2, Demo_3.
            val target = uniqueProjectDirectory(sanitizeDirectoryName(candidate.name))
            try {
                // check turns a false return from the copy into an exception, so the catch below
                // removes the partial copy.
                check(source.copyRecursively(target)) { candidate.name }
                migrateProjectMetadata(target)
                // readProject throws if the copy is not recognized as a project, and that failure
                // also reaches the cleanup path.
                val imported = readProject(target)
                // The absolute path of the source is stored inside the new project's metadata
                // folder. The source folder itself is left in place.
                File(target, ".calnevia/legacy-andlua-source.txt")
                    .apply {
                        parentFile?.mkdirs()
                        writeText("${source.absolutePath}\n", Charsets.UTF_8)
                    }
                StudioLog.append(
                    "SYSTEM",
                    "legacy AndLua takeover completed source=${source.absolutePath} target=${target.absolutePath}",
                    target.canonicalPath,
                    "legacy-takeover",
                )
                imported
            } catch (error: Throwable) {
                target.deleteRecursively()
                StudioLog.append(
                    "SYSTEM",
                    "legacy AndLua takeover failed source=${source.absolutePath} error=${error.message}",
                    source.absolutePath,
                    "legacy-takeover",
                )
                null
            }
        }
    }

    /**
     * Blank or null input gives null. Otherwise the trimmed value must equal a project's id
     * exactly or its name with case ignored. When several match, the first in listProjects order
     * (newest first) wins.
     */
    fun findProject(identifier: String?): LuaProject? {
        val value = identifier?.trim().orEmpty()
        if (value.isBlank()) return null
        return listProjects().firstOrNull { it.id == value || it.name.equals(value, ignoreCase = true) }
    }

    /**
     * The canonical root must be a direct child of the workspace folder, so a LuaProject pointing
     * anywhere else is refused before anything is deleted. The method returns true or throws; it
     * never returns false.
     */
    fun deleteProject(project: LuaProject): Boolean {
        val root = project.root.canonicalFile
        require(root.parentFile?.canonicalFile == workspaces.canonicalFile) { "项目目录无效" }
        require(root.isDirectory) { "" }
        check(root.deleteRecursively()) { "" }
        return true
    }

    /**
     * Decodes the image twice, first for its size only and then with downsampling. It then
     * center-crops to a square, scales to 384×384 PNG, and stores the result as the project icon.
     * The project root must be a direct child of the workspace folder.
     */
    fun setProjectIcon(project: LuaProject, uri: Uri) {
        val root = project.root.canonicalFile
        require(root.parentFile?.canonicalFile == workspaces.canonicalFile) { "项目目录无效" }
        require(root.isDirectory) { "" }

        // inJustDecodeBounds fills only outWidth and outHeight. The stream is opened a second time
        // below because this decode consumes it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { input ->
            require(input != null) { "" }
            BitmapFactory.decodeStream(input, null, bounds)
        }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "请选择有效的图片文件" }

        // Doubles the power-of-two sample size until both sides fit within 1024. For 3000×2000, a
        // sample of 2 gives 1500, which is still too wide, and 4 gives 750×500, so the sample is
        // 4.
        var sample = 1
        while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri).use { input ->
            require(input != null) { "" }
            BitmapFactory.decodeStream(
                input,
                null,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        } ?: error("")
        // Center crop: for a 750×500 decode, size is 500, the x offset is (750−500)/2 = 125 and
        // the y offset is 0. The square is then scaled to 384 pixels whatever its size, so small
        // images are enlarged.
        val size = minOf(decoded.width, decoded.height)
        val cropped = Bitmap.createBitmap(
            decoded,
            (decoded.width - size) / 2,
            (decoded.height - size) / 2,
            size,
            size,
        )
        val scaled = Bitmap.createScaledBitmap(cropped, 384, 384, true)
        project.iconFile.parentFile?.mkdirs()
        // The PNG is written to a temporary file first so the icon file is replaced only by a
        // complete image. If the rename fails, for example because the target cannot be replaced,
        // the file is copied over it instead.
        val temporary = File(project.iconFile.parentFile, "project-icon.tmp")
        temporary.outputStream().buffered().use { output ->
            check(scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) { "" }
        }
        if (!temporary.renameTo(project.iconFile)) {
            check(temporary.copyTo(project.iconFile, overwrite = true).isFile) { "" }
        }
        temporary.delete()
        // Java Android projects also need the new icon copied into their Android resources, which
        // AndroidProjectIcon.sync handles.
        if (project.language == ProjectLanguage.JAVA_ANDROID) {
            AndroidProjectIcon.sync(project)
        }
        // createBitmap and createScaledBitmap can hand back their input when nothing changes, so
        // only distinct instances are recycled. This avoids recycling one bitmap twice.
        if (scaled !== cropped && scaled !== decoded) scaled.recycle()
        if (cropped !== decoded) cropped.recycle()
        decoded.recycle()
    }

    /**
     * Synchronized so that two creations cannot both pass the existence check for the same name.
     * The order is: resolve the default identity, check language, name and package, and refuse an
     * existing folder. Then the metadata folder, the template files and the metadata are written,
     * and the project is read back.
     */
    @Synchronized
    fun createProject(draft: ProjectDraft): LuaProject {
        val resolvedDraft = resolveDefaultProjectIdentity(draft)
        require(resolvedDraft.language in ProjectLanguage.supported) { "不支持所选项目类型" }
        ProjectNameValidator.projectNameError(resolvedDraft.name)?.let { error(it) }
        ProjectNameValidator.packageNameError(resolvedDraft.packageName)?.let { error(it) }
        val target = File(workspaces, resolvedDraft.name)
        check(!target.exists()) { "同名项目已经存在" }
        File(target, ".calnevia").mkdirs()
        createProjectFiles(target, resolvedDraft)
        writeMetadata(target, resolvedDraft.name, resolvedDraft.packageName, resolvedDraft.language)
        return readProject(target)
    }

    /**
     * Advances only the IDE-style default pair, where both match and carry the same number. Given
     * MyApplication3 and com.example.myapplication3 with MyApplication3 taken, it returns
     * MyApplication4 and com.example.myapplication4. A custom name, mismatched numbers or a number
     * too large for Int leave the draft unchanged. A suffix of 0 starts at 1.
     */
    private fun resolveDefaultProjectIdentity(draft: ProjectDraft): ProjectDraft {
        val defaultName = Regex("""^MyApplication(\d+)$""").matchEntire(draft.name.trim())
        val defaultPackage = Regex("""^com\.example\.myapplication(\d+)$""")
            .matchEntire(draft.packageName.trim())
        val nameSuffix = defaultName?.groupValues?.getOrNull(1)?.toIntOrNull()
        val packageSuffix = defaultPackage?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (nameSuffix == null || nameSuffix != packageSuffix) return draft

        var suffix = nameSuffix.coerceAtLeast(1)
        while (true) {
            val name = "MyApplication$suffix"
            val packageName = "com.example.myapplication$suffix"
            val projectExists = File(workspaces, name).exists()
            // The pair must be free both as a folder name and as a package name of any listed
            // project, and the list is rescanned on every loop.
            val packageExists = listProjects().any { it.packageName == packageName }
            if (!projectExists && !packageExists) {
                return draft.copy(name = name, packageName = packageName)
            }
            suffix++
        }
    }

    /**
     * Extracts the archive into a hidden staging folder and rejects archives that hold several
     * projects. A nested root is moved up, then the language, name and package are detected. The
     * result is moved into a unique project folder and its metadata is written. Any failure
     * deletes both the staging and the destination folders and rethrows.
     */
    fun importProject(uri: Uri): LuaProject {
        workspaces.mkdirs()
        val fileName = queryDisplayName(uri)
        // The file extension is dropped, so Demo.zip gives Demo. A blank result becomes
        // ImportedProject.
        val fallbackName = fileName.substringBeforeLast('.').ifBlank { "ImportedProject" }
        // The staging name starts with a dot and holds a nanosecond timestamp, which keeps
        // concurrent imports in separate folders.
        val staging = File(workspaces, ".import-${System.nanoTime()}").apply { mkdirs() }
        var target: File? = null
        try {
            context.contentResolver.openInputStream(uri).use { rawInput ->
                requireNotNull(rawInput) { "文件读取失败" }
                ZipInputStream(rawInput.buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // Backslashes become slashes and leading slashes are removed. Any entry
                        // with a ".." segment, or whose canonical path falls outside staging,
                        // aborts the whole import.
                        val entryName = entry.name.replace('\\', '/').trimStart('/')
                        require(entryName.isNotBlank() && ".." !in entryName.split('/')) { "" }
                        val output = File(staging, entryName)
                        require(output.canonicalPath.startsWith(staging.canonicalPath + File.separator)) { "" }
                        if (entry.isDirectory) {
                            output.mkdirs()
                        } else {
                            output.parentFile?.mkdirs()
                            // The zip stream's copyTo reads only up to the end of the current
                            // entry.
                            output.outputStream().use(zip::copyTo)
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            }
            // Only the outermost recognized folders are counted. The archive is refused when the
            // staging root is not itself a project and more than one nested project is found; the
            // message lists their relative paths.
            val recognized = findImportProjectRoots(staging)
            if (!isRecognizedProject(staging) && recognized.size > 1) {
                val labels = recognized.joinToString(", ") {
                    it.relativeTo(staging).invariantSeparatorsPath
                }
                throw IllegalArgumentException("压缩包包含多个项目（$labels")
            }
            // Returns the nested folder's name when its contents were moved up, otherwise null.
            val nestedProjectName = normalizeImportedProjectRoot(staging)
            require(isRecognizedProject(staging)) { "" }
            val analysis = analyzeProjectRoot(staging)
            val detectedLanguage = analysis.language ?: error("")
            StudioLog.append(
                "SYSTEM",
                "archive-analysis language=${detectedLanguage.name} confidence=${analysis.confidence} reasons=${analysis.reasons.joinToString("|")}",
                staging.absolutePath,
                "import-analysis",
            )
            // Only Lua projects read the init file for an app name and package; every other
            // language gets a pair of nulls.
            val init = if (detectedLanguage == ProjectLanguage.LUA_ANDROID) {
                parseInitFile(File(staging, ""))
            } else {
                null to null
            }
            // A nested folder name is only used as the project name for Android Gradle projects.
            val projectName = init.first
                ?: nestedProjectName?.takeIf { detectedLanguage == ProjectLanguage.JAVA_ANDROID }
                ?: fallbackName
                    .replace(Regex(""), "")
                    .ifBlank { "ImportedProject" }
            // The package comes from the init file first, then from the Gradle namespace or
            // applicationId, then from a name generated out of the project name.
            val packageName = init.second ?: parseGradlePackage(staging) ?: fallbackPackageName(projectName)
            val destination = uniqueProjectDirectory(sanitizeDirectoryName(projectName))
            // A rename is tried first and a copy second. Any staging that remains after a copy is
            // removed.
            check(staging.renameTo(destination) || staging.copyRecursively(destination)) { "" }
            if (staging.exists()) staging.deleteRecursively()
            // Set only after the move, so the catch deletes the destination as well as staging.
            target = destination
            File(destination, ".calnevia").mkdirs()
            writeMetadata(destination, projectName, packageName, detectedLanguage)
            return readProject(destination)
        } catch (error: Throwable) {
            staging.deleteRecursively()
            target?.deleteRecursively()
            throw error
        }
    }

    /**
     * Lists files whose extension is in the set below and whose size is at most 4 MiB, skipping
     * ignored directories below the root. The walk is cut to 500 files before sorting, so which
     * 500 are kept depends on walk order. They are then sorted by filePriority and by relative
     * path.
     */
    fun editableFiles(project: LuaProject): List<File> {
        val extensions = setOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "cc", "",
            "", "", "", "hh",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "",
        )
        return project.root.walkTopDown()
            .onEnter { directory -> directory == project.root || directory.name !in IGNORED_PROJECT_DIRECTORIES }
            .filter {
                it.isFile &&
                    it.extension.lowercase(Locale.ROOT) in extensions &&
                    it.length() <= MAX_EDITABLE_FILE_BYTES
            }
            .take(500)
            .sortedWith(compareBy<File>({ filePriority(it.name) }, { it.relativeTo(project.root).path }))
            .toList()
    }

    /**
     * The file must lie strictly inside the project root. The bytes are then decoded by
     * decodeProjectText, which handles a BOM and other encodings.
     */
    fun readText(project: LuaProject, file: File): String {
        validateProjectFile(project, file)
        return decodeProjectText(file.readBytes())
    }

    /**
     * Writes UTF-8 after the same containment check, then refreshes the project's identity
     * metadata.
     */
    fun saveText(project: LuaProject, file: File, content: String) {
        validateProjectFile(project, file)
        file.parentFile?.mkdirs()
        file.writeText(content, Charsets.UTF_8)
        writeMetadata(project.root, project.name, project.packageName, project.language)
    }

    /**
     * Uses the RUN and TERMINAL entries from StudioLog when there are any. Otherwise it returns
     * the last 131072 characters of the older run.log, or a placeholder message if that file is
     * absent.
     */
    fun readRunLog(project: LuaProject): String {
        StudioLog.read(project.root.canonicalPath, setOf("RUN", "TERMINAL"))
            .takeIf(String::isNotEmpty)?.let { return it }
        val legacy = File(project.root, ".calnevia/run.log")
        return if (legacy.isFile) legacy.readText(Charsets.UTF_8).takeLast(131072) else "暂无运行日志"
    }

    /**
     * Only the last 131072 characters of the text are logged.
     */
    fun writeRunLog(project: LuaProject, text: String) {
        StudioLog.append("RUN", text.takeLast(131072), project.root.canonicalPath)
    }

    /**
     * Clears both the StudioLog entries and the older log file, so readRunLog falls through to the
     * placeholder.
     */
    fun clearRunLog(project: LuaProject) {
        StudioLog.clear(project.root.canonicalPath, setOf("RUN", "TERMINAL"))
        File(project.root, ".calnevia/run.log").delete()
    }

    /**
     * When the failure has no message, the exception's simple class name is used. The full stack
     * trace is passed as details.
     */
    @Synchronized
    fun recordEditorFailure(project: LuaProject, stage: String, failure: Throwable) {
        recordEditorEvent(
            project,
            stage,
            failure.message ?: failure::class.java.simpleName,
            failure.stackTraceToString(),
        )
    }

    @Synchronized
    fun recordEditorEvent(project: LuaProject, stage: String, message: String, details: String? = null) {
        val content = buildString {
            append(stage)
            append(": ")
            append(message)
            if (!details.isNullOrBlank()) append('\n').append(details)
        }
        StudioLog.append("EDITOR", content, project.root.canonicalPath, stage)
    }

    /**
     * Same fallback chain as readRunLog, using the EDITOR category and the older editor.log.
     */
    fun readEditorLog(project: LuaProject): String {
        StudioLog.read(project.root.canonicalPath, setOf("EDITOR")).takeIf(String::isNotEmpty)?.let { return it }
        val legacy = File(project.root, ".calnevia/editor.log")
        return if (legacy.isFile) legacy.readText(Charsets.UTF_8).takeLast(131072) else "暂无编辑器诊断日志"
    }

    fun clearEditorLog(project: LuaProject) {
        StudioLog.clear(project.root.canonicalPath, setOf("EDITOR"))
        File(project.root, ".calnevia/editor.log").delete()
    }

    /**
     * Called without a category set, unlike the readers above.
     */
    fun readProjectLog(project: LuaProject): String {
        return StudioLog.read(project.root.canonicalPath)
    }

    /**
     * Clears StudioLog for the project and deletes both older log files.
     */
    fun clearProjectLog(project: LuaProject) {
        StudioLog.clear(project.root.canonicalPath)
        File(project.root, ".calnevia/run.log").delete()
        File(project.root, ".calnevia/editor.log").delete()
    }

    /**
     * Reads only the JAVA_GRADLE and JAVA_NATIVE categories.
     */
    fun readBuildLog(project: LuaProject): String =
        StudioLog.read(project.root.canonicalPath, setOf("JAVA_GRADLE", "JAVA_NATIVE"))
            .replace("", "暂无 Java 构建日志")

    /**
     * Rejects blank, absolute and colon-containing paths. It then canonicalizes, so
     * "src/../main.lua" resolves to the root's main.lua while "../x" is refused. The result must
     * lie strictly below the root, so "." resolves to the root itself and is refused too.
     */
    fun resolveProjectFile(project: LuaProject, relativePath: String): File {
        val path = relativePath.trim().replace('\\', '/')
        require(path.isNotBlank() && !path.startsWith("/") && ':' !in path) { "文件路径无效" }
        val file = File(project.root, path).canonicalFile
        require(file.path.startsWith(project.root.canonicalFile.path + File.separator)) { "文件路径超出项目目录" }
        return file
    }

    /**
     * Refuses to overwrite an existing file. Parent folders are created, and identity metadata is
     * refreshed afterwards.
     */
    fun createFile(project: LuaProject, relativePath: String, content: String): File {
        val file = resolveProjectFile(project, relativePath)
        require(!file.exists()) { "文件已经存在" }
        file.parentFile?.mkdirs()
        file.writeText(content, Charsets.UTF_8)
        writeMetadata(project.root, project.name, project.packageName, project.language)
        return file
    }

    /**
     * Both paths go through resolveProjectFile, and neither may be the root or inside a metadata
     * folder. The target must not exist and must not lie inside the source. A failed rename falls
     * back to a recursive copy followed by deleting the source.
     */
    fun renameFile(project: LuaProject, relativePath: String, newRelativePath: String): File {
        val source = resolveProjectFile(project, relativePath)
        require(source.exists()) { "源文件不存在" }
        require(source != project.root) { "不能重命名项目根目录" }
        require(!isProtectedProjectPath(source.relativeTo(project.root).invariantSeparatorsPath)) {
            "不能操作项目内部元数据目录"
        }
        val target = resolveProjectFile(project, newRelativePath)
        require(target != project.root) { "目标名称无效" }
        require(!isProtectedProjectPath(target.relativeTo(project.root).invariantSeparatorsPath)) {
            "不能操作项目内部元数据目录"
        }
        // Stops a folder being moved into itself; for example, renaming "lib" to "lib/inner" is
        // refused.
        require(!target.path.startsWith(source.canonicalPath + File.separator)) { "目标路径不能位于源目录内" }
        require(!target.exists()) { "目标文件已经存在" }
        target.parentFile?.mkdirs()
        if (!source.renameTo(target)) {
            val copied = source.copyRecursively(target)
            check(copied) { "" }
            source.deleteRecursively()
        }
        writeMetadata(project.root, project.name, project.packageName, project.language)
        return target
    }

    /**
     * Searches each editable file line by line and reports 1-based line and column numbers with a
     * trimmed preview of up to 240 characters. It returns as soon as limit matches are collected.
     * Files that fail to read are skipped.
     */
    fun searchProject(
        project: LuaProject,
        query: String,
        caseInsensitive: Boolean = true,
        limit: Int = 300,
    ): List<ProjectSearchMatch> {
        if (query.isBlank()) return emptyList()
        val matches = mutableListOf<ProjectSearchMatch>()
        for (file in editableFiles(project)) {
            val lines = runCatching { readText(project, file).lineSequence() }.getOrNull() ?: continue
            lines.forEachIndexed { lineIndex, line ->
                var start = 0
                while (start <= line.length) {
                    val index = line.indexOf(query, start, ignoreCase = caseInsensitive)
                    if (index < 0) break
                    matches += ProjectSearchMatch(file, lineIndex + 1, index + 1, line.trim().take(240))
                    if (matches.size >= limit) return matches
                    // Matches do not overlap because the search resumes after the whole query:
                    // "aa" in "aaa" is found once, at column 1.
                    start = index + query.length.coerceAtLeast(1)
                }
            }
        }
        return matches
    }

    /**
     * Returns false when the path does not exist; metadata is refreshed only when something was
     * there to delete. The root and metadata folders are refused.
     */
    fun deleteFile(project: LuaProject, relativePath: String): Boolean {
        val file = resolveProjectFile(project, relativePath)
        require(file != project.root) { "不能删除项目根目录" }
        require(!isProtectedProjectPath(file.relativeTo(project.root).invariantSeparatorsPath)) {
            "不能删除项目内部元数据目录"
        }
        if (!file.exists()) return false
        val deleted = file.deleteRecursively()
        writeMetadata(project.root, project.name, project.packageName, project.language)
        return deleted
    }

    /**
     * Only the first path segment counts: ".calnevia/project.json" is protected, while
     * "src/.calnevia" is not.
     */
    private fun isProtectedProjectPath(path: String): Boolean {
        val first = path.replace('\\', '/').substringBefore('/')
        return first == ".calnevia" || first == LEGACY_METADATA_FOLDER
    }

    /**
     * Writes a timestamped zip into the exports folder with entry names that always use forward
     * slashes. Only files are added, so empty folders are not stored.
     */
    fun exportSourceArchive(project: LuaProject): File {
        val output = File(WorkspacePaths.exportsRoot().apply(File::mkdirs), "${project.name}-${System.currentTimeMillis()}.zip")
        ZipOutputStream(output.outputStream().buffered()).use { zip ->
            project.root.walkTopDown()
                .filter { it.isFile && !it.relativeTo(project.root).path.startsWith("${File.separator}") }
                .forEach { file ->
                    val entryName = file.relativeTo(project.root).invariantSeparatorsPath
                    zip.putNextEntry(ZipEntry(entryName))
                    file.inputStream().buffered().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
        }
        return output
    }

    /**
     * Returns false when the project is already inside a repository, found by walking up from its
     * root, or when the repository folder already exists. Otherwise it creates the object and ref
     * folders, a HEAD pointing at refs/heads/main, and a minimal non-bare config, and returns
     * true.
     */
    fun initializeGit(project: LuaProject): Boolean {
        if (findGitRoot(project.root) != null) return false
        val gitDirectory = File(project.root, "")
        if (gitDirectory.exists()) return false
        File(gitDirectory, "objects/info").mkdirs()
        File(gitDirectory, "objects/pack").mkdirs()
        File(gitDirectory, "refs/heads").mkdirs()
        File(gitDirectory, "refs/tags").mkdirs()
        File(gitDirectory, "HEAD").writeText("ref: refs/heads/main\n")
        File(gitDirectory, "config").writeText(
            "[core]\n    repositoryformatversion = 0\n    filemode = false\n    bare = false\n    logallrefupdates = true\n",
        )
        return true
    }

    fun gitRoot(project: LuaProject): File? = findGitRoot(project.root)

    fun isGitProject(project: LuaProject): Boolean = gitRoot(project) != null

    /**
     * Falls back to the canonical project root when no repository is found.
     */
    fun gitWorkingDirectory(project: LuaProject): File = gitRoot(project) ?: project.root.canonicalFile

    fun loadProjectSettings(project: LuaProject): LuaProjectSettings {
        return ProjectSettingsCodec.load(project)
    }

    fun saveProjectSettings(project: LuaProject, settings: LuaProjectSettings): LuaProject {
        return ProjectSettingsCodec.save(project, settings)
    }

    /**
     * Runs the metadata migration and, for Lua projects, the one-time script migrations. The
     * detected language always wins over the stored one. The stored JSON is read before any
     * rewrite, so updatedAt comes from the old values. An unreadable or missing metadata file
     * simply gives null JSON.
     */
    private fun readProject(root: File): LuaProject {
        migrateProjectMetadata(root)
        val metadata = File(root, ".calnevia/project.json")
        val json = runCatching { JSONObject(metadata.readText(Charsets.UTF_8)) }.getOrNull()
        val init = parseInitFile(File(root, ""))
        val detectedLanguage = detectLanguage(root)
        if (detectedLanguage == ProjectLanguage.LUA_ANDROID) {
            migrateLuaCompatibility(root)
            migrateBundledDrawerTemplateCompatibility(root)
        }
        val metadataLanguage = json?.optString("language")?.trim().orEmpty()
        // The stored language is matched by enum name with case ignored; a blank or unknown value
        // gives null, which forces a rewrite below.
        val language = ProjectLanguage.values().firstOrNull { it.name.equals(metadataLanguage, true) }
        // Java Android projects always take the folder name as their name and prefer the Gradle
        // package. Other languages prefer the stored values, then the init file, then names
        // derived from the folder.
        val name = if (detectedLanguage == ProjectLanguage.JAVA_ANDROID) {
            root.name
        } else {
            json?.optString("name")?.takeIf(String::isNotBlank)
                ?: init.first
                ?: root.name
        }
        val packageName = if (detectedLanguage == ProjectLanguage.JAVA_ANDROID) {
            parseGradlePackage(root)
                ?: json?.optString("packageName")?.takeIf(String::isNotBlank)
                ?: "com.example.${root.name.lowercase(Locale.ROOT)}"
        } else {
            json?.optString("packageName")?.takeIf(String::isNotBlank)
                ?: init.second
                ?: "com.example.${root.name.lowercase(Locale.ROOT)}"
        }
        // The metadata is rewritten when any stored field differs, for example after the folder is
        // moved and the stored root path is out of date. With no JSON, every optString comparison
        // differs, so the metadata is written.
        if (
            language != detectedLanguage ||
            json?.optString("root") != root.absolutePath ||
            json?.optString("name") != name ||
            json?.optString("packageName") != packageName
        ) {
            writeMetadata(root, name, packageName, detectedLanguage)
        }
        // Takes the first positive value among the stored updatedAt, the metadata file's
        // modification time and the root folder's modification time.
        val updatedAt = json?.optLong("updatedAt")?.takeIf { it > 0L }
            ?: metadata.lastModified().takeIf { it > 0L }
            ?: root.lastModified()
        return LuaProject(
            root.name,
            name,
            packageName,
            root,
            updatedAt,
            detectedLanguage,
        )
    }

    // Rewrites action bar hide calls so they also work with AppCompat activities.
    private fun migrateLuaCompatibility(root: File) {
        // The marker file makes this run once per project. It is written even when nothing
        // changed, and the number of changed files is recorded.
        val marker = File(root, ".calnevia/lua-compat-v1")
        if (marker.isFile) return
        var changed = 0
        root.walkTopDown()
            .onEnter { directory -> directory == root || directory.name !in IGNORED_PROJECT_DIRECTORIES }
            .filter { it.isFile && it.extension.equals("", ignoreCase = true) }
            .forEach { file ->
                val original = runCatching { file.readText(Charsets.UTF_8) }.getOrNull() ?: return@forEach
                val replacement = "do local __calnevia_ab=(activity.getSupportActionBar and activity.getSupportActionBar()) or (activity.getActionBar and activity.getActionBar()); if __calnevia_ab then __calnevia_ab.hide() end end"
                // Both patterns allow whitespace around the dots and parentheses. Each hide call
                // becomes a block that tries the support action bar first, then the platform one,
                // and calls hide only if one exists.
                val updated = original
                    .replace(Regex("""activity\.ActionBar\s*\.\s*hide\s*\(\s*\)"""), replacement)
                    .replace(
                        Regex("""activity\.getActionBar\s*\(\s*\)\s*\.\s*hide\s*\(\s*\)"""),
                        replacement,
                    )
                if (updated != original) {
                    file.writeText(updated, Charsets.UTF_8)
                    changed++
                }
            }
        marker.parentFile?.mkdirs()
        marker.writeText(
            "changedFiles=$changed\ntime=${System.currentTimeMillis()}\n",
            Charsets.UTF_8,
        )
        StudioLog.append(
            "RUN",
            "lua-compat migration changedFiles=$changed actionBar=appcompat-safe",
            root.canonicalPath,
            "lua-compat",
        )
    }

    /**
     * Applies only to projects whose main script contains the template's banner text. Otherwise a
     * marker with applicable=false is written so the check is not repeated. The replacements are
     * literal strings, so scripts that were already edited by hand are left alone.
     */
    private fun migrateBundledDrawerTemplateCompatibility(root: File) {
        val marker = File(root, ".calnevia/drawer-template-compat-v2")
        if (marker.isFile) return
        val main = File(root, "")
        val source = runCatching { main.readText(Charsets.UTF_8) }.getOrNull().orEmpty()
        if (!source.contains("[CalneVia] DrawerLayout template loaded")) {
            marker.parentFile?.mkdirs()
            marker.writeText("applicable=false\ntime=${System.currentTimeMillis()}\n", Charsets.UTF_8)
            return
        }

        var changed = 0
        val updatedMain = source
            .replace(
                "local actionBar = activity.getActionBar and activity.getActionBar()",
                "local actionBar = (activity.getSupportActionBar and activity.getSupportActionBar()) or\n  (activity.getActionBar and activity.getActionBar())",
            )
            .replace("local popupAnchor = menu", "local popupAnchor = btn3")
        if (updatedMain != source) {
            main.writeText(updatedMain, Charsets.UTF_8)
            changed++
        }

        // Shrinks the fixed dimensions and paddings in content.aly and swaps the color attribute
        // for a background attribute. Each file that changes adds one to the changed count.
        val layout = File(root, "content.aly")
        if (layout.isFile) {
            val original = runCatching { layout.readText(Charsets.UTF_8) }.getOrNull().orEmpty()
            val updatedLayout = original
                .replace("backgroundColor=\"0xFF3559D4\"", "background=\"#FF3559D4\"")
                .replace("layout_height=\"80dp\"", "layout_height=\"56dp\"")
                .replace("layout_width=\"80dp\"", "layout_width=\"52dp\"")
                .replace("padding=\"38dp\"", "padding=\"16dp\"")
                .replace("layout_height=\"65dp\"", "layout_height=\"56dp\"")
                .replace("layout_width=\"65dp\"", "layout_width=\"46dp\"")
                .replace("padding=\"28dp\"", "padding=\"14dp\"")
                .replace("padding=\"31dp\"", "padding=\"15dp\"")
            if (updatedLayout != original) {
                layout.writeText(updatedLayout, Charsets.UTF_8)
                changed++
            }
        }

        marker.parentFile?.mkdirs()
        marker.writeText(
            "changedFiles=$changed\ntime=${System.currentTimeMillis()}\n",
            Charsets.UTF_8,
        )
        StudioLog.append(
            "RUN",
            "drawer-template migration changedFiles=$changed actionBar=appcompat-safe toolbar=compact",
            root.canonicalPath,
            "drawer-template",
        )
    }

    /**
     * Walks up from the canonical start folder to the filesystem root. A folder counts as a
     * repository when its repository entry contains HEAD, or when that entry is a plain file (a
     * git pointer file).
     */
    private fun findGitRoot(start: File): File? {
        var current: File? = start.canonicalFile
        while (current != null) {
            val gitDirectory = File(current, "")
            if (File(gitDirectory, "HEAD").isFile || gitDirectory.isFile) return current
            current = current.parentFile
        }
        return null
    }

    /**
     * Copies each recognized project into a hidden temporary folder inside the workspace, then
     * renames it into place and removes the original. A project whose name already exists is
     * skipped and left in the old folder. The final delete succeeds only when the old folder is
     * empty.
     */
    private fun migrateLegacyProjects() {
        val source = legacyWorkspaces?.takeIf(File::isDirectory) ?: return
        if (source.canonicalFile == workspaces.canonicalFile) return
        source.listFiles().orEmpty()
            .filter { it.isDirectory && isRecognizedProject(it) }
            .forEach { legacyProject ->
                val destination = File(workspaces, legacyProject.name)
                if (destination.exists()) return@forEach
                val temporary = File(workspaces, ".${legacyProject.name}.migration-${System.nanoTime()}")
                try {
                    check(legacyProject.copyRecursively(temporary)) { legacyProject.name }
                    check(temporary.renameTo(destination)) { legacyProject.name }
                    migrateProjectMetadata(destination)
                    legacyProject.deleteRecursively()
                } catch (error: Throwable) {
                    // Only the temporary copy is removed on failure. The error is then rethrown,
                    // which stops the remaining projects and the constructor.
                    temporary.deleteRecursively()
                    throw error
                }
            }
        source.delete()
    }

    /**
     * Copies each file of the older metadata folder into the current one unless that file already
     * exists, so current files win. The older folder is then deleted.
     */
    private fun migrateProjectMetadata(root: File) {
        val legacyMetadata = File(root, LEGACY_METADATA_FOLDER)
        if (!legacyMetadata.isDirectory) return
        val currentMetadata = File(root, ".calnevia")
        currentMetadata.mkdirs()
        legacyMetadata.walkTopDown().filter(File::isFile).forEach { legacyFile ->
            val relative = legacyFile.relativeTo(legacyMetadata)
            val target = File(currentMetadata, relative.path)
            if (!target.exists()) {
                target.parentFile?.mkdirs()
                legacyFile.copyTo(target)
            }
        }
        legacyMetadata.deleteRecursively()
    }

    /**
     * The language is stored by its enum name, which readProject matches with case ignored.
     */
    private fun writeMetadata(root: File, name: String, packageName: String, language: ProjectLanguage) {
        ProjectSettingsCodec.updateIdentityMetadata(root, name, packageName, language.name)
    }

    /**
     * The path must start with the root's canonical path plus a separator, so the root itself and
     * sibling folders with a shared prefix are refused.
     */
    private fun validateProjectFile(project: LuaProject, file: File) {
        require(file.canonicalPath.startsWith(project.root.canonicalPath + File.separator)) { "文件不属于当前项目" }
    }

    /**
     * A UTF-8 BOM is stripped first. The bytes are then decoded as strict UTF-8, which reports any
     * malformed sequence. If that fails, the fallback charset given below is used.
     */
    private fun decodeProjectText(bytes: ByteArray): String {
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        val strictUtf8 = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull()
        return strictUtf8 ?: String(bytes, charset(""))
    }

    // Moves the contents of the shallowest nested project up into the staging root and returns its folder name.
    private fun normalizeImportedProjectRoot(target: File): String? {
        // Returns null when staging is already a project. Otherwise it picks the recognized folder
        // with the fewest slashes in its relative path, then the shortest path; for "a/app" and
        // "b" it picks "b". The search goes at most five levels deep and skips ignored folders.
        if (isRecognizedProject(target)) return null
        val sourceRoot = target.walkTopDown()
            .maxDepth(MAX_IMPORT_ROOT_DEPTH)
            .onEnter { directory -> directory == target || directory.name !in IGNORED_IMPORT_DIRECTORIES }
            .filter { it.isDirectory && it != target && isRecognizedProject(it) }
            .minWithOrNull(
                compareBy<File>(
                    { directory -> directory.relativeTo(target).invariantSeparatorsPath.count { it == '/' } },
                    { directory -> directory.relativeTo(target).invariantSeparatorsPath.length },
                ),
            ) ?: return null

        val rootName = sourceRoot.name
        // The chosen folder's contents go to a sibling folder first because the chosen folder
        // lives inside staging, and staging is emptied next.
        val detachedRoot = File(target.parentFile, ".normalized-${System.nanoTime()}").apply { mkdirs() }
        sourceRoot.listFiles().orEmpty().forEach { child ->
            check(child.copyRecursively(File(detachedRoot, child.name))) { "" }
        }
        target.listFiles().orEmpty().forEach { it.deleteRecursively() }
        detachedRoot.listFiles().orEmpty().forEach { child ->
            val destination = File(target, child.name)
            if (!child.renameTo(destination)) check(child.copyRecursively(destination)) { "" }
        }
        detachedRoot.deleteRecursively()
        return rootName
    }

    /**
     * Tries the base name, then base_2, base_3 and so on, until a name is free in the workspace.
     */
    private fun uniqueProjectDirectory(base: String): File {
        var candidate = File(workspaces, base)
        var suffix = 2
        while (candidate.exists()) {
            candidate = File(workspaces, "${base}_$suffix")
            suffix++
        }
        return candidate
    }

    /**
     * file: URIs use the last path segment. Other URIs ask the content resolver for DISPLAY_NAME.
     * Either path falls back to ImportedProject.alp.
     */
    private fun queryDisplayName(uri: Uri): String {
        if (uri.scheme == "file") return uri.path?.let(::File)?.name ?: "ImportedProject.alp"
        val columns = arrayOf(OpenableColumns.DISPLAY_NAME)
        context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
        }
        return "ImportedProject.alp"
    }

    /**
     * Takes the first quoted appname and packagename assignments; for example appname="Demo" gives
     * Demo. A missing file gives two nulls, and a missing key gives null for that half only.
     */
    private fun parseInitFile(file: File): Pair<String?, String?> {
        if (!file.isFile) return null to null
        val source = file.readText(Charsets.UTF_8)
        val appName = Regex("""appname\s*=\s*["']([^"']+)["']""")
            .find(source)
            ?.groupValues
            ?.get(1)
        val packageName = Regex("""packagename\s*=\s*["']([^"']+)["']""")
            .find(source)
            ?.groupValues
            ?.get(1)
        return appName to packageName
    }

    /**
     * The Groovy build file is tried before the Kotlin one. The first namespace or applicationId
     * in the text wins, with or without an equals sign, so both namespace 'x' and namespace = "x"
     * match.
     */
    private fun parseGradlePackage(root: File): String? {
        val candidates = listOf(File(root, "app/build.gradle"), File(root, "app/build.gradle.kts"))
        val buildFile = candidates.firstOrNull { it.isFile } ?: return null
        val source = buildFile.readText(Charsets.UTF_8)
        return Regex("""(?:namespace|applicationId)\s*(?:=\s*)?[\"']([^\"']+)[\"']""")
            .find(source)
            ?.groupValues
            ?.getOrNull(1)
    }

    /**
     * The result is trimmed, limited to 48 characters, and ImportedProject when blank.
     */
    private fun sanitizeDirectoryName(value: String): String {
        return value.trim()
            .replace(Regex(""), "_")
            .replace(Regex(""), " ")
            .trim()
            .take(48)
            .ifBlank { "ImportedProject" }
    }

    /**
     * The slug is limited to 24 characters. When it is blank, it becomes "project" plus the name's
     * hash in unsigned base 36, so the same name always gives the same package.
     */
    private fun fallbackPackageName(projectName: String): String {
        val slug = projectName.lowercase(Locale.ROOT)
            .replace(Regex(""), "")
            .take(24)
            .ifBlank { "project${Integer.toUnsignedString(projectName.hashCode(), 36)}" }
        return "com.imported.$slug"
    }

    /**
     * Lower numbers sort first in editableFiles; layout.aly ranks second and unlisted names come
     * last.
     */
    private fun filePriority(name: String): Int =
        when (name) {
            "" -> 0
            "layout.aly" -> 1
            "" -> 2
            else -> 3
        }

    /**
     * Any language without its own branch goes to createTerminalProjectFiles, which throws for
     * languages it does not handle.
     */
    private fun createProjectFiles(root: File, draft: ProjectDraft) {
        when (draft.language) {
            ProjectLanguage.JAVA_ANDROID -> createJavaProjectFiles(root, draft)
            ProjectLanguage.LUA_ANDROID -> copyBundledLuaTemplate(root, draft, "Default")
            ProjectLanguage.FLUTTER_APP -> createFlutterProjectFiles(root, draft)
            else -> createTerminalProjectFiles(root, draft)
        }
    }

    /**
     * Copies the named asset template, then makes sure assets and modules folders exist even if
     * the template lacks them.
     */
    private fun copyBundledLuaTemplate(root: File, draft: ProjectDraft, templateName: String) {
        copyBundledLuaTemplateTree(
            draft = draft,
            assetPath = "andlua-templates/$templateName",
            destination = root,
        )
        File(root, "assets").mkdirs()
        File(root, "modules").mkdirs()
    }

    // Copies an asset directory tree, filling in the app and package name in text templates.
    private fun copyBundledLuaTemplateTree(draft: ProjectDraft, assetPath: String, destination: File) {
        // An empty listing is treated as a file, and open then throws if the asset is missing.
        // Text templates get $AppName$ and $PackageName$ filled in from the draft. Other files are
        // copied byte for byte, and folders are handled by recursion.
        val children = context.assets.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            destination.parentFile?.mkdirs()
            val bytes = context.assets.open(assetPath).use { it.readBytes() }
            val isTextTemplate = destination.extension.lowercase(Locale.ROOT) in
                setOf("", "", "")
            if (isTextTemplate) {
                var text = bytes.toString(Charsets.UTF_8)
                    .replace("\$AppName\$", draft.name)
                    .replace("\$PackageName\$", draft.packageName)
                if (destination.name == "") {
                    text = text.replace(Regex(""), "")
                }
                destination.writeText(text, Charsets.UTF_8)
            } else {
                destination.writeBytes(bytes)
            }
            return
        }

        destination.mkdirs()
        children.forEach { child ->
            copyBundledLuaTemplateTree(draft, "$assetPath/$child", File(destination, child))
        }
    }

    /**
     * A directory counts as a project exactly when analyzeProjectRoot returns a language for it.
     */
    private fun isRecognizedProject(root: File): Boolean = analyzeProjectRoot(root).language != null

    // Keeps only the outermost recognized project directories.
    private fun findImportProjectRoots(staging: File): List<File> {
        // Searches up to five levels deep, skipping ignored folders. A root is then dropped when
        // another found root is its ancestor, so if "x" and "x/app" are both recognized only "x"
        // remains.
        val roots = staging.walkTopDown()
            .maxDepth(MAX_IMPORT_ROOT_DEPTH)
            .onEnter { directory -> directory == staging || directory.name !in IGNORED_IMPORT_DIRECTORIES }
            .filter { directory -> directory.isDirectory && directory != staging && isRecognizedProject(directory) }
            .toList()
        return roots.filter { candidate ->
            roots.none { other -> other != candidate && candidate.toPath().startsWith(other.toPath()) }
        }
    }

    /**
     * Throws for unrecognized folders; callers filter with isRecognizedProject first.
     */
    private fun detectLanguage(root: File): ProjectLanguage {
        return analyzeProjectRoot(root).language
            ?: error("当前目录不是可识别的项目")
    }

    /**
     * Checks run in a fixed order and the first match wins. The order is Android Gradle, Flutter,
     * NDK, Lua, PHP, Rust, Go, Python, JavaScript, C++ and C, with no language when nothing
     * matches. For example, a folder with both a Gradle app module and a Flutter pubspec is Java
     * Android. Most checks look only at top-level files.
     */
    fun analyzeProjectRoot(root: File): ProjectArchiveAnalysis {
        if (!root.isDirectory) return ProjectArchiveAnalysis(null, 0, listOf("根目录不存在"))
        if (isAndroidGradleProject(root)) {
            return ProjectArchiveAnalysis(ProjectLanguage.JAVA_ANDROID, 100, listOf("settings.gradle + AndroidManifest.xml"))
        }
        val pubspec = File(root, "pubspec.yaml")
        // The pubspec must also declare "sdk: flutter"; a pubspec that cannot be read counts as
        // not Flutter.
        if (
            pubspec.isFile &&
            runCatching { pubspec.readText(Charsets.UTF_8) }
                .getOrDefault("")
                .contains(Regex("""sdk:\s*flutter"""))
        ) {
            return ProjectArchiveAnalysis(
                ProjectLanguage.FLUTTER_APP,
                96,
                listOf("pubspec.yaml + flutter sdk"),
            )
        }
        if (isAndroidNdkProject(root)) {
            return ProjectArchiveAnalysis(ProjectLanguage.CPP_CONSOLE, 100, listOf("Android.mk"))
        }
        if (File(root, "").isFile) {
            return ProjectArchiveAnalysis(ProjectLanguage.LUA_ANDROID, 96, listOf(""))
        }
        if (
            File(root, "public/index.php").isFile ||
            File(root, "index.php").isFile
        ) return ProjectArchiveAnalysis(ProjectLanguage.PHP_WEB, 96, listOf(""))
        if (
            File(root, "Cargo.toml").isFile ||
            root.listFiles().orEmpty().any { it.isFile && it.extension.equals("", ignoreCase = true) }
        ) return ProjectArchiveAnalysis(ProjectLanguage.RUST_CONSOLE, 94, listOf("Cargo.toml 或 Rust 源文件"))
        if (
            File(root, "go.mod").isFile ||
            root.listFiles().orEmpty().any { it.isFile && it.extension.equals("", ignoreCase = true) }
        ) return ProjectArchiveAnalysis(ProjectLanguage.GO_CONSOLE, 94, listOf(""))
        val pythonEntry = File(root, "main.py")
        if (
            pythonEntry.isFile ||
            root.listFiles().orEmpty().count { it.isFile && it.extension.equals("", ignoreCase = true) } == 1
        ) {
            return ProjectArchiveAnalysis(ProjectLanguage.PYTHON_SCRIPT, 92, listOf(""))
        }
        val hasJavaScriptEntry = File(root, "main.js").isFile || File(root, "index.js").isFile
        val javaScriptFiles = root.listFiles().orEmpty().filter {
            it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("", "", "")
        }
        if (File(root, "package.json").isFile || hasJavaScriptEntry || javaScriptFiles.isNotEmpty()) {
            return ProjectArchiveAnalysis(
                ProjectLanguage.JAVASCRIPT_SCRIPT,
                90,
                listOf("package.json 或 JavaScript 源文件"),
            )
        }
        val cppFiles = root.listFiles().orEmpty().filter {
            it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("", "cc", "", "", "hh", "")
        }
        val cFiles = root.listFiles().orEmpty().filter {
            it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("", "")
        }
        val hasBuildFile = File(root, "CMakeLists.txt").isFile || File(root, "Makefile").isFile
        // Build files over 4 MiB are not read, and unreadable ones add empty text.
        val buildText = listOf(File(root, "CMakeLists.txt"), File(root, "Makefile"))
            .filter { it.isFile && it.length() <= MAX_EDITABLE_FILE_BYTES }
            .joinToString("\n") { file -> runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("") }
        return when {
            cppFiles.isNotEmpty() || buildText.contains("", ignoreCase = true) ->
                ProjectArchiveAnalysis(ProjectLanguage.CPP_CONSOLE, 88, listOf("C++ 源文件或构建文件"))

            // Looks two levels deep for sources when a CMake or Make build file is present.
            hasBuildFile && root.walkTopDown().maxDepth(2).any {
                it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("", "cc", "")
            } -> ProjectArchiveAnalysis(ProjectLanguage.CPP_CONSOLE, 88, listOf("C++ 源文件或构建文件"))
            cFiles.isNotEmpty() || hasBuildFile ||
                hasBuildFile && root.walkTopDown().maxDepth(2).any {
                    it.isFile && it.extension.equals("", ignoreCase = true)
                } ->
                ProjectArchiveAnalysis(ProjectLanguage.C_CONSOLE, 88, listOf("C 源文件或构建文件"))
            else -> ProjectArchiveAnalysis(null, 0, emptyList())
        }
    }

    private fun isAndroidNdkProject(root: File): Boolean =
        File(root, "jni/Android.mk").isFile || File(root, "Android.mk").isFile

    /**
     * Needs a settings.gradle(.kts) at the root and at least one top-level, non-ignored module
     * folder that has both src/main/AndroidManifest.xml and a build.gradle(.kts).
     */
    private fun isAndroidGradleProject(root: File): Boolean {
        val settings = File(root, "settings.gradle").isFile || File(root, "settings.gradle.kts").isFile
        if (!settings) return false
        return root.listFiles().orEmpty().asSequence()
            .filter { it.isDirectory && it.name !in IGNORED_PROJECT_DIRECTORIES }
            .any { module ->
                File(module, "src/main/AndroidManifest.xml").isFile &&
                    (File(module, "build.gradle").isFile || File(module, "build.gradle.kts").isFile)
            }
    }

    /**
     * Writes a minimal single-module Gradle app whose package folder comes from the package's
     * dots. The layout meets isAndroidGradleProject, so the new project is detected as Java
     * Android when it is read back.
     */
    private fun createJavaProjectFiles(root: File, draft: ProjectDraft) {
        val packagePath = draft.packageName.replace('.', '/')
        File(root, "app/src/main/java/$packagePath").mkdirs()
        File(root, "app/src/main/res/layout").mkdirs()
        File(root, "app/src/main/res/values").mkdirs()
        File(root, "settings.gradle").writeText(
            """
            pluginManagement { repositories { google(); mavenCentral(); gradlePluginPortal() } }
            dependencyResolutionManagement { repositoriesMode.set(RepositoriesMode.FAIL_ON_PROJECT_REPOS); repositories { google(); mavenCentral() } }
            rootProject.name = "${draft.name}"
            include(":app")
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "build.gradle").writeText(
            "plugins { id 'com.android.application' version '8.2.2' apply false }\n",
            Charsets.UTF_8,
        )
        File(root, "gradle.properties").writeText(
            "org.gradle.jvmargs=-Xmx1536m\nandroid.useAndroidX=true\n",
            Charsets.UTF_8,
        )
        // The namespace and applicationId both come from the draft package, which
        // parseGradlePackage later reads back.
        File(root, "app/build.gradle").writeText(
            """
            plugins { id 'com.android.application' }

            android { namespace '${draft.packageName}'; compileSdk 34; buildToolsVersion '34.0.0'
                defaultConfig { applicationId '${draft.packageName}'; minSdk 26; targetSdk 34; versionCode 1; versionName '1.0' }
            }
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "app/src/main/AndroidManifest.xml").writeText(
            """
            <?xml version="1.0" encoding="utf-8"?>
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${draft.packageName}">
            <application android:theme="@style/AppTheme" android:label="${draft.name}">
            <activity android:name=".MainActivity" android:exported="true"><intent-filter><action android:name="android.intent.action.MAIN"/><category android:name="android.intent.category.LAUNCHER"/></intent-filter></activity>
            </application>
            </manifest>
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "app/src/main/res/values/styles.xml").writeText(
            """
            <resources><style name="AppTheme" parent="android:style/Theme.Material.Light.NoActionBar"><item name="android:fontFamily">sans</item><item name="android:colorAccent">#3559D4</item></style></resources>
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "app/src/main/res/layout/activity_main.xml").writeText(
            """
            <?xml version="1.0" encoding="utf-8"?>
            <LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" android:layout_width="match_parent" android:layout_height="match_parent" android:gravity="center" android:orientation="vertical" android:padding="24dp"><TextView android:layout_width="wrap_content" android:layout_height="wrap_content" android:text="${draft.name}" android:textSize="24sp"/></LinearLayout>
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "app/src/main/java/$packagePath/MainActivity.java").writeText(
            """
            package ${draft.packageName};

            import android.app.Activity;
            import android.os.Bundle;

            public class MainActivity extends Activity {
                @Override public void onCreate(Bundle state) { super.onCreate(state); setContentView(R.layout.activity_main); }
            }
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
    }

    private fun createFlutterProjectFiles(root: File, draft: ProjectDraft) {
        // Makes a pubspec name from the draft name: a blank result becomes myapp, and a leading
        // digit gets an app_ prefix.
        val projectSlug = draft.name.trim()
            .replace(Regex(""), "_")
            .lowercase(Locale.ROOT)
            .ifBlank { "myapp" }
            .let { if (it.first().isDigit()) "app_$it" else it }
        // The flutter sdk dependency written here is what analyzeProjectRoot looks for when
        // detecting Flutter.
        File(root, "pubspec.yaml").writeText(
            """
            name: $projectSlug
            description: "CalneVia Flutter 空白项目"
            publish_to: 'none'
            version: 1.0.0+1

            environment:
              sdk: ^3.8.0

            dependencies:
              flutter:
                sdk: flutter

            dev_dependencies:
              flutter_test:
                sdk: flutter

            flutter:
              uses-material-design: true
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "lib").mkdirs()
        File(root, "lib/main.dart").writeText(
            """
            import 'package:flutter/material.dart';

            void main() {
              runApp(const MyApp());
            }

            class MyApp extends StatelessWidget {
              const MyApp({super.key});

              @override
              Widget build(BuildContext context) {
                return MaterialApp(
                  title: '${draft.name}',
                  theme: ThemeData(colorSchemeSeed: Colors.blue, useMaterial3: true),
                  home: const HomePage(),
                );
              }
            }

            class HomePage extends StatefulWidget {
              const HomePage({super.key});

              @override
              State<HomePage> createState() => _HomePageState();
            }

            class _HomePageState extends State<HomePage> {
              int _counter = 0;

              @override
              Widget build(BuildContext context) {
                return Scaffold(
                  appBar: AppBar(title: const Text('${draft.name}')),
                  body: Center(
                    child: Text('计数：${'$'}_counter', style: Theme.of(context).textTheme.headlineMedium),
                  ),
                  floatingActionButton: FloatingActionButton(
                    onPressed: () => setState(() => _counter++),
                    child: const Icon(Icons.add),
                  ),
                );
              }
            }
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "analysis_options.yaml").writeText(
            "# CalneVia 空白模板不依赖 pub.dev 上的可选 lint 包，首次构建可直接使用离线 Flutter SDK。\n",
            Charsets.UTF_8,
        )
        File(root, ".gitignore").writeText(
            ".dart_tool/\n.pub-cache/\n.pub/\nbuild/\nandroid/.gradle/\nandroid/local.properties\n*.iml\n",
            Charsets.UTF_8,
        )
        File(root, "README.md").writeText(
            (
                "" + draft.name + """

            CalneVia Flutter 项目。构建 APK 前请先在扩展商店安装并启用 Flutter 扩展，
            终端首次执行 `flutter` 命令时会自动完成 Debian 用户空间初始化。
            """
                ).trimIndent() + "\n",
            Charsets.UTF_8,
        )
    }

    /**
     * Each branch writes the entry files that analyzeProjectRoot checks for that language, such as
     * main.py, go.mod, main.c, main.js, Cargo.toml and public/index.php. Unhandled languages
     * throw.
     */
    private fun createTerminalProjectFiles(root: File, draft: ProjectDraft) {
        when (draft.language) {
            ProjectLanguage.PYTHON_SCRIPT -> File(root, "main.py").writeText(
                "print(\"Hello from ${draft.name}\")\n",
                Charsets.UTF_8,
            )

            ProjectLanguage.GO_CONSOLE -> {
                File(root, "go.mod").writeText("module ${draft.packageName}", Charsets.UTF_8)
                File(root, "main.go").writeText(
                    "package main\n\nimport \"fmt\"\n\nfunc main() {\n    fmt.Println(\"Hello from ${draft.name}",
                    Charsets.UTF_8,
                )
            }

            ProjectLanguage.C_CONSOLE -> File(root, "main.c").writeText(
                """
                #include <stdio.h>

                int main(void) {
                    puts("Hello from ${draft.name}");
                    return 0;
                }
                """.trimIndent() + "\n",
                Charsets.UTF_8,
            )

            ProjectLanguage.CPP_CONSOLE -> File(root, "").writeText(
                """
                #include <iostream>

                int main() {
                    std::cout << "Hello from ${draft.name}" << std::endl;
                    return 0;
                }
                """.trimIndent() + "\n",
                Charsets.UTF_8,
            )

            ProjectLanguage.JAVASCRIPT_SCRIPT -> File(root, "main.js").writeText(
                "console.log(\"Hello from ${draft.name}",
                Charsets.UTF_8,
            )

            ProjectLanguage.RUST_CONSOLE -> {
                // The Rust package name is the draft name lowercased, with the pattern's matches
                // replaced by hyphens.
                File(root, "Cargo.toml").writeText(
                    "[package]\nname = \"${draft.name.lowercase(Locale.ROOT).replace(Regex(""), "-")}\"\nversion = \"0.1.0\"\nedition = \"2021\"\n",
                    Charsets.UTF_8,
                )
                File(root, "main.rs").writeText(
                    "fn main() {\n    println!(\"Hello from ${draft.name}",
                    Charsets.UTF_8,
                )
            }

            ProjectLanguage.PHP_WEB -> createPhpWebProjectFiles(root, draft)

            else -> error("")
        }
    }

    /**
     * The composer package name is the lowercased draft name with hyphens for the pattern's
     * matches, trimmed, or "app" when blank.
     */
    private fun createPhpWebProjectFiles(root: File, draft: ProjectDraft) {
        val publicRoot = File(root, "public").apply(File::mkdirs)
        val packageName = draft.name.lowercase(Locale.ROOT)
            .replace(Regex(""), "-")
            .trim()
            .ifBlank { "app" }
        File(root, "composer.json").writeText(
            """
            {
              "name": "calnevia/$packageName",
              "description": "${draft.name} PHP Web project",
              "type": "project",
              "require": { "php": ">=8.3" }
            }
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        File(root, "README.md").writeText("# ${draft.name}", Charsets.UTF_8)
        // Single quotes in the name become an HTML entity so they cannot end the PHP string
        // literal. The page prints the title through htmlspecialchars.
        File(publicRoot, "index.php").writeText(
            """
            <?php
            declare(strict_types=1);

            ${'$'}title = '${draft.name.replace("'", "&#39;")}';
            ?>
            <!doctype html>
            <html lang="zh-CN">
            <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <title><?= htmlspecialchars(${'$'}title, ENT_QUOTES, 'UTF-8') ?></title>
            </head>
            <body>
                <h1>Hello, PHP</h1>
            </body>
            </html>
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
    }

    private companion object {
        /**
         * 4 MiB, that is 4194304 bytes, caps both the editable file size and the build files read
         * during detection.
         */
        const val MAX_EDITABLE_FILE_BYTES = 4L * 1024L * 1024L
        /**
         * The deepest folder level the import searches will look at for a nested project root.
         */
        const val MAX_IMPORT_ROOT_DEPTH = 5

        /**
         * The older metadata folder name. It is protected from file operations and merged into the
         * current folder by migrateProjectMetadata.
         */
        const val LEGACY_METADATA_FOLDER = ".pelvavo"
        /**
         * Folders the import searches never enter.
         */
        val IGNORED_IMPORT_DIRECTORIES = setOf("", ".gradle", "build", "__MACOSX")
        /**
         * Folders skipped by editableFiles, the Lua migration and Android module detection.
         */
        val IGNORED_PROJECT_DIRECTORIES = setOf(
            "", ".gradle", ".idea", ".calnevia", LEGACY_METADATA_FOLDER,
            "build", "out", "target", "node_modules", "", ".externalNativeBuild",
        )
    }
}
