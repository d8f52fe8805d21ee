package com.pelvavo.mobile.data

import android.content.Context
import com.pelvavo.mobile.model.ExtensionArtifactType
import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.ExtensionExecutionTarget
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension
import java.io.File
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONObject

class ExtensionRepository(private val context: Context) {
    private fun parseRemoteCatalog(response: JSONObject): List<StudioExtension> {
        // A response without "ok" set to true fails with the server's message, or with the
        // built-in one when the message is absent.
        require(response.optBoolean("ok")) {
            response.optString("message", "扩展目录响应无效")
        }
        val extensions = response.optJSONObject("data")?.optJSONArray("extensions")
            ?: error("扩展目录缺少 extensions")
        return buildList {
            for (index in 0 until extensions.length()) {
                val json = extensions.getJSONObject(index)
                val id = json.getString("extension_id").trim()
                // Malformed or retired IDs drop the entry silently, so one bad entry never fails
                // the whole catalog.
                if (!id.matches(EXTENSION_ID) || id in RETIRED_EXTENSION_IDS) continue
                val downloadUrl = json.getString("download_url").trim()
                    .takeIf { candidate ->
                        isHttpUrl(candidate)
                    } ?: continue
                // The checksum is lowercased before matching, so uppercase hex from the server is
                // accepted, but anything other than 64 hex characters drops the entry.
                val archiveSha256 = json.getString("archive_sha256").trim()
                    .lowercase(Locale.ROOT)
                    .takeIf { it.matches(Regex("^[0-9a-f]{64}$")) } ?: continue
                // Unknown language names are skipped instead of rejecting the entry.
                val supportedLanguages = json.optJSONArray("languages")
                    ?.let { languageArray ->
                        buildSet<ProjectLanguage> {
                            for (languageIndex in 0 until languageArray.length()) {
                                runCatching {
                                    ProjectLanguage.valueOf(languageArray.getString(languageIndex))
                                }.getOrNull()?.let(::add)
                            }
                        }
                    }.orEmpty()
                val projectTemplates = json.optJSONArray("project_templates")?.let { templateArray ->
                    (0 until templateArray.length()).map(templateArray::getString)
                }.orEmpty()
                add(
                    StudioExtension(
                        id = id,
                        name = json.getString("name"),
                        version = json.getString("version"),
                        publisher = json.getString("publisher"),
                        description = json.optString("description"),
                        category = runCatching { ExtensionCategory.valueOf(json.getString("category")) }
                            .getOrDefault(ExtensionCategory.TOOLCHAIN),
                        supportedLanguages = supportedLanguages,
                        projectTemplates = projectTemplates,
                        downloadSize = json.optLong("download_size"),
                        downloadUrl = downloadUrl,
                        archiveSha256 = archiveSha256,
                        repositoryUrl = json.optString("repository_url").takeIf { value -> value.isNotBlank() },
                        licenseSummary = json.optString("license_name").takeIf { value -> value.isNotBlank() },
                        artifactType = ExtensionArtifactType.MCEXT,
                        executionTarget = ExtensionExecutionTarget.fromId(json.optString("execution_target"))
                    )
                )
            }
        }
    }

    private fun cachedCatalogFile(): File =
        File(context.filesDir, "catalog/extensions.json")

    fun downloadAndInstall(
        extension: StudioExtension,
        onProgress: (ExtensionDownloadProgress) -> Unit = {}
    ): StudioExtension {
        require(extension.artifactType == ExtensionArtifactType.MCEXT) {
            "该扩展需要通过系统安装器安装"
        }
        val sourceUrl = requireNotNull(extension.downloadUrl) { "扩展没有下载地址" }
        onProgress(ExtensionDownloadProgress("正在测速选择线路", 0L, null))
        val downloadUrl = GitHubDownloadConfig.resolveFastest(
            context = context,
            sourceUrl = sourceUrl
        )
        val expectedSha256 = requireNotNull(extension.archiveSha256) {
            "扩展没有目录校验值"
        }
        val archive = partialDownloadFile(extension.id)
        val identityFile = partialDownloadIdentityFile(extension.id)
        // The identity binds a partial download to the app version, URL, extension
        // version, checksum and expected size.
        val downloadIdentity = listOf(
            "appVersionCode=200",
            downloadUrl,
            extension.version,
            expectedSha256,
            extension.downloadSize.toString()
        ).joinToString(separator = "\n")
        // The URL in the identity comes from resolveFastest, so picking a different mirror than
        // last time also discards any partial bytes and restarts from zero.
        if (identityFile.readTextOrNull() != downloadIdentity) {
            // Range bytes from another URL, version, or checksum belong to a different
            // artifact. Start clean and record the new identity.
            archive.delete()
            discardSegmentDownloads(extension.id)
            identityFile.parentFile?.mkdirs()
            identityFile.writeText(downloadIdentity, Charsets.UTF_8)
        }
        // When the partial archive was kept, its current length is reported so progress starts
        // from the resumed offset.
        onProgress(ExtensionDownloadProgress("正在连接下载源", archive.length(), null))
        // A failure while downloading propagates before the try block, so the partial archive and
        // its identity stay on disk for a later resume.
        downloadToFile(
            url = downloadUrl,
            output = archive,
            maxBytes = 2L shl 30
        ) { downloaded, total ->
            onProgress(ExtensionDownloadProgress("正在下载", downloaded, total))
        }
        onProgress(ExtensionDownloadProgress("正在校验下载文件", archive.length(), archive.length()))
        val actualSize = archive.length()
        // Size is checked before the digest, so a file of the wrong length is rejected without
        // hashing it.
        extensionArchiveSizeError(
            extensionName = extension.name,
            extensionVersion = extension.version,
            downloadUrl = downloadUrl,
            expectedSize = extension.downloadSize,
            actualSize = actualSize
        )?.let { reason ->
            archive.delete()
            // This throw happens outside the try/finally, so the archive must be deleted here.
            // Otherwise a retry with the same identity would resume from bad bytes. The identity
            // file is kept.
            throw IllegalStateException(reason)
        }
        val actualSha256 = sha256(archive)
        extensionArchiveDigestError(
            extensionName = extension.name,
            extensionVersion = extension.version,
            downloadUrl = downloadUrl,
            expectedSha256 = expectedSha256,
            actualSha256 = actualSha256,
            actualSize = actualSize
        )?.let { reason ->
            archive.delete()
            throw IllegalStateException(reason)
        }
        onProgress(ExtensionDownloadProgress("正在准备解压", 0L, null))
        return try {
            // This extension ID uses a dedicated installer instead of the generic archive
            // extraction.
            if (extension.id == "calnevia.ndk.android.arm64") {
                installAndroidNdkArchive(
                    archive = archive,
                    extension = extension
                ) { completedEntries, totalEntries ->
                    onProgress(
                        ExtensionDownloadProgress(
                            label = "正在安装 Android NDK",
                            current = completedEntries,
                            total = totalEntries
                        )
                    )
                }
            } else {
                installArchive(archive) { completedEntries, totalEntries ->
                    onProgress(
                        ExtensionDownloadProgress(
                            label = "正在解压扩展",
                            current = completedEntries,
                            total = totalEntries
                        )
                    )
                }
            }.also {
                // The archive still exists at this point because deletion happens only in the
                // finally block, so its length is still valid here.
                onProgress(
                    ExtensionDownloadProgress(
                        label = "安装完成",
                        current = archive.length(),
                        total = archive.length()
                    )
                )
            }
        } finally {
            // The downloaded archive is discarded whether installation succeeds or fails.
            archive.delete()
            discardSegmentDownloads(extension.id)
            identityFile.delete()
        }
    }

    /**
     * Deletes the partial archive, its identity file and any segment downloads
     * of the given extension.
     */
    fun discardPartialDownload(extensionId: String) {
        partialDownloadFile(extensionId).delete()
        partialDownloadIdentityFile(extensionId).delete()
        discardSegmentDownloads(extensionId)
    }

    fun downloadCompanionApk(
        extension: StudioExtension,
        onProgress: (ExtensionDownloadProgress) -> Unit = {}
    ): File {
        require(extension.artifactType == ExtensionArtifactType.APK) {
            "该扩展不是 APK 运行时"
        }
        // Characters outside letters, digits, '.', '_' and '-' in the ID become '-'. For example,
        // "calnevia.foo/bar" at version "1.0" gives "CalneVia-foo-bar-1.0.apk".
        val fileName = "CalneVia-${extension.id.removePrefix("calnevia.")
            .replace(Regex("[^a-zA-Z0-9._-]"), "-")}-${extension.version}.apk"
        val target = File(WorkspacePaths.exportsRoot(), fileName)
        target.parentFile?.mkdirs()
        return try {
            // A bundled asset takes precedence, and the inner return exits the function, so the
            // download URL and checksum are never consulted on this path.
            extension.embeddedAssetPath?.let { assetPath ->
                onProgress(ExtensionDownloadProgress("正在准备扩展安装包", 0L, null))
                // Copy the APK bundled in the app's assets to the export location.
                context.assets.open(assetPath).buffered().use { input ->
                    target.outputStream().buffered().use { output ->
                        val buffer = ByteArray(64 * 1_024)
                        var written = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            written += count
                            // The asset's total size is not known up front, so only the bytes
                            // written are reported.
                            onProgress(ExtensionDownloadProgress("正在准备安装", written, null))
                        }
                    }
                }
                require(target.isFile && target.length() > 0L) { "扩展安装包内容无效" }
                onProgress(ExtensionDownloadProgress("等待系统安装", target.length(), target.length()))
                return target
            }
            val sourceUrl = requireNotNull(extension.downloadUrl) { "扩展没有下载地址" }
            onProgress(ExtensionDownloadProgress("正在测速选择线路", 0L, null))
            val downloadUrl = GitHubDownloadConfig.resolveFastest(
                context = context,
                sourceUrl = sourceUrl
            )
            val expectedSha256 = requireNotNull(extension.archiveSha256) {
                "扩展没有校验值"
            }
            onProgress(ExtensionDownloadProgress("正在连接下载源", 0L, null))
            downloadToFile(
                url = downloadUrl,
                output = target,
                maxBytes = 2L shl 30
            ) { downloaded, total ->
                onProgress(ExtensionDownloadProgress("正在下载", downloaded, total))
            }
            onProgress(ExtensionDownloadProgress("正在校验安装包", target.length(), target.length()))
            val actualSha256 = sha256(target)
            // The comparison ignores case, so a checksum in either hex case matches.
            check(actualSha256.equals(expectedSha256, ignoreCase = true)) {
                "扩展安装包校验失败：${extension.name} ${extension.version}；" +
                    "URL=$downloadUrl；期望 SHA-256=$expectedSha256；" +
                    "实际 SHA-256=$actualSha256；文件大小=${target.length()} 字节"
            }
            onProgress(ExtensionDownloadProgress("等待系统安装", target.length(), target.length()))
            target
        } catch (thrown: Throwable) {
            target.delete()
            throw thrown
        }
    }
}
