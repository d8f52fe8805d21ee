/*
 * Discovers Android SDK source packages in the Google repository XML manifest and installs one
 * into an SDK directory. fetchPackages parses the manifest into Package values and checks whether
 * each is already on disk. install downloads a Package's archive into a cache file, resuming a
 * partial file when one exists. It then extracts the archive to a temporary directory and copies
 * the result into the SDK tree. Progress and stage callbacks are invoked synchronously on the
 * calling thread, which also performs all network and file work.
 */
package com.pelvavo.mobile.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** 从 Google Android 官方 repository2-3.xml 发现并安装 sources;android-NN。 */
object SdkSourceInstaller {
    private const val REPOSITORY = "https://dl.google.com/android/repository/"

    /**
     * One source package from the manifest; path uses ';' separators that map to SDK
     * subdirectories, for example "sources;android-34" to sources/android-34.
     */
    data class Package(
        val path: String,
        val displayName: String,
        val revision: String,
        val url: String,
        val sizeBytes: Long,
        val installed: Boolean
    )

    /**
     * Blocks on network I/O and XML parsing, and returns the packages sorted by path in descending
     * string order.
     */
    fun fetchPackages(sdkRoot: File): List<Package> {
        val connection = (URL(REPOSITORY + "repository2-3.xml").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        val document = connection.inputStream.use { input ->
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder()
                .parse(input)
        }
        val result = mutableListOf<Package>()
        val packages = document.getElementsByTagNameNS("*", "remotePackage")
        for (index in 0 until packages.length) {
            val node = packages.item(index) as? Element ?: continue
            val path = node.getAttribute("path")
            // Only source packages are kept; every other remotePackage entry is skipped.
            if (!path.startsWith("sources;android-")) continue
            val displayName = node.childText("display-name") ?: path
            // Joins the revision parts that are present, so major 34 and minor 0 with no micro
            // gives "34.0"; a missing revision element gives an empty string.
            val revision = node.child("revision")?.let { revision ->
                listOf("major", "minor", "micro").mapNotNull { revision.childText(it) }.joinToString(".")
            }.orEmpty()
            val archives = node.child("archives") ?: continue
            // Maps the JVM os.name property to the manifest's host-os values, with anything not
            // matching "win" or "mac" treated as linux.
            val os = System.getProperty("os.name").orEmpty().let { name ->
                when {
                    name.contains("win", true) -> "windows"
                    name.contains("mac", true) -> "macosx"
                    else -> "linux"
                }
            }
            // Prefers the archive for this host OS, falls back to one with no host-os, and skips
            // the package when neither exists.
            val archive = archives.elementChildren()
                .filter { it.localName == "archive" || it.tagName == "archive" }
                .let { list -> list.firstOrNull { it.childText("host-os") == os } ?: list.firstOrNull { it.childText("host-os") == null } }
                ?: continue
            val complete = archive.child("complete") ?: continue
            val url = complete.childText("url") ?: continue
            // A missing or non-numeric size becomes 0.
            val size = complete.childText("size")?.toLongOrNull() ?: 0L
            result += Package(
                path = path,
                displayName = displayName,
                revision = revision,
                url = REPOSITORY + url,
                sizeBytes = size,
                installed = File(sdkRoot, path.replace(';', File.separatorChar)).isDirectory
            )
        }
        return result.sortedByDescending { it.path }
    }

    fun install(
        context: Context,
        pkg: Package,
        sdkRoot: File,
        cacheRoot: File,
        onProgress: (Float) -> Unit,
        onStage: (String) -> Unit
    ) {
        cacheRoot.mkdirs()
        sdkRoot.mkdirs()
        val zip = File(cacheRoot, pkg.path.replace(';', '_') + ".zip")
        // A leftover zip in the cache is treated as a partial download, and its length becomes the
        // Range start.
        val resumeAt = if (zip.isFile) zip.length() else 0L
        val url = GitHubDownloadConfig.resolveFastest(context, pkg.url)
        var downloadTotal: Long
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            if (resumeAt > 0L) setRequestProperty("Range", "bytes=$resumeAt-")
            // Appending happens only when the server answers 206; a 200 reply to a Range request
            // rewrites the zip from byte zero.
            val append = resumeAt > 0L && responseCode == HttpURLConnection.HTTP_PARTIAL
            // A resume at the cached zip's full length is refused with 416: the zip is already whole.
            if (resumeAt > 0L && responseCode == 416) return@run
            // For a resumed download, the total adds the cached bytes, so 40 MB cached plus a 60
            // MB remaining body gives 100 MB and progress starts near 0.4.
            downloadTotal = (if (append) resumeAt else 0L) + contentLengthLong.coerceAtLeast(0L)
            onStage("正在下载")
            inputStream.use { input ->
                (if (append) FileOutputStream(zip, true) else FileOutputStream(zip)).use { output -> copyProgress(input, output, if (append) resumeAt else 0L, downloadTotal, onProgress) }
            }
        }
        onStage("正在解压")
        val temp = Files.createTempDirectory("calnevia-sdk").toFile()
        try {
            ZipInputStream(zip.inputStream().buffered()).use { archive ->
                while (true) {
                    val entry = archive.nextEntry ?: break
                    val out = File(temp, entry.name).canonicalFile
                    // Any entry whose canonical path falls outside temp aborts the whole install
                    // before anything is written to the SDK root.
                    if (!out.path.startsWith(temp.canonicalPath + File.separator) && out != temp) {
                        error("SDK 压缩包路径无效")
                    }
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { target -> archive.copyTo(target) }
                    }
                    archive.closeEntry()
                }
            }
            onStage("正在安装")
            val target = File(sdkRoot, pkg.path.replace(';', File.separatorChar))
            // When the archive holds a single top-level directory, that directory's contents
            // become the package root; otherwise the extraction root itself is used.
            val documentRoot = temp.listFiles()?.singleOrNull()?.takeIf { it.isDirectory } ?: temp
            // Any existing install is removed first, so files from an older revision do not
            // remain.
            target.deleteRecursively()
            target.parentFile?.mkdirs()
            documentRoot.copyRecursively(target, overwrite = true)
            // The zip is deleted only after a successful copy; an exception leaves it cached for a
            // later resume, while the finally block always removes temp.
            zip.delete()
            onProgress(1f)
        } finally {
            temp.deleteRecursively()
        }
    }

    private fun copyProgress(input: InputStream, output: OutputStream, initial: Long, total: Long, onProgress: (Float) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        var done = initial
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            done += read
            // With an unknown total (0), no progress is reported during the copy.
            if (total > 0) onProgress((done.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f))
        }
    }

    private fun Element.elementChildren(): List<Element> = childNodes.let { list ->
        (0 until list.length).mapNotNull { list.item(it) as? Element }
    }

    /**
     * Matches on localName or tagName so lookups work whether or not elements carry a namespace
     * prefix.
     */
    private fun Element.child(name: String): Element? = elementChildren().firstOrNull {
        it.localName == name || it.tagName == name
    }

    /**
     * Returns trimmed text, treating an absent or blank element as null.
     */
    private fun Element.childText(name: String): String? = child(name)?.textContent?.trim()?.takeIf { it.isNotBlank() }
}
