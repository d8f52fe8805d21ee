package com.pelvavo.mobile.data

import android.content.SharedPreferences
import android.system.Os
import com.pelvavo.mobile.model.StudioExtension
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.json.JSONArray
import org.json.JSONObject

class ExtensionRepository(
    private val root: File,
    private val preferences: SharedPreferences,
) {
    // Installs an Android NDK archive: unpacks the tar.gz into a staging folder, checks and links
    // its entries, writes the manifests, moves the result into place and returns the registered extension.
    private fun installAndroidNdkArchive(
        archive: File,
        extension: StudioExtension,
        onProgress: (Long, Long?) -> Unit,
    ): StudioExtension {
        val staging = File(root, ".install-ndk-${System.nanoTime()}")
        check(staging.mkdirs()) { "" }
        try {
            val target = File(staging, "payload/ndk")
            target.mkdirs()
            val canonicalTarget = target.canonicalFile
            var processedEntries = 0
            var extractedBytes = 0L
            // Top-level folder of the archive, stripped from every entry path.
            var rootPrefix: String? = null
            // Hard links are created after extraction, once their targets exist.
            val pendingHardLinks = mutableListOf<Pair<File, String>>()
            GzipCompressorInputStream(BufferedInputStream(FileInputStream(archive))).use { gzip ->
                TarArchiveInputStream(gzip).use { tar ->
                    while (true) {
                        val entry = tar.nextEntry ?: break
                        processedEntries += 1
                        require(processedEntries <= 200_000) { "Android NDK 文件数量超过限制" }
                        val rawParts = entry.name.replace('\\', '/').trim('/').split('/').filter(String::isNotBlank)
                        if (rawParts.isEmpty()) continue
                        if (rootPrefix == null) rootPrefix = rawParts.first()
                        val parts = if (rawParts.first() == rootPrefix) rawParts.drop(1) else rawParts
                        if (parts.isEmpty()) continue
                        require(parts.none { it == ".." }) { "Android NDK 压缩包路径无效" }
                        val relativePath = parts.joinToString("/")
                        val output = File(canonicalTarget, relativePath).canonicalFile
                        require(output.path.startsWith(canonicalTarget.path + File.separator)) { "" }
                        output.parentFile?.mkdirs()
                        when {
                            entry.isDirectory -> output.mkdirs()
                            entry.isSymbolicLink -> {
                                val linkTarget = entry.linkName.replace('\\', '/')
                                val resolved = File(output.parentFile, linkTarget).canonicalFile
                                require(
                                    !linkTarget.startsWith('/') &&
                                        resolved.path.startsWith(canonicalTarget.path + File.separator),
                                ) { "" }
                                output.delete()
                                Os.symlink(linkTarget, output.absolutePath)
                            }
                            entry.isLink -> pendingHardLinks += output to entry.linkName
                            entry.isFile -> {
                                output.outputStream().buffered().use { outputStream ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                                    while (true) {
                                        val read = tar.read(buffer)
                                        if (read < 0) break
                                        extractedBytes += read.toLong()
                                        require(extractedBytes <= 6L * 1024L * 1024L * 1024L) { "Android NDK 解压后超过大小限制" }
                                        outputStream.write(buffer, 0, read)
                                        if (extractedBytes % (4L * 1024L * 1024L) < read) onProgress(extractedBytes, null)
                                    }
                                }
                            }
                        }
                        if (!entry.isSymbolicLink && entry.mode > 0) {
                            runCatching { Os.chmod(output.absolutePath, entry.mode and 511) }
                        }
                    }
                }
            }
            pendingHardLinks.forEach { (output, linkName) ->
                val parts = linkName.replace('\\', '/').trim('/').split('/').filter(String::isNotBlank)
                val normalizedParts = if (parts.firstOrNull() == rootPrefix) parts.drop(1) else parts
                require(normalizedParts.isNotEmpty() && normalizedParts.none { it == ".." }) { "Android NDK 压缩包硬链接无效" }
                val resolved = File(canonicalTarget, normalizedParts.joinToString("/")).canonicalFile
                require(resolved.isFile && resolved.path.startsWith(canonicalTarget.path + File.separator)) { "" }
                output.delete()
                Os.link(resolved.absolutePath, output.absolutePath)
            }
            require(File(canonicalTarget, "ndk-build").isFile) { "Android NDK 压缩包缺少 ndk-build" }
            Os.chmod(File(canonicalTarget, "ndk-build").absolutePath, 448)
            val manifest = JSONObject()
                .put("schema", 1)
                .put("", "calnevia.ndk.android.arm64")
                .put("name", "Android NDK")
                .put("version", extension.version)
                .put("publisher", "AndroidIDE-CN / Android Open Source Project")
                .put("description", "Android ARM64 原生 NDK，提供 ndk-build、Clang、LLD、Android API 头文件与系统库。")
                .put("category", "TOOLCHAIN")
                .put("languages", JSONArray())
                .put("projectTemplates", JSONArray())
                .put("minAppVersionCode", 200)
                .put("requiredFiles", JSONArray().put("payload/ndk/ndk-build"))
                .put("executables", JSONArray().put("payload/ndk/ndk-build"))
                .put("repository", "https://github.com/AndroidIDE-CN/resource")
                .put("license", "Android NDK terms and bundled third-party notices")
            File(staging, "extension.json").writeText(manifest.toString(2))
            val extensionRoot = File(root, "calnevia.ndk.android.arm64").apply { mkdirs() }.canonicalFile
            val finalDir = File(extensionRoot, extension.version).canonicalFile
            if (finalDir.exists()) finalDir.deleteRecursively()
            check(staging.renameTo(finalDir)) { "" }
            finalDir.resolve(".installed.json").writeText(JSONObject().put("archiveSha256", sha256(archive)).put("installedAt", System.currentTimeMillis()).put("trustedPublisher", false).toString(2))
            preferences.edit().putBoolean(enabledKey("calnevia.ndk.android.arm64"), true).apply()
            invalidateInstalledManifestCache()
            onProgress(extractedBytes, null)
            return installedManifests().first { it.id == "calnevia.ndk.android.arm64" }.toStudioExtension()
        } catch (throwable: Throwable) {
            staging.deleteRecursively()
            throw throwable
        }
    }

    companion object

    private data class DownloadRange(val index: Int, val start: Long, val end: Long)
}
