/*
 * Manages AI skill books: a fixed set of built-in books plus custom books downloaded from GitHub,
 * all kept in private shared preferences. installFromGithub parses the link and fetches either one
 * raw file or a zip archive of the repository. It picks out skill.md, skill.json or skillbook.md
 * documents, parses each into a book, and merges the results by id into the stored custom list.
 * list joins the built-in and custom books with their stored installed flags, and installedPrompt
 * concatenates the prompts of the installed ones. Downloads are capped in size and entry count,
 * and text fields are truncated when a book is built.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AiSkillBookRepository(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * When no flag is stored, built-ins count as not installed and custom books as installed. Both
     * kinds read their flag through installedKey, so a custom book whose id equals a built-in's
     * shares that flag.
     */
    fun list(): List<AiSkillBook> = builtIns.map { builtIn ->
        builtIn.copy(installed = preferences.getBoolean(installedKey(builtIn.id), false))
    } + customBooks().map { book ->
        book.copy(installed = preferences.getBoolean(installedKey(book.id), true))
    }

    fun setInstalled(id: String, installed: Boolean) {
        // Only ids that list() currently returns can be toggled. An unknown id throws
        // IllegalArgumentException before anything is written.
        require(list().any { it.id == id }) { "找不到技能书：$id" }
        preferences.edit().putBoolean(installedKey(id), installed).apply()
    }

    /**
     * Runs on the IO dispatcher because it does blocking network and zip work. It returns only the
     * books found at this link, and throws if not one document parses.
     */
    suspend fun installFromGithub(url: String): List<AiSkillBook> = withContext(Dispatchers.IO) {
        val target = GithubTarget.parse(url)
        // A raw link yields one document keyed by its path. Any other link downloads the whole
        // archive of the ref, looking up the default branch when the link names no ref.
        val documents = if (target.isRawFile) {
            val rawPath = requireNotNull(target.path)
            listOf(rawPath to httpBytes(target.url))
        } else {
            val ref = target.ref ?: defaultBranch(target.owner, target.repo)
            val archive = httpBytes(
                "https://codeload.github.com/${target.owner}/${target.repo}/zip/$ref"
            )
            extractSkillDocuments(archive, target.path)
        }

        // runCatching turns a parse or validation failure in one document into null, so one bad
        // file is skipped instead of aborting the install.
        val installedBooks = documents
            .mapNotNull { (path, bytes) -> runCatching { parseDocument(target, path, bytes) }.getOrNull() }

        require(installedBooks.isNotEmpty()) {
            "仓库中没有找到 skill.json、SKILL.md 或技能书目录，请链接到包含技能书定义的 GitHub 仓库"
        }
        // In a map sum the right side wins, so reinstalling a repository replaces its books with
        // the same ids instead of duplicating them, while books from other sources are kept.
        val merged = customBooks().associateBy { it.id } + installedBooks.associate {
            it.id to it.copy(installed = true)
        }
        // The flags under installedKey are not touched here, so a book that was switched off
        // earlier still reads as off in list() after a reinstall.
        saveCustomBooks(merged.values.toList())
        installedBooks
    }

    /**
     * Each installed book contributes its name, version and prompt joined with no separator, and
     * books are separated by a blank line. With nothing installed the result is an empty string.
     */
    fun installedPrompt(): String {
        return list()
            .filter { it.installed }
            .joinToString("\n\n") { book ->
                "${book.name}${book.version}${book.prompt}"
            }
    }

    private fun installedKey(id: String) = "installed_$id"

    /**
     * Any failure reading the stored JSON, such as a missing required field, empties the whole
     * custom list rather than skipping one entry. A blank stored sourceUrl reads back as null,
     * matching saveCustomBooks, which writes null as an empty string.
     */
    private fun customBooks(): List<AiSkillBook> = runCatching {
        val array = JSONArray(preferences.getString(CUSTOM_BOOKS, "[]"))
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            AiSkillBook(
                id = item.getString(""),
                name = item.getString("name"),
                version = item.optString("version", "1.0.0"),
                author = item.optString("author", ""),
                description = item.optString("description", ""),
                prompt = item.getString("prompt"),
                installed = true,
                sourceUrl = item.optString("sourceUrl").ifBlank { null }
            )
        }
    }.getOrDefault(emptyList())

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so a
     * following list() already sees the new books.
     */
    private fun saveCustomBooks(books: List<AiSkillBook>) {
        val array = JSONArray()
        books.forEach { book ->
            array.put(
                JSONObject()
                    .put("", book.id)
                    .put("name", book.name)
                    .put("version", book.version)
                    .put("author", book.author)
                    .put("description", book.description)
                    .put("prompt", book.prompt)
                    .put("sourceUrl", book.sourceUrl.orEmpty())
            )
        }
        preferences.edit().putString(CUSTOM_BOOKS, array.toString()).apply()
    }

    /**
     * Any network or JSON failure, or a blank field, falls back to "main".
     */
    private fun defaultBranch(owner: String, repo: String): String = runCatching {
        JSONObject(
            String(httpBytes("https://api.github.com/repos/$owner/$repo"), Charsets.UTF_8)
        ).optString("default_branch").ifBlank { "main" }
    }.getOrDefault("main")

    /**
     * Returns the whole body of a 2xx response; any other status throws with the code as its
     * message. The address actually opened is whatever GitHubDownloadConfig.resolveFastest returns
     * for the given URL.
     */
    private fun httpBytes(url: String): ByteArray {
        val connection = (URL(GitHubDownloadConfig.resolveFastest(context, url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "CalneVia-Studio-SkillBook")
        }
        return try {
            require(connection.responseCode in 200..299) {
                connection.responseCode.toString()
            }
            // contentLengthLong is -1 when the length is not declared. An unknown length passes
            // this check and is then limited while reading.
            val contentLength = connection.contentLengthLong
            require(contentLength <= MAX_DOWNLOAD_BYTES || contentLength < 0) {
                "技能书仓库超过 32 MB 限制"
            }
            // The buffer starts at the declared length, or at 16 KiB when the length is unknown,
            // and never above 32 MiB. For example, a declared 200000-byte body preallocates 200000
            // bytes.
            connection.inputStream.use { input ->
                readAtMost(
                    input,
                    MAX_DOWNLOAD_BYTES,
                    "技能书仓库超过 32 MB 限制",
                    ((contentLength.takeIf { it > 0L } ?: 16 * 1024L).toInt())
                        .coerceAtMost(MAX_DOWNLOAD_BYTES.toInt())
                )
            }
        } finally {
            // Runs on success and when either require above throws.
            connection.disconnect()
        }
    }

    /** Reads [input] to its end, refusing with [message] as soon as it passes [limit] bytes. */
    private fun readAtMost(input: InputStream, limit: Long, message: String, initialSize: Int = 16 * 1024): ByteArray {
        val buffer = ByteArrayOutputStream(initialSize)
        val data = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(data)
            if (read < 0) break
            // The check runs before each write, so exactly limit bytes are accepted and one more
            // byte throws. With the 512 KiB document limit, 524288 bytes pass and 524289 fail.
            require(buffer.size() + read <= limit) { message }
            buffer.write(data, 0, read)
        }
        return buffer.toByteArray()
    }

    /**
     * Walks the in-memory zip entry by entry. It keeps only skill documents under requestedPath,
     * or anywhere when that is null or blank, and returns them with paths relative to the
     * archive's top folder.
     */
    private fun extractSkillDocuments(
        archive: ByteArray,
        requestedPath: String?
    ): List<Pair<String, ByteArray>> {
        val result = mutableListOf<Pair<String, ByteArray>>()
        ZipInputStream(ByteArrayInputStream(archive)).use { zip ->
            var entry = zip.nextEntry
            var count = 0
            while (entry != null) {
                // Directory entries are counted too, so more than 4096 entries of any kind abort
                // the whole extraction.
                require(++count <= MAX_ENTRY_COUNT) { "技能书仓库文件过多" }
                if (!entry.isDirectory) {
                    val cleanName = entry.name.replace('\\', '/')
                    // Drop the archive's top-level directory
                    val visiblePath = cleanName.substringAfter('/', cleanName)
                    // For example, "repo-main/docs/a/SKILL.md" becomes "docs/a/SKILL.md". With
                    // requestedPath "docs" that entry is selected, but "docs2/skill.md" is not,
                    // because of the slash in the prefix test.
                    val selected = requestedPath.isNullOrBlank() ||
                        visiblePath == requestedPath ||
                        visiblePath.startsWith("$requestedPath/")
                    // The name match ignores case, so SKILL.md and Skill.JSON are both picked.
                    val name = visiblePath.substringAfterLast('/').lowercase(Locale.ROOT)
                    if (selected && (name == "skill.md" || name == "skill.json" || name == "skillbook.md")) {
                        // Reading from the ZipInputStream stops at the end of the current entry,
                        // so each document is capped separately at 512 KiB after decompression.
                        val bytes = readAtMost(zip, MAX_DOCUMENT_BYTES.toLong(), "技能书定义文件过大")
                        result += visiblePath to bytes
                    }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        return result
    }

    /**
     * A file named skill.json is read as a JSON object. Any other file is treated as Markdown with
     * an optional header block between the first two "---" markers.
     */
    private fun parseDocument(target: GithubTarget, path: String, bytes: ByteArray): AiSkillBook {
        val sourceUrl = target.sourceUrl(path)
        val text = String(bytes, Charsets.UTF_8).trim()
        return if (path.substringAfterLast('/').equals("skill.json", true)) {
            val item = JSONObject(text)
            createBook(
                target = target,
                path = path,
                explicitId = item.optString(""),
                name = item.optString("name"),
                version = item.optString("version", "1.0.0"),
                author = item.optString("author", ""),
                description = item.optString("description", ""),
                prompt = item.optString("prompt"),
                sourceUrl = sourceUrl
            )
        } else {
            // For example, "---\nname: X\n---\nBody" gives the header "\nname: X\n" and the prompt
            // "Body". Without a header, the whole trimmed text is the prompt.
            val header = if (text.startsWith("---")) {
                text.substringAfter("---").substringBefore("---")
            } else {
                ""
            }
            val prompt = if (header.isBlank()) text else text.substringAfter("---", "").substringAfter("---", "").trim()
            // Finds the first header line that starts with the field name and a colon, ignoring
            // case and leading spaces. It returns the trimmed text after the first colon, or an
            // empty string.
            fun field(name: String) = header.lineSequence()
                .firstOrNull { it.trimStart().startsWith("$name:", ignoreCase = true) }
                ?.substringAfter(':')
                ?.trim()
                .orEmpty()
            // When the name is blank it falls back to the parent folder, so "tools/lint/SKILL.md"
            // gives "lint". A root-level "SKILL.md" has no slash and keeps its own file name.
            createBook(
                target = target,
                path = path,
                explicitId = field(""),
                name = field("name").ifBlank { path.substringBeforeLast('/').substringAfterLast('/') },
                version = field("version").ifBlank { "1.0.0" },
                author = field("author"),
                description = field("description"),
                prompt = prompt,
                sourceUrl = sourceUrl
            )
        }
    }

    private fun createBook(
        target: GithubTarget,
        path: String,
        explicitId: String,
        name: String,
        version: String,
        author: String,
        description: String,
        prompt: String,
        sourceUrl: String
    ): AiSkillBook {
        // A blank name or prompt throws with the path as its message, and installFromGithub then
        // skips that document.
        require(name.isNotBlank() && prompt.isNotBlank()) { path }
        // With owner "a", repo "b" and path "x/y/SKILL.md" this gives "github.a.b.x/y". A
        // root-level file gives "github.a.b.root". The chosen id is then lowercased, rewritten by
        // the regex and cut to 96 characters.
        val fallbackId = "github.${target.owner}.${target.repo}.${path.substringBeforeLast('/', "root")}"
        val id = explicitId.trim().ifBlank { fallbackId }.lowercase(Locale.ROOT)
            .replace(Regex(""), "-")
            .take(96)
        // Ids shorter than three characters after normalization are rejected.
        require(id.length >= 3) { "技能书 ID 无效：$id" }
        // Names and authors are cut to 80 characters, versions to 32, descriptions to 300 and
        // prompts to 80000.
        return AiSkillBook(
            id = id,
            name = name.take(80),
            version = version.take(32),
            author = author.take(80),
            description = description.take(300),
            prompt = prompt.take(MAX_PROMPT_CHARS),
            installed = true,
            sourceUrl = sourceUrl
        )
    }

    /**
     * The parsed form of a link. rawUrl is set only for raw-file links, which makes isRawFile true
     * and url return that link.
     */
    private data class GithubTarget(
        val owner: String,
        val repo: String,
        val ref: String?,
        val path: String?,
        val rawUrl: String? = null
    ) {
        val isRawFile get() = rawUrl != null
        val url get() = rawUrl.orEmpty()

        /**
         * A raw link points back to itself. Otherwise the document is linked on github.com under
         * ref, or under main when the link named no ref.
         */
        fun sourceUrl(documentPath: String) = rawUrl
            ?: "https://github.com/$owner/$repo/blob/${ref ?: "main"}/$documentPath"

        companion object {
            /**
             * Only https links are accepted, with the host compared ignoring case. A raw host
             * needs owner, repo, ref and at least one path segment. github.com needs owner and
             * repo, plus a ref after tree or blob. Anything else throws.
             */
            fun parse(value: String): GithubTarget {
                val uri = Uri.parse(value.trim())
                require(uri.scheme == "https") { "技能书链接必须使用 HTTPS" }
                if (uri.host.equals("raw.githubusercontent.com", true)) {
                    val segments = uri.pathSegments
                    require(segments.size >= 4) { "" }
                    return GithubTarget(
                        owner = segments[0],
                        repo = segments[1],
                        ref = segments[2],
                        path = segments.drop(3).joinToString("/"),
                        rawUrl = value.trim()
                    )
                }
                require(uri.host.equals("github.com", true)) { "" }
                val segments = uri.pathSegments.filter { it.isNotBlank() }
                require(segments.size >= 2) { "" }
                val owner = segments[0]
                val repo = segments[1].removeSuffix("")
                // For example, github.com/o/r/tree/dev/skills gives ref "dev" and path "skills".
                // With nothing after the ref the path is null, which means the whole repository.
                if (segments.getOrNull(2) == "tree" || segments.getOrNull(2) == "blob") {
                    require(segments.size >= 4) { "" }
                    return GithubTarget(
                        owner = owner,
                        repo = repo,
                        ref = segments[3],
                        path = segments.drop(4).joinToString("/").ifBlank { null }
                    )
                }
                // A plain repository link has no ref and no path, so installFromGithub looks up
                // the default branch and scans every folder.
                return GithubTarget(owner, repo, null, null)
            }
        }
    }

    companion object {
        private const val PREFERENCES = "calnevia_ai_skill_books"
        private const val CUSTOM_BOOKS = "custom_books"
        /**
         * Caps: 32 MiB per download, 4096 zip entries, 512 KiB per document and 80000 prompt
         * characters.
         */
        private const val MAX_DOWNLOAD_BYTES = 32L * 1024 * 1024
        private const val MAX_ENTRY_COUNT = 4_096
        private const val MAX_DOCUMENT_BYTES = 512 * 1024
        private const val MAX_PROMPT_CHARS = 80_000

        /**
         * Built-in ids are fixed. The installed value of false here is always replaced in list()
         * by the stored flag.
         */
        private val builtIns = listOf(
            AiSkillBook(
                id = "calnevia.skill.lua-android",
                name = "Lua Android 开发",
                version = "1.0.0",
                author = "CalneVia",
                description = "Lua、布局文件、Android API 和旧版 Lua Android 项目兼容语法。",
                prompt = "优先使用 Lua Android 的现有运行时和布局约定。修改代码时保持旧版 Lua Android 项目语法兼容，并说明权限、生命周期和状态栏影响。",
                installed = false
            ),
            AiSkillBook(
                id = "calnevia.skill.lua-debug",
                name = "",
                version = "1.0.0",
                author = "CalneVia",
                description = "解析运行日志、语法错误、闪退和状态栏适配问题。",
                prompt = "",
                installed = false
            ),
            AiSkillBook(
                id = "calnevia.skill.ui-design",
                name = "移动端界面设计",
                version = "1.0.0",
                author = "CalneVia",
                description = "浅紫白拟态、手机布局、可访问性和交互层级。",
                prompt = "设计界面时优先考虑手机单手操作、状态栏安全区、层级清晰和轻拟态白色视觉。避免堆叠卡片和过长说明文字。",
                installed = false
            ),
            AiSkillBook(
                id = "calnevia.skill.apk-release",
                name = "",
                version = "1.0.0",
                author = "CalneVia",
                description = "",
                prompt = "打包前检查项目入口、布局资源、权限、ABI 和签名配置。构建过程中持续报告阶段和进度，失败时保留完整日志。",
                installed = false
            ),
            AiSkillBook(
                id = "calnevia.skill.git-workflow",
                name = "",
                version = "1.0.0",
                author = "CalneVia",
                description = "",
                prompt = "",
                installed = false
            )
        )
    }
}
