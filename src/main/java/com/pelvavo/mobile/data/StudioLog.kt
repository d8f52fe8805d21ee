/*
 * Appends prefixed, redacted lines to one shared UTF-8 log file, and reads or deletes lines from
 * it by project and source. append gives each message line a prefix like "[time] [SOURCE]
 * [project=...] [scope=...] ", and read and clear filter by substring matches on those bracketed
 * tags. append, clear and read are synchronized on this object, so appends, trims and rewrites
 * from this process do not interleave. After each append the file is cut from the front once it
 * grows past the size limit.
 */
package com.pelvavo.mobile.data

import com.mirono.RuntimeLogSettings
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 统一日志：所有调用以 UTF-8 追加到 CalneVia Studio/Logs/calnevia.log。
 *
 * 每一行开头都带有时间、来源以及可选的项目路径和范围标签，
 * 以便在共享日志文件中按项目和来源进行过滤。
 */
object StudioLog {

    const val SOURCE_SYSTEM = "SYSTEM"
    const val SOURCE_RUN = "RUN"
    const val SOURCE_TERMINAL = "TERMINAL"
    const val SOURCE_BUILD = "BUILD"
    const val SOURCE_JAVA_GRADLE = "JAVA_GRADLE"
    const val SOURCE_JAVA_NATIVE = "JAVA_NATIVE"
    const val SOURCE_EDITOR = "EDITOR"
    const val SOURCE_AI = "AI"
    const val SOURCE_UI = "UI"
    const val SOURCE_AUTH = "AUTH"
    const val SOURCE_EXTENSION = "EXTENSION"

    /**
     * The trim threshold is 2,097,152 bytes. A trim keeps 1,572,864 chars, which for ASCII text
     * leaves about 0.5 MiB of room before the next trim.
     */
    private const val MAX_LOG_BYTES = 2L * 1024L * 1024L
    private const val MAX_LOG_CHARS = 3 * 512 * 1024
    private const val DEFAULT_READ_CHARS = 256 * 1024

    @JvmStatic
    fun file(): File = WorkspacePaths.logFile()

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun append(
        source: String,
        message: String?,
        projectPath: String? = null,
        scope: String? = null,
    ) {
        // Nothing is written while RuntimeLogSettings reports logging as disabled.
        if (!RuntimeLogSettings.isEnabled()) return
        // Any failure inside the block is swallowed, so logging never throws to callers.
        runCatching {
            WorkspacePaths.logsRoot().mkdirs()
            val target = file()
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            // A blank source becomes SYSTEM, and other characters become '_' (for example "my run"
            // becomes "my_run"), so the tag stays one bracketed token.
            val sourceTag = source.trim().ifBlank { SOURCE_SYSTEM }
                .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            // ']' is replaced with ')' so a path cannot close the tag early and break filtering.
            val project = projectPath?.trim()?.takeIf { it.isNotBlank() }?.replace(']', ')')
            val processScope = scope?.trim()?.takeIf { it.isNotBlank() }?.replace(']', ')')
            val prefixBuilder = StringBuilder()
            prefixBuilder.append('[').append(timestamp).append("] [").append(sourceTag).append(']')
            if (project != null) prefixBuilder.append(" [project=").append(project).append(']')
            if (processScope != null) prefixBuilder.append(" [scope=").append(processScope).append(']')
            prefixBuilder.append(' ')
            val prefix = prefixBuilder.toString()
            // CRLF and lone CR are normalized first, so every physical line carries the full
            // prefix. A null message still writes one line that holds only the prefix.
            val lines = (message ?: "")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split('\n')
            val block = buildString {
                lines.forEach { line ->
                    append(prefix)
                    append(redact(line))
                    append('\n')
                }
            }
            target.appendText(block, Charsets.UTF_8)
            trimIfNeeded(target)
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun clear() = clear(projectPath = null, sources = emptySet())

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun clear(projectPath: String?) = clear(projectPath, emptySet())

    @JvmStatic
    @Synchronized
    @Throws(FileNotFoundException::class)
    fun clear(projectPath: String?, sources: Set<String>) {
        val target = file()
        if (!target.isFile) return
        // Built the same way as append's project tag, so it matches lines written for the same
        // path.
        val project = projectPath?.trim()?.takeIf { it.isNotBlank() }?.replace(']', ')')
            ?.let { "[project=$it]" }
        val sourceTags = sources.map { "[${it.trim()}]" }
        // With no project and no sources, the file is emptied instead of filtered.
        if (project == null && sourceTags.isEmpty()) {
            target.writeText("", Charsets.UTF_8)
            return
        }
        // A line is removed only if it matches the project (when given) and at least one source
        // tag (when given); every other line is kept.
        val retained = target.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.filterNot { line ->
                (project == null || line.contains(project)) &&
                    (sourceTags.isEmpty() || sourceTags.any(line::contains))
            }.joinToString("\n")
        }
        // A blank result leaves an empty file; otherwise the trailing newline that joinToString
        // drops is put back.
        target.writeText(if (retained.isBlank()) "" else "$retained\n", Charsets.UTF_8)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun read(): String = read(projectPath = null, sources = emptySet(), maxChars = DEFAULT_READ_CHARS)

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun read(projectPath: String?): String =
        read(projectPath, emptySet(), DEFAULT_READ_CHARS)

    /**
     * 读取属于指定项目和来源的日志尾部。
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun read(projectPath: String?, sources: Set<String>): String =
        read(projectPath, sources, DEFAULT_READ_CHARS)

    /**
     * 返回过滤后日志的最后 maxChars 个字符；没有内容时返回提示文本。
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    @Synchronized
    fun read(projectPath: String?, sources: Set<String>, maxChars: Int): String {
        val target = file()
        // A missing file returns the same placeholder text as an empty filter result.
        if (!target.isFile) return "暂无日志"
        val projectTag = projectPath?.trim()?.takeIf { it.isNotBlank() }?.replace(']', ')')
            ?.let { "[project=$it]" }
        val sourceTags = sources.map { "[${it.trim()}]" }
        val filtered = target.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.filter { line ->
                (projectTag == null || projectTag in line) &&
                    (sourceTags.isEmpty() || sourceTags.any(line::contains))
            }.joinToString("\n")
        }
        // takeLast may start the result in the middle of a line.
        return filtered.takeLast(maxChars).ifBlank { "暂无日志" }
    }

    /**
     * The check uses the file's byte length, but the cut counts chars. Everything up to the first
     * newline is dropped so the file never starts with a partial line; if no newline exists, the
     * whole kept tail stays.
     */
    private fun trimIfNeeded(target: File) {
        if (target.length() <= MAX_LOG_BYTES) return
        val retained = target.readText(Charsets.UTF_8).takeLast(MAX_LOG_CHARS)
        target.writeText(retained.substringAfter('\n', retained), Charsets.UTF_8)
    }

    /**
     * "token=abc" becomes "token=<redacted>", and "Password: x" keeps its separator. An http(s)
     * URL keeps its path, but its query is replaced with "?<redacted>".
     */
    private fun redact(value: String): String = value
        .replace(
            Regex("""(?i)(api[_-]?key|token|authorization|password|passwd|secret)(\s*[:=]\s*)([^\s,;]+)"""),
            "$1$2<redacted>",
        )
        .replace(Regex("""(https?://[^?\s]+)\?[^\s]+"""), "$1?<redacted>")
}
