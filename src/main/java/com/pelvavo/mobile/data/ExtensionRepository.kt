/*
 * Keeps the app's extensions on disk and decides which are shown, downloaded, installed and
 * exposed to builds. catalog merges the built-in list with the remote list cached by
 * refreshCatalog. downloadAndInstall fetches an archive (up to four parallel byte ranges for large
 * range-capable files, otherwise one resumable stream) and checks its size and SHA-256. It then
 * hands the archive to installArchive or to the tar.xz NDK installer, and both unpack into
 * root/<id>/<version>. installedManifests scans root once and caches the result, so each method
 * that changes installed files or enable flags calls invalidateInstalledManifestCache afterwards.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.system.Os
import android.util.Base64
import com.pelvavo.mobile.model.ExtensionArtifactType
import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.ExtensionExecutionTarget
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.io.deleteRecursively
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlin.text.Regex
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null, meaning no error, when the catalog gave no size or the sizes match. For example,
 * expected 5639408 with actual 5000000 returns the message. An expected size of 0, which
 * parseRemoteCatalog stores when download_size is absent, accepts any actual size.
 */
internal fun extensionArchiveSizeError(
    extensionName: String,
    extensionVersion: String,
    downloadUrl: String,
    expectedSize: Long,
    actualSize: Long,
): String? {
    if (expectedSize <= 0L || expectedSize == actualSize) return null
    return "扩展下载文件不完整：$extensionName $extensionVersion；URL=$downloadUrl；目录声明大小=$expectedSize 字节；实际大小=$actualSize 字节；下载可能中断或服务端文件未完整发布，已清理本地缓存，请重新下载"
}

internal fun extensionArchiveDigestError(
    extensionName: String,
    extensionVersion: String,
    downloadUrl: String,
    expectedSha256: String,
    actualSha256: String,
    actualSize: Long,
): String? {
    // Digests are compared ignoring letter case. Only a mismatch produces the message, which names
    // both digests and the file size.
    if (actualSha256.equals(expectedSha256, ignoreCase = true)) return null
    return "扩展目录摘要与服务端文件不一致：$extensionName $extensionVersion；URL=$downloadUrl；目录 SHA-256=$expectedSha256；文件 SHA-256=$actualSha256；文件大小=$actualSize 字节；请刷新扩展目录后重试"
}

/**
 * Decides whether the cached catalog is old enough to refetch. A negative maximum age is a caller
 * error and throws.
 */
fun catalogRefreshDue(cachedAtMillis: Long, nowMillis: Long, maxAgeMillis: Long): Boolean {
    require(maxAgeMillis >= 0L) { "目录刷新间隔不能为负数" }
    // A cache time of zero or less always counts as due. isCatalogRefreshDue passes 0 when no
    // cache file exists.
    if (cachedAtMillis <= 0L) return true
    // The comparison is inclusive. With a cache time of 1000, a now of 21601000 and a max age of
    // 21600000, the age equals the limit and the result is true.
    return nowMillis - cachedAtMillis >= maxAgeMillis
}

/**
 * Each installed extension lives at root/<id>/<version>/. That folder holds extension.json,
 * .installed.json and a payload folder. Folders whose names start with a dot are staging areas and
 * are skipped when listing.
 */
class ExtensionRepository(
    private val context: Context,
    private val root: File = File(context.filesDir, "extensions"),
) {
    /**
     * Holds one enabled flag per extension under the key from enabledKey. An absent key reads as
     * enabled everywhere this class reads it.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A null value means the installed state must be rescanned. installedManifests fills it and
     * invalidateInstalledManifestCache clears it. It is volatile so the unlocked read in
     * installedManifests sees a list stored by another thread.
     */
    @Volatile
    private var installedManifestCache: List<InstalledManifest>? = null

    init {
        // Failing here stops construction, so no method later runs against a missing root.
        if (!root.isDirectory && !root.mkdirs()) {
            error("无法创建扩展目录：${root.absolutePath}")
        }
    }

    /**
     * Removes retired extension folders and known incompatible versions from disk. The cache is
     * dropped last because the installed set may have shrunk.
     */
    fun cleanupRetiredExtensions() {
        removeUnsupportedExtensions()
        removeKnownIncompatibleVersions()
        invalidateInstalledManifestCache()
    }

    /**
     * Forces the next installed-state query to rescan root and re-read the enable flags.
     */
    fun invalidateInstalledState() {
        invalidateInstalledManifestCache()
    }

    /**
     * Installed extensions that are retired are hidden even when their folder still exists.
     */
    fun listExtensions(): List<StudioExtension> {
        val installed = installedManifests().filterNot { it.id in RETIRED_EXTENSION_IDS }
        val installedById = installed.associateBy { it.id }
        // A catalog entry whose builtIn flag is set is shown as-is. Any other entry is replaced by
        // its installed form when installed, which keeps the catalog's display fields but takes
        // the installed version and status.
        val catalogExtensions = catalog().map { catalogItem ->
            if (catalogItem.builtIn) {
                catalogItem
            } else {
                installedById[catalogItem.id]?.toStudioExtension(catalogItem) ?: catalogItem
            }
        }
        val catalogIds = catalogExtensions.mapTo(linkedSetOf()) { it.id }
        // Installed extensions that no catalog entry knows are appended after the catalog, built
        // from their manifests alone.
        val installedOnly = installedById.values
            .filterNot { it.id in catalogIds }
            .map { it.toStudioExtension() }
        // distinctBy keeps the first occurrence, so a catalog entry wins over an installed-only
        // entry with the same ID.
        return (catalogExtensions + installedOnly).distinctBy { it.id }
    }

    /**
     * Languages come only from extensions whose available flag is set. They are deduplicated and
     * sorted by lowercased display name, so the order does not depend on catalog order.
     */
    fun availableLanguages(): List<ProjectLanguage> = listExtensions()
        .asSequence()
        .filter { it.available }
        .flatMap { it.languages.asSequence() }
        .distinct()
        .sortedBy { it.displayName.lowercase() }
        .toList()

    /** 返回最新目录；目录刷新成功时使用远端版本和安装链接覆盖内置目录展示。 */
    fun catalog(): List<StudioExtension> {
        // Remote entries are only read from the cache file that refreshCatalog writes, so this
        // call never touches the network.
        val builtInCatalog = builtInCatalog()
        val remoteCatalog = readCachedCatalog()
        val remoteById = remoteCatalog.associateBy { it.id }
        // A remote entry replaces a built-in one only when compareVersions ranks it higher, or
        // equal under the digest rule below. Only version, size, URL, digest and artifact type are
        // taken from it. Name, description, languages and the other built-in fields stay.
        val merged = builtInCatalog.map { builtIn ->
            val remote = remoteById[builtIn.id]?.takeIf { remoteEntry ->
                val comparison = compareVersions(remoteEntry.version, builtIn.version)
                // A higher remote version is accepted without looking at digests.
                if (comparison > 0) return@takeIf true
                // 版本相同时，仅在内置校验值缺失或与远端一致时采用远端条目。
                comparison == 0 &&
                    builtIn.archiveSha256?.equals(
                    remoteEntry.archiveSha256,
                    ignoreCase = true,
                    ) != false
            }
            if (remote == null) {
                builtIn
            } else {
                builtIn.copy(
                    version = remote.version,
                    downloadSize = remote.downloadSize,
                    downloadUrl = remote.downloadUrl,
                    archiveSha256 = remote.archiveSha256,
                    artifactType = remote.artifactType,
                )
            }
        }
        // Remote entries that have no built-in counterpart and are not retired are appended after
        // the built-in ones.
        val knownIds = merged.mapTo(linkedSetOf()) { it.id }
        val remoteOnly = remoteById.values.filterNot {
            it.id in knownIds || it.id in RETIRED_EXTENSION_IDS
        }
        // distinctBy guards against duplicate IDs coming from the remote list itself. The first
        // entry for an ID wins.
        return (merged + remoteOnly).distinctBy { it.id }
    }

    /**
     * 从服务器获取最新扩展目录并写入应用私有缓存。
     */
    fun refreshCatalog(): List<StudioExtension> {
        // trimEnd('/') ensures exactly one slash before the extensions path, whatever the base
        // address ends with.
        val endpoint = "${"https://mcs.studio-catalog.example/api/v1".trimEnd('/')}/extensions"
        require(isHttpUrl(endpoint)) { "扩展目录地址无效" }
        // The connection allows 15 s to connect and 30 s between reads. The JSON Accept header
        // asks for the catalog format that parseRemoteCatalog expects.
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "CalneVia-Studio/2.0")
        }
        return try {
            // Only a 2xx status is accepted. Any other status throws before the body is read, and
            // finally still disconnects.
            require(connection.responseCode in 200..299) { "扩展目录返回 HTTP ${connection.responseCode}" }
            val bytes = connection.inputStream.use { it.readBytes() }
            // The body is fully read before this check. Anything over 2097152 bytes (2 MiB) is
            // rejected before it is parsed or cached.
            require(bytes.size <= MAX_CATALOG_BYTES) { "扩展目录内容过大" }
            // The body is parsed before anything is written, so a malformed or empty catalog
            // throws and leaves the previous cache file untouched.
            val remoteCatalog = parseRemoteCatalog(JSONObject(String(bytes, Charsets.UTF_8)))
            require(remoteCatalog.isNotEmpty()) { "服务器扩展目录为空" }
            val cacheFile = cachedCatalogFile()
            cacheFile.parentFile?.mkdirs()
            // The bytes go to a .tmp sibling first and are then renamed over the cache. When the
            // rename succeeds, readers see either the old file or the complete new one.
            val tempFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            tempFile.writeBytes(bytes)
            // If the rename fails, the temp file is copied over the cache instead. If that also
            // fails, saving is reported as an error.
            if (!tempFile.renameTo(cacheFile) && !tempFile.copyTo(cacheFile, overwrite = true).isFile) {
                error("无法保存扩展目录")
            }
            tempFile.delete()
            // The merged catalog is returned, and it already reads the freshly written cache.
            catalog()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing, unreadable or unparsable cache yields an empty list, so catalog() falls back to
     * the built-in entries alone.
     */
    private fun readCachedCatalog(): List<StudioExtension> {
        val file = cachedCatalogFile().takeIf { it.isFile } ?: return emptyList()
        return runCatching {
            parseRemoteCatalog(JSONObject(file.readText(Charsets.UTF_8)))
        }.getOrDefault(emptyList())
    }

    private fun parseRemoteCatalog(response: JSONObject): List<StudioExtension> {
        // The response must look like {ok: true, data: {extensions: [...]}}. A false or missing ok
        // throws with the server's message, or a default when there is none.
        require(response.optBoolean("ok")) {
            response.optString("message", "扩展目录响应无效")
        }
        val extensions = response.optJSONObject("data")?.optJSONArray("extensions")
            ?: error("扩展目录缺少 extensions")
        return buildList {
            for (index in 0 until extensions.length()) {
                val json = extensions.getJSONObject(index)
                // getString throws when extension_id, download_url, archive_sha256, name, version
                // or publisher is missing. That rejects the whole catalog instead of skipping one
                // entry.
                val id = json.getString("extension_id").trim()
                // An ID that fails the EXTENSION_ID pattern, or a retired ID, skips only this
                // entry.
                if (!id.matches(EXTENSION_ID) || id in RETIRED_EXTENSION_IDS) continue
                val downloadUrl = json.getString("download_url").trim()
                    .takeIf { candidate ->
                        isHttpUrl(candidate)
                    } ?: continue
                // The digest is trimmed and lowercased first, so an uppercase digest from the
                // server is accepted. It must then be exactly 64 hex characters or the entry is
                // skipped.
                val archiveSha256 = json.getString("archive_sha256").trim()
                    .lowercase(Locale.ROOT)
                    .takeIf { it.matches(Regex("^[0-9a-f]{64}$")) } ?: continue
                // Unknown language names are skipped instead of rejecting the entry.
                val supportedLanguages = json.optJSONArray("languages")
                    ?.let { languageArray ->
                        buildSet<ProjectLanguage> {
                            for (languageIndex in 0 until languageArray.length()) {
                                runCatching {
                                    // valueOf throws for a name the enum does not have.
                                    // runCatching turns that into null, so only known languages
                                    // are added.
                                    ProjectLanguage.valueOf(languageArray.getString(languageIndex))
                                }.getOrNull()?.let(::add)
                            }
                        }
                    }.orEmpty()
                // A missing project_templates array gives an empty list. The elements are read as
                // strings in array order.
                val projectTemplates = json.optJSONArray("project_templates")?.let { templateArray ->
                    (0 until templateArray.length()).map(templateArray::getString)
                }.orEmpty()
                // Each remote entry is marked as an MCEXT archive. An unknown category becomes
                // TOOLCHAIN, a missing download_size becomes 0, and blank repository or license
                // values become null.
                add(
                    StudioExtension(
                        id = id,
                        name = json.getString("name"),
                        version = json.getString("version"),
                        publisher = json.getString("publisher"),
                        description = json.optString("description"),
                        category = runCatching { ExtensionCategory.valueOf(json.getString("category")) }
                            .getOrDefault(ExtensionCategory.TOOLCHAIN),
                        languages = supportedLanguages,
                        projectTemplates = projectTemplates,
                        downloadSize = json.optLong("download_size"),
                        downloadUrl = downloadUrl,
                        archiveSha256 = archiveSha256,
                        repositoryUrl = json.optString("repository_url").takeIf { value -> value.isNotBlank() },
                        license = json.optString("license_name").takeIf { value -> value.isNotBlank() },
                        artifactType = ExtensionArtifactType.MCEXT,
                        executionTarget = ExtensionExecutionTarget.fromId(json.optString("execution_target"))
                    )
                )
            }
        }
    }

    /**
     * The modification time of this file is what isCatalogRefreshDue measures the catalog age
     * from.
     */
    private fun cachedCatalogFile(): File =
        File(context.filesDir, "catalog/extensions.json")

    /**
     * Runs the whole install path in this order. It picks a download address, then resumes or
     * restarts the partial archive and downloads it. It checks the size and then the digest,
     * installs the archive, and cleans up the partial files. onProgress receives each stage in
     * that order. The call blocks and is meant for a worker thread, where interrupts cancel it.
     */
    fun downloadAndInstall(
        extension: StudioExtension,
        onProgress: (ExtensionDownloadProgress) -> Unit = {}
    ): StudioExtension {
        // Extensions shipped as APKs go through downloadCompanionApk instead.
        require(extension.artifactType == ExtensionArtifactType.MCEXT) {
            "该扩展需要通过系统安装器安装"
        }
        val sourceUrl = requireNotNull(extension.downloadUrl) { "扩展没有下载地址" }
        onProgress(ExtensionDownloadProgress("正在测速选择线路", 0L, null))
        // The address returned here, not the catalog URL, is what gets downloaded and what the
        // identity records. If a different address is chosen later, earlier partial bytes are
        // discarded.
        val downloadUrl = GitHubDownloadConfig.resolveFastest(
            context = context,
            rawUrl = sourceUrl
        )
        val expectedSha256 = requireNotNull(extension.archiveSha256) {
            "扩展没有目录校验值"
        }
        // Both files live in the app cache directory. A failure during the download itself leaves
        // them in place so the next call can resume. The finally block further down only covers
        // the install steps.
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
        // A missing or unreadable identity file also counts as a mismatch and starts a clean
        // download.
        if (readTextOrNull(identityFile) != downloadIdentity) {
            // Range bytes from another URL, version, or checksum belong to a different
            // artifact. Start clean and record the new identity.
            archive.delete()
            discardSegmentDownloads(extension.id)
            identityFile.parentFile?.mkdirs()
            identityFile.writeText(downloadIdentity, Charsets.UTF_8)
        }
        onProgress(ExtensionDownloadProgress("正在连接下载源", archive.length(), null))
        // maxBytes is 2L shl 30, which is 2147483648 bytes (2 GiB). That matches the upper size
        // limit in installArchive.
        downloadToFile(
            url = downloadUrl,
            output = archive,
            maxBytes = 2L shl 30
        ) { downloaded, total ->
            onProgress(ExtensionDownloadProgress("正在下载", downloaded, total))
        }
        onProgress(ExtensionDownloadProgress("正在校验下载文件", archive.length(), archive.length()))
        // The size is checked before hashing, so a truncated file fails without being hashed.
        val actualSize = archive.length()
        // Either check deletes the archive but keeps the identity file. The next attempt therefore
        // starts from zero bytes under the same identity.
        extensionArchiveSizeError(
            extensionName = extension.name,
            extensionVersion = extension.version,
            downloadUrl = downloadUrl,
            expectedSize = extension.downloadSize,
            actualSize = actualSize
        )?.let { reason ->
            archive.delete()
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
            // The Android NDK package is a tar.xz rather than a zip and carries no manifest. It
            // uses its own installer, and every other ID goes through installArchive.
            if (extension.id == "calnevia.ndk.android.arm64") {
                installAndroidNdkArchive(
                    archive = archive,
                    extension = extension
                ) { completedEntries, totalEntries ->
                    onProgress(
                        ExtensionDownloadProgress(
                            stage = "正在安装 Android NDK",
                            downloadedBytes = completedEntries,
                            totalBytes = totalEntries
                        )
                    )
                }
            } else {
                installArchive(archive) { completedEntries, totalEntries ->
                    onProgress(
                        ExtensionDownloadProgress(
                            stage = "正在解压扩展",
                            downloadedBytes = completedEntries,
                            totalBytes = totalEntries
                        )
                    )
                }
            }.also {
                // This runs only after the installer returned. It also runs before finally deletes
                // the archive, so its length is still the downloaded size.
                onProgress(
                    ExtensionDownloadProgress(
                        stage = "安装完成",
                        downloadedBytes = archive.length(),
                        totalBytes = archive.length()
                    )
                )
            }
        } finally {
            // The downloaded archive is discarded whether installation succeeds or fails.
            archive.delete()
            // The identity file is removed together with the segments, so a later reinstall
            // downloads from scratch.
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

    /**
     * Produces an APK file in the workspace exports folder for the system installer. It either
     * copies the APK bundled in assets or downloads it and checks its SHA-256. There is no
     * identity file or size check here. Any failure deletes the target.
     */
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
        // The same extension and version always map to the same file name, so a previous export is
        // overwritten.
        val target = File(WorkspacePaths.exportsRoot(), fileName)
        target.parentFile?.mkdirs()
        return try {
            extension.embeddedAssetPath?.let { assetPath ->
                onProgress(ExtensionDownloadProgress("正在准备扩展安装包", 0L, null))
                // Copy the APK bundled in the app's assets to the export location.
                context.assets.open(assetPath).buffered().use { input ->
                    target.outputStream().buffered().use { output ->
                        val buffer = ByteArray(64 * 1_024)
                        // Progress carries no total because the asset length is never looked up.
                        // Every buffer of up to 64 KiB produces one report.
                        var written = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            written += count
                            onProgress(ExtensionDownloadProgress("正在准备安装", written, null))
                        }
                    }
                }
                // An asset that copied as zero bytes is rejected, and the catch below deletes the
                // file.
                require(target.isFile && target.length() > 0L) { "扩展安装包内容无效" }
                onProgress(ExtensionDownloadProgress("等待系统安装", target.length(), target.length()))
                // This return leaves the whole function and skips the download path.
                return target
            }
            val sourceUrl = requireNotNull(extension.downloadUrl) { "扩展没有下载地址" }
            onProgress(ExtensionDownloadProgress("正在测速选择线路", 0L, null))
            val downloadUrl = GitHubDownloadConfig.resolveFastest(
                context = context,
                rawUrl = sourceUrl
            )
            val expectedSha256 = requireNotNull(extension.archiveSha256) {
                "扩展没有校验值"
            }
            onProgress(ExtensionDownloadProgress("正在连接下载源", 0L, null))
            // If the target already exists from an earlier export, downloadToFile resumes from its
            // length rather than starting over.
            downloadToFile(
                url = downloadUrl,
                output = target,
                maxBytes = 2L shl 30
            ) { downloaded, total ->
                onProgress(ExtensionDownloadProgress("正在下载", downloaded, total))
            }
            onProgress(ExtensionDownloadProgress("正在校验安装包", target.length(), target.length()))
            val actualSha256 = sha256(target)
            // A mismatch throws into the catch below, which deletes the downloaded APK so a bad
            // file is never left for installation.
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

    /**
     * Installs a zip extension. It extracts into a fresh dot-prefixed staging folder, then checks
     * the manifest, the payload files and the optional signature. It then moves the folder to
     * root/<id>/<version>, records install metadata, prepares executables and enables the
     * extension. An exception deletes the staging folder.
     */
    fun installArchive(
        archive: File,
        onExtractProgress: (processed: Long, total: Long) -> Unit,
    ): StudioExtension {
        require(archive.isFile) { "扩展包不存在" }
        // Accepts sizes from 1 byte up to 2147483648 bytes (2 GiB), both inclusive. An empty file
        // is rejected.
        require(archive.length() in 1..(2L * 1024 * 1024 * 1024)) { "扩展包大小无效或超过限制" }
        // nanoTime gives each attempt its own folder. The leading dot keeps installedManifests
        // from listing it while extraction runs.
        val temp = File(root, ".install-${System.nanoTime()}").also { check(it.mkdirs()) { "" } }
        try {
            extractSafely(archive, temp, onExtractProgress)
            val manifestFile = File(temp, "extension.json")
            require(manifestFile.isFile) { "" }
            // The raw bytes are kept because the signature is verified over exactly these bytes,
            // not over the parsed object.
            val manifestBytes = manifestFile.readBytes()
            val manifest = ExtensionManifest.parse(manifestBytes)
            require(EXTENSION_ID.matches(manifest.id)) { "" }
            // catalog() here includes cached remote entries. An archive is accepted only for IDs
            // that the built-in or cached catalog lists.
            require(catalog().any { it.id == manifest.id }) { "该扩展未在扩展目录中发布：${manifest.id}" }
            // The manifest's minimum app version must not exceed the version code read from the
            // package manager.
            require(manifest.minAppVersionCode <= appVersionCode()) { "该扩展需要更新版本的 CalneVia Studio，请先更新应用" }
            validatePayload(temp, manifest)
            val signature = verifySignature(temp, manifest, manifestBytes)
            val target = File(root, manifest.id).canonicalFile
            // Canonical paths are compared with a separator appended. The folder must sit strictly
            // inside root, and a sibling such as root-other cannot pass as a prefix.
            require(target.path.startsWith(root.canonicalFile.path + File.separator)) { "扩展目录无效" }
            target.mkdirs()
            val versioned = File(target, manifest.version).canonicalFile
            // The version string is not pattern-checked, so this check is what rejects a version
            // that resolves outside the extension folder, such as ../other.
            require(versioned.path.startsWith(target.path + File.separator)) { "扩展版本目录无效" }
            // Reinstalling the same version replaces it. Other versions of the same ID stay, and
            // queries pick the highest.
            if (versioned.exists()) versioned.deleteRecursively()
            // A rename is tried first. If it fails, the tree is copied and the leftover staging
            // folder is deleted on the next line.
            check(temp.renameTo(versioned) || temp.copyRecursively(versioned, overwrite = true)) { "" }
            if (temp.exists()) temp.deleteRecursively()
            // Records the whole-archive digest, which hasCatalogUpdate later compares with the
            // catalog digest. It also records the signature result that installedManifests reads
            // back.
            File(versioned, ".installed.json").writeText(
                JSONObject()
                    .put("archiveSha256", sha256(archive))
                    .put("installedAt", System.currentTimeMillis())
                    .put("trustedPublisher", signature.trusted)
                    .put("publisherFingerprint", signature.fingerprint)
                    .toString(2),
                Charsets.UTF_8,
            )
            // With this version in place, listed incompatible versions of the same ID are removed,
            // except this one if it is itself listed.
            removeKnownIncompatibleVersions(manifest.id, manifest.version)
            manifest.executableFiles.forEach { relative ->
                val file = safeManifestFile(versioned, relative)
                // Unlike repairInstalledExecutables, a missing executable or a failed chmod throws
                // here.
                require(file.isFile) { "扩展可执行文件不存在：$relative" }
                normalizeExecutableScript(file)
                // 448 == 0700: owner may read, write and execute
                check(runCatching { Os.chmod(file.absolutePath, 448) }.isSuccess) { "无法设置扩展可执行权限：$relative" }
            }
            // An install always re-enables the extension, even if the user had disabled it before.
            preferences.edit().putBoolean(enabledKey(manifest.id), true).apply()
            invalidateInstalledManifestCache()
            // The cache is rebuilt, and the entry returned is whatever version installedManifests
            // picks for this ID, which is the highest version folder. If that folder's manifest
            // does not parse, first() throws.
            return installedManifests().first { it.id == manifest.id }.toStudioExtension()
        } catch (error: Throwable) {
            temp.deleteRecursively()
            throw error
        }
    }

    /**
     * At least one version folder must exist for the ID. The cache is dropped so the next scan
     * reads the new flag.
     */
    fun setEnabled(id: String, enabled: Boolean) {
        require(installedDirectory(id) != null) { "" }
        preferences.edit().putBoolean(enabledKey(id), enabled).apply()
        invalidateInstalledManifestCache()
    }

    /**
     * Deletes every version of the ID and returns false when nothing was there. The enable flag is
     * removed only when deletion succeeded fully, so the ID then reads as enabled by default.
     */
    fun uninstall(id: String): Boolean {
        val directory = File(root, id).canonicalFile
        // The canonical containment check keeps an ID with path components from deleting anything
        // outside root.
        require(directory.path.startsWith(root.canonicalFile.path + File.separator)) { "扩展目录无效" }
        if (!directory.exists()) return false
        val removed = directory.deleteRecursively()
        if (removed) {
            preferences.edit().remove(enabledKey(id)).apply()
            invalidateInstalledManifestCache()
        }
        return removed
    }

    /**
     * Resolves a file inside the newest version folder of an extension. A missing extension throws
     * with its catalog name, or its ID when the catalog lacks it.
     */
    fun requirePayload(extensionId: String, relativePath: String): File {
        val directory = checkNotNull(installedDirectory(extensionId)) { extensionName(extensionId) }
        val relative = relativePath.replace('\\', '/').trimStart(*charArrayOf())
        require(relative.isNotBlank() && relative.split(*charArrayOf()).none { it == ".." }) { "扩展文件路径无效" }
        val file = File(directory, relative).canonicalFile
        // The file must exist and stay inside the version folder after symlinks are resolved by
        // canonicalFile.
        require(file.path.startsWith(directory.canonicalFile.path + File.separator) && file.isFile) { "扩展环境不完整：$relativePath" }
        // The disabled check runs after the file checks, so a missing file is reported ahead of a
        // disabled extension.
        require(preferences.getBoolean(enabledKey(extensionId), true)) { "扩展已停用：$extensionId" }
        return file
    }

    /**
     * Measures the age from the cache file's modification time, or 0 when there is no file, which
     * always counts as due. The default age of 21600000 ms is six hours.
     */
    fun isCatalogRefreshDue(
        nowMillis: Long = System.currentTimeMillis(),
        maxAgeMillis: Long = 21600000L,
    ): Boolean = catalogRefreshDue(
        cachedCatalogFile().takeIf(File::isFile)?.lastModified() ?: 0L,
        nowMillis,
        maxAgeMillis,
    )

    /**
     * Null when the extension has no version folder, or when its newest version has no payload
     * folder.
     */
    fun payloadDirectory(extensionId: String): File? = installedDirectory(extensionId)
        ?.resolve("payload")
        ?.takeIf(File::isDirectory)

    /**
     * Bin folders come from environmentBinManifests, which also admits the common terminal tools
     * for any language. The library and include queries below do not include those tools.
     */
    fun enabledEnvironmentBinDirectories(language: ProjectLanguage? = null): List<File> = environmentBinManifests(language)
        .map { File(it.root, "payload/bin") }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    /**
     * Same list without environments whose manifest declares the Android-native execution target.
     */
    fun enabledLinuxEnvironmentBinDirectories(language: ProjectLanguage? = null): List<File> = environmentBinManifests(language)
        .filter { it.manifest.executionTarget != ExtensionExecutionTarget.ANDROID_NATIVE }
        .map { File(it.root, "payload/bin") }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    /**
     * Library directories of enabled environments whose execution target is not Android-native.
     */
    fun enabledLinuxEnvironmentLibraryDirectories(language: ProjectLanguage? = null): List<File> = environmentManifests(language)
        .filter { it.manifest.executionTarget != ExtensionExecutionTarget.ANDROID_NATIVE }
        .map { File(it.root, "payload/lib") }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    /**
     * Only payload/lib per environment. enabledEnvironmentLibraryDirectories also adds sysroot and
     * clang runtime folders.
     */
    fun enabledEnvironmentLibDirectories(language: ProjectLanguage? = null): List<File> = environmentManifests(language)
        .map { File(it.root, "payload/lib") }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    /**
     * Lists fixed candidates for a top-level sysroot and for one nested under ndk, plus the
     * include folder of every lib/clang subfolder. The isDirectory filter then keeps only folders
     * that exist, in this order per environment.
     */
    fun enabledEnvironmentIncludeDirectories(language: ProjectLanguage? = null): List<File> = environmentManifests(language)
        .flatMap { environment ->
            val payload = File(environment.root, "payload")
            buildList {
                add(File(payload, "include"))
                add(File(payload, "include/c++/v1"))
                add(File(payload, "sysroot/usr/include"))
                add(File(payload, "sysroot/usr/include/aarch64-linux-android"))
                add(File(payload, "ndk/sysroot/usr/include"))
                add(File(payload, "ndk/sysroot/usr/include/aarch64-linux-android"))
                // listFiles returns null when lib/clang is missing, and orEmpty turns that into no
                // entries.
                File(payload, "lib/clang").listFiles().orEmpty().filter(File::isDirectory).forEach { add(File(it, "include")) }
            }
        }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    /**
     * Built the same way as the include list: fixed candidates per environment plus lib/linux
     * under each clang subfolder, filtered to existing folders and deduplicated by absolute path.
     */
    fun enabledEnvironmentLibraryDirectories(language: ProjectLanguage? = null): List<File> = environmentManifests(language)
        .flatMap { installed ->
            val payload = File(installed.root, "payload")
            buildList {
            add(File(payload, "lib"))
            add(File(payload, "sysroot/usr/lib/aarch64-linux-android"))
            add(File(payload, "sysroot/usr/lib/arm64-v8a"))
            add(File(payload, "ndk/sysroot/usr/lib/aarch64-linux-android"))
            add(File(payload, "ndk/sysroot/usr/lib/arm64-v8a"))
            add(File(payload, "lib/rustlib/aarch64-linux-android/lib"))
            File(payload, "lib/clang").listFiles()
                ?.filter(File::isDirectory)
                ?.forEach { add(File(it, "lib/linux")) }
        } }
        .filter(File::isDirectory)
        .distinctBy(File::getAbsolutePath)

    /**
     * Returns the first existing sysroot, checking payload/sysroot before payload/ndk/sysroot
     * within each environment. Across environments the order of installedManifests decides, and
     * that follows root.listFiles.
     */
    fun enabledEnvironmentSysroot(language: ProjectLanguage? = null): File? = environmentManifests(language).asSequence()
        .mapNotNull { installed ->
            listOf(File(installed.root, "payload/sysroot"), File(installed.root, "payload/ndk/sysroot"))
                .firstOrNull(File::isDirectory)
        }
        .firstOrNull()

    /**
     * exists accepts both files and folders. The first environment in list order whose payload has
     * the path wins.
     */
    fun enabledEnvironmentConfigFile(relativePath: String, language: ProjectLanguage? = null): File? = environmentManifests(language).asSequence()
        .map { File(it.root, "payload/$relativePath") }
        .firstOrNull(File::exists)

    /**
     * Only installs that are both enabled and environment-ready count. A null language keeps all
     * of them, and otherwise only the library IDs mapped for that language are kept.
     */
    private fun environmentManifests(language: ProjectLanguage?): List<InstalledManifest> {
        val available = installedManifests().filter { it.enabled && it.environmentReady }
        val selected = environmentLibraryExtensionIds(language) ?: return available
        return available.filter { it.id in selected }
    }

    private fun environmentBinManifests(language: ProjectLanguage?): List<InstalledManifest> {
        val available = installedManifests().filter { it.enabled && it.environmentReady }
        val selected = environmentExtensionIds(language) ?: return available
        // The terminal tools named in COMMON_TERMINAL_EXTENSION_IDS are added to every language's
        // bin path.
        return available.filter { it.id in selected || it.id in COMMON_TERMINAL_EXTENSION_IDS }
    }

    /**
     * Maps each project language to the extension IDs its builds need, and null means no filter.
     * The when is used as an expression over the enum plus null, so adding a language needs a new
     * branch here.
     */
    internal fun environmentExtensionIds(language: ProjectLanguage?): Set<String>? = when (language) {
        ProjectLanguage.PYTHON_SCRIPT -> setOf("calnevia.runtime.python")
        ProjectLanguage.JAVASCRIPT_SCRIPT -> setOf("calnevia.runtime.nodejs")
        ProjectLanguage.PHP_WEB -> setOf("calnevia.runtime.php.web", "calnevia.runtime.nodejs")
        ProjectLanguage.FLUTTER_APP -> setOf("calnevia.runtime.flutter")
        ProjectLanguage.LUA_ANDROID -> setOf("calnevia.lua.android")
        ProjectLanguage.GO_CONSOLE -> setOf("calnevia.runtime.golang")
        ProjectLanguage.RUST_CONSOLE -> setOf("calnevia.runtime.rust", "calnevia.toolchain.clang")
        ProjectLanguage.C_CONSOLE, ProjectLanguage.CPP_CONSOLE -> setOf("calnevia.toolchain.clang")
        ProjectLanguage.JAVA_ANDROID -> setOf("calnevia.android.gradle.runtime", "calnevia.runtime.openjdk")
        null -> null
    }

    // PHP projects take their libraries only from the PHP extension, not from Node.js.
    internal fun environmentLibraryExtensionIds(language: ProjectLanguage?): Set<String>? =
        if (language == ProjectLanguage.PHP_WEB) setOf("calnevia.runtime.php.web") else environmentExtensionIds(language)

    /**
     * Serves the cached list when present. Otherwise it scans root under the lock, so only one
     * thread scans at a time. Each non-dot folder contributes its highest version folder by
     * compareVersions, with newer modification time breaking ties. Folders without extension.json,
     * or with one that fails to parse, are left out. The scan also rewrites scripts and
     * permissions through repairInstalledExecutables.
     */
    private fun installedManifests(): List<InstalledManifest> {
        installedManifestCache?.let { return it }
        return synchronized(this) {
            // Checked again inside the lock because another thread may have filled the cache while
            // this one waited.
            installedManifestCache?.let { return it }
            (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory && !it.name.startsWith('.') }
            .mapNotNull { extensionDirectory ->
                val versionDirectory = extensionDirectory.listFiles()
                    ?.filter(File::isDirectory)
                    ?.maxWithOrNull { left, right ->
                        compareVersions(left.name, right.name).takeIf { it != 0 }
                            ?: left.lastModified().compareTo(right.lastModified())
                    }
                    ?: return@mapNotNull null
                val manifestFile = File(versionDirectory, "extension.json")
                if (!manifestFile.isFile) return@mapNotNull null
                runCatching {
                    val manifest = ExtensionManifest.parse(manifestFile.readBytes())
                    val installFile = File(versionDirectory, ".installed.json").takeIf(File::isFile)
                    val install = installFile?.let { JSONObject(it.readText(Charsets.UTF_8)) }
                    // A missing .installed.json, or missing fields in it, reads as untrusted with
                    // no fingerprint and no archive digest.
                    InstalledManifest(
                        manifest = manifest,
                        root = versionDirectory,
                        enabled = preferences.getBoolean(enabledKey(manifest.id), true),
                        environmentReady = runCatching {
                            validateRuntimePayload(versionDirectory, manifest)
                            repairInstalledExecutables(versionDirectory, manifest)
                        }.isSuccess,
                        trustedPublisher = install?.optBoolean("trustedPublisher", false) ?: false,
                        publisherFingerprint = install?.optString("publisherFingerprint")
                            ?.takeIf(String::isNotBlank),
                        installedArchiveSha256 = install?.optString("archiveSha256")
                            ?.takeIf(String::isNotBlank)
                    )
                }.getOrNull()
            }
            .also {
                // The list is cached even when it is empty, so an empty root is not rescanned
                // until the cache is invalidated.
                installedManifestCache = it
            }
        }
    }

    private fun invalidateInstalledManifestCache() {
        installedManifestCache = null
    }

    /**
     * Checks only that files are present. File hashes are checked once, by validatePayload at
     * install time.
     */
    private fun validateRuntimePayload(root: File, manifest: ExtensionManifest) {
        (manifest.requiredFiles + manifest.executableFiles).distinct().forEach { relative ->
            require(safeManifestFile(root, relative).isFile) { "扩展环境缺少 $relative" }
        }
        validateClangStaticRuntime(root, manifest)
    }

    // Only declared executable-file entries are touched: scripts get normalized line
    // endings and are marked owner-executable; chmod failures are ignored.
    private fun repairInstalledExecutables(root: File, manifest: ExtensionManifest) {
        manifest.executableFiles.forEach { relative ->
            val file = safeManifestFile(root, relative)
            normalizeExecutableScript(file)
            // "700" parsed in base 8 is 448, the same owner-only mode that installArchive sets.
            runCatching { Os.chmod(file.absolutePath, "700".toInt(8)) }
        }
        // The launcher patch applies only to the PHP extension's ID.
        if (manifest.id == "calnevia.runtime.php.web") repairPhpLauncher(root)
    }

    /**
     * Only files between 1 byte and 2 MiB whose first two bytes are #! are treated as scripts.
     * Binaries and larger files are left untouched.
     */
    private fun normalizeExecutableScript(file: File) {
        if (!file.isFile || file.length() !in 1L..(2L * 1024L * 1024L)) return
        val bytes = file.readBytes()
        if (bytes.size < 2 || bytes[0] != '#'.code.toByte() || bytes[1] != '!'.code.toByte()) return
        val original = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return
        // CRLF pairs are replaced before lone CRs, so "a\r\nb\r" becomes "a\nb\n" rather than
        // gaining blank lines. The file is rewritten only when something changed.
        val normalized = original.replace("\r\n", "\n").replace('\r', '\n')
        if (normalized != original) file.writeText(normalized, Charsets.UTF_8)
    }

    /**
     * Lets the PHP launcher's PHPRC and PHP_INI_SCAN_DIR be overridden from the environment. It
     * first rewrites the fixed exports in place; if neither override appears afterwards, it
     * inserts both exports just before the exec line.
     */
    private fun repairPhpLauncher(root: File) {
        val launcher = File(root, "payload/bin/php")
        if (!launcher.isFile || launcher.length() > 2L * 1024L * 1024L) return
        val original = runCatching { launcher.readText(Charsets.UTF_8) }.getOrNull() ?: return
        if (!original.startsWith("#!")) return
        // With ":-", an unset or empty CALNEVIA_PHP_INI falls back to $PREFIX/etc/php. With "-",
        // only an unset CALNEVIA_PHP_INI_SCAN_DIR falls back, so an empty value clears the scan
        // dir.
        var repaired = original.replace("\r\n", "\n").replace('\r', '\n')
            .replace(
                "export PHPRC=\"\$PREFIX/etc/php\"",
                "export PHPRC=\"\${CALNEVIA_PHP_INI:-\$PREFIX/etc/php}\""
            )
            .replace(
                "export PHP_INI_SCAN_DIR=\"\$PREFIX/etc/php/conf.d\"",
                "export PHP_INI_SCAN_DIR=\"\${CALNEVIA_PHP_INI_SCAN_DIR-\$PREFIX/etc/php/conf.d}\""
            )
        // Once an override is present, the exec line is left alone. A second scan therefore
        // produces the same text and writes nothing.
        if (!repaired.contains("CALNEVIA_PHP_INI")) {
            repaired = repaired.replace(
                "exec \"\$BIN_DIR/.php-real\"",
                "export PHPRC=\"\${CALNEVIA_PHP_INI:-\$PREFIX/etc/php}\"\n" +
                    "export PHP_INI_SCAN_DIR=\"\${CALNEVIA_PHP_INI_SCAN_DIR-\$PREFIX/etc/php/conf.d}\"\n" +
                    "exec \"\$BIN_DIR/.php-real\""
            )
        }
        if (repaired != original) launcher.writeText(repaired, Charsets.UTF_8)
    }

    /**
     * Deletes each retired ID's folder and its enable flag. deleteRecursively returns without
     * error when the folder does not exist.
     */
    private fun removeUnsupportedExtensions() = RETIRED_EXTENSION_IDS.forEach { id ->
        root.resolve(id).deleteRecursively()
        preferences.edit().remove(enabledKey(id)).apply()
    }

    /**
     * Uses the same highest-version choice as installedManifests but does not require a manifest.
     * Returns null when the ID folder is missing or has no subfolders.
     */
    private fun installedDirectory(id: String): File? = root.resolve(id)
        .listFiles()
        ?.filter(File::isDirectory)
        ?.maxWithOrNull { left, right ->
            compareVersions(left.name, right.name).takeIf { it != 0 }
                ?: left.lastModified().compareTo(right.lastModified())
        }


    /**
     * Extracts a zip in two passes. ZipFile reads the central directory for a duplicate-name check
     * and the declared total size. ZipInputStream then streams the entries in file order and
     * writes them. At most 65536 entries and 4 GiB of written bytes are allowed, and each path
     * must resolve inside destination.
     */
    private fun extractSafely(
        archive: File,
        destination: File,
        onProgress: (currentBytes: Long, totalBytes: Long) -> Unit
    ) {
        val entries = ZipFile(archive).use { zip -> zip.entries().asSequence().toList() }
        // A name that appears twice is rejected, since the later copy would overwrite the earlier
        // one during streaming. Names are compared exactly as stored.
        entries.groupingBy { it.name }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
            throw IllegalArgumentException("${duplicate.key}，请重新下载发布包")
        }
        // Unknown sizes, reported as -1, count as 0. The total is at least 1, so callers always
        // get a positive total even for an archive of empty files.
        val totalBytes = entries
            .filterNot { it.isDirectory }
            .sumOf { it.size.coerceAtLeast(0L) }
            .coerceAtLeast(1L)
        var writtenBytes = 0L
        var lastProgressBytes = 0L
        var lastProgressNanos = System.nanoTime()
        onProgress(0L, totalBytes)
        ZipInputStream(archive.inputStream().buffered(EXTRACT_BUFFER_BYTES)).use { input ->
            var entryCount = 0
            while (true) {
                val entry = input.nextEntry ?: break
                entryCount += 1
                if (entryCount > MAX_ZIP_ENTRY_COUNT) throw IllegalArgumentException("扩展包文件数量超过限制")
                val cleanName = entry.name.replace('\\', '/').trimStart(*charArrayOf())
                if (cleanName.isBlank() || cleanName.split(*charArrayOf()).contains("..")) throw IllegalArgumentException("")
                val target = File(destination, cleanName).canonicalFile
                // The canonical target must lie strictly inside destination, so an entry resolving
                // outside it aborts extraction.
                if (!target.path.startsWith(destination.canonicalFile.path + File.separator)) throw IllegalArgumentException("")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().buffered(EXTRACT_BUFFER_BYTES).use { out ->
                        val buffer = ByteArray(EXTRACT_BUFFER_BYTES)
                        while (true) {
                            // The interrupt is checked per buffer, so cancelling the worker thread
                            // stops extraction within one 8 KiB read.
                            if (Thread.currentThread().isInterrupted) throw InterruptedException("扩展安装已暂停")
                            val read = input.read(buffer)
                            if (read < 0) break
                            writtenBytes += read
                            // The limit counts bytes actually written, not declared sizes. An
                            // entry that understates its size still stops at 4294967296 bytes.
                            if (writtenBytes > DEFAULT_UNPACKED_BYTES) throw IllegalArgumentException("扩展解压后超过大小限制")
                            out.write(buffer, 0, read)
                            val now = System.nanoTime()
                            // Reports after 256 KiB or 150 ms since the last report, and when the
                            // declared total is reached. With 8 KiB reads that is about every 32nd
                            // read, unless time triggers first.
                            if (writtenBytes - lastProgressBytes >= PROGRESS_MIN_BYTE_STEP ||
                                now - lastProgressNanos >= PROGRESS_MIN_DELAY_NANOS ||
                                writtenBytes >= totalBytes
                            ) {
                                onProgress(writtenBytes, totalBytes)
                                lastProgressBytes = writtenBytes
                                lastProgressNanos = now
                            }
                        }
                    }
                }
                input.closeEntry()
            }
        }
        // A final report is always sent. writtenBytes can exceed totalBytes when declared sizes
        // were unknown or too small.
        onProgress(writtenBytes, totalBytes)
    }

    /**
     * The install-time check. Every required file must exist, and every path in the manifest's
     * files map must exist and match its SHA-256, ignoring case. The clang-specific check runs
     * last.
     */
    private fun validatePayload(root: File, manifest: ExtensionManifest) {
        manifest.requiredFiles.forEach { relative ->
            if (!safeManifestFile(root, relative).isFile) throw IllegalArgumentException("$relative")
        }
        manifest.fileHashes.forEach { (relative, expectedHash) ->
            val file = safeManifestFile(root, relative)
            if (!file.isFile) throw IllegalArgumentException("$relative")
            if (!sha256(file).equals(expectedHash, ignoreCase = true)) throw IllegalArgumentException("$relative")
        }
        validateClangStaticRuntime(root, manifest)
    }

    /**
     * Only the clang toolchain ID is checked. The three static C++ runtime archives in
     * CPP_STATIC_RUNTIME_FILES must exist, both at install and at every scan.
     */
    private fun validateClangStaticRuntime(root: File, manifest: ExtensionManifest) {
        if (manifest.id != "calnevia.toolchain.clang") return
        CPP_STATIC_RUNTIME_FILES.forEach { relative ->
            if (!safeManifestFile(root, relative).isFile) throw IllegalArgumentException("$relative")
        }
    }

    /**
     * Backslashes become slashes before resolving. canonicalFile also resolves symlinks, so a
     * manifest path whose link points outside root fails the prefix check.
     */
    private fun safeManifestFile(root: File, relative: String): File {
        val cleanName = relative.replace('\\', '/').trimStart(*charArrayOf())
        if (cleanName.isBlank() || cleanName.split(*charArrayOf()).contains("..")) throw IllegalArgumentException("扩展清单路径无效")
        val target = File(root, cleanName).canonicalFile
        if (!target.path.startsWith(root.canonicalFile.path + File.separator)) throw IllegalArgumentException("")
        return target
    }

    /**
     * Without a publisher key in the manifest, the install proceeds as untrusted with no
     * fingerprint. With a key, signature.sig must exist and verify over the exact extension.json
     * bytes, and any failure throws and aborts the install.
     */
    private fun verifySignature(root: File, manifest: ExtensionManifest, manifestBytes: ByteArray): SignatureStatus {
        val publicKey = manifest.publisherPublicKey ?: return SignatureStatus(false, null)
        if (manifest.signatureAlgorithm != "") throw IllegalArgumentException("不支持的扩展签名算法")
        val signatureFile = File(root, "signature.sig")
        if (!signatureFile.isFile) throw IllegalArgumentException("扩展声明了发布者密钥但缺少签名")
        val keyBytes = Base64.decode(publicKey, Base64.DEFAULT)
        val key = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(keyBytes))
        val signatureBytes = signatureFile.readBytes()
        // The signature file may hold Base64 text or raw bytes. If Base64 decoding throws, the
        // bytes are used as they are.
        val rawSignature = runCatching { Base64.decode(signatureBytes, Base64.DEFAULT) }.getOrDefault(signatureBytes)
        val signature = Signature.getInstance("")
        signature.initVerify(key)
        signature.update(manifestBytes)
        if (!signature.verify(rawSignature)) throw IllegalArgumentException("扩展发布者签名无效")
        val publisherId = sha256(keyBytes).chunked(2).take(12).joinToString(":")
        return SignatureStatus(true, publisherId)
    }

    /**
     * Segmented download is tried only when output is empty, because segments cannot continue a
     * single partly written file. An IOException from it falls back to the single stream. An
     * interrupt is rethrown so a cancel does not become a retry, and other exceptions such as the
     * size limit also propagate.
     */
    private fun downloadToFile(url: String, output: File, maxBytes: Long, onProgress: (downloadedBytes: Long, totalBytes: Long?) -> Unit) {
        output.parentFile?.mkdirs()
        if (output.length() == 0L) {
            try {
                if (downloadInSegments(url, output, maxBytes, onProgress)) return
            } catch (cancelled: InterruptedException) {
                throw cancelled
            } catch (failed: IOException) {
                // 分段下载失败时改用普通流式下载兜底。
            }
        }
        downloadToFileSingle(url, output, maxBytes, onProgress)
    }

    /**
     * Returns false, letting the caller stream instead, when a one-byte range probe gets no 206
     * with a total, or when the file is under 16 MiB. Otherwise it splits the file into up to four
     * ranges and downloads each into its own part file in parallel. The parts are then
     * concatenated into output.
     */
    private fun downloadInSegments(url: String, output: File, maxBytes: Long, onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit): Boolean {
        val probe = probeRangeDownload(url) ?: return false
        if (probe.totalBytes < LARGE_DOWNLOAD_BYTES) return false
        if (probe.totalBytes > maxBytes) throw IllegalArgumentException("扩展下载超过大小限制")
        val partDir = segmentDownloadDirectory(output)
        partDir.mkdirs()
        val segmentCount = RANGE_DOWNLOAD_CONCURRENCY
        // This is ceiling division. For example, 20000001 bytes over 4 segments gives 5000001 per
        // segment. The ranges then start at 0, 5000001, 10000002 and 15000003, and the last end is
        // clamped to 20000000.
        val segmentSize = (probe.totalBytes + segmentCount - 1) / segmentCount
        val ranges = (0 until segmentCount).mapNotNull { index ->
            val start = index.toLong() * segmentSize
            val end = ((start + segmentSize) - 1L).coerceAtMost(probe.totalBytes - 1L)
            if (start > end) null else DownloadRange(index, start, end)
        }
        // Part files left by an earlier attempt are reused. A part longer than its range is
        // deleted, and the rest count toward the starting progress so the bar resumes where it
        // stopped.
        var existingProgress = 0L
        ranges.forEach { range ->
            val part = File(partDir, "segment-${range.index}.part")
            val expectedLength = range.end - range.start + 1L
            if (part.length() > expectedLength) part.delete()
            existingProgress += part.length()
        }
        // Shared by all segment threads, so each report carries the overall byte count rather than
        // one segment's.
        val downloadedBytes = AtomicLong(existingProgress)
        val progressLock = Any()
        var lastProgressBytes = downloadedBytes.get()
        var lastProgressNanos = System.nanoTime()
        onProgress(lastProgressBytes, probe.totalBytes)

        // One thread per range. shutdownNow in finally interrupts any still running, and their
        // interrupt checks turn that into InterruptedException.
        val executor = Executors.newFixedThreadPool(ranges.size)
        try {
            ranges.map { range ->
                executor.submit {
                    var lastError: IOException? = null
                    // Each segment gets up to three attempts, pausing 250 ms and then 500 ms
                    // between them. Only an IOException is retried, and each retry resumes from
                    // the part file's current length.
                    repeat(SEGMENT_RETRY_COUNT) { attempt ->
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("扩展下载已暂停")
                        try {
                            // Each attempt gets its own pair of Refs starting at 0, so
                            // downloadSegment throttles per segment. The callback here applies a
                            // second, shared throttle under progressLock before calling
                            // onProgress.
                            downloadSegment(partDir, range, probe, downloadedBytes, progressLock, Ref.LongRef(), Ref.LongRef()) { bytes, _ ->
                                val total = probe.totalBytes
                                synchronized(progressLock) {
                                    val now = System.nanoTime()
                                    if (bytes - lastProgressBytes >= PROGRESS_MIN_BYTE_STEP ||
                                        now - lastProgressNanos >= PROGRESS_MIN_DELAY_NANOS ||
                                        bytes >= total
                                    ) {
                                        onProgress(bytes, total)
                                        lastProgressBytes = bytes
                                        lastProgressNanos = now
                                    }
                                }
                            }
                            // return@submit ends the task after a success, so the remaining
                            // attempts are skipped.
                            return@submit
                        } catch (cancelled: InterruptedException) {
                            throw cancelled
                        } catch (error: IOException) {
                            lastError = error
                            if (attempt + 1 < SEGMENT_RETRY_COUNT) Thread.sleep(250L * (attempt + 1))
                        }
                    }
                    throw lastError ?: IOException("下载分段失败")
                }
            }.forEach { future ->
                try {
                    // Futures are awaited in range order. The first failing segment's cause is
                    // rethrown, and the finally block then interrupts the others.
                    future.get()
                } catch (error: ExecutionException) {
                    throw (error.cause ?: error)
                }
            }

            // Parts are appended in index order. That is byte order because the ranges were built
            // with ascending starts.
            output.outputStream().buffered().use { out ->
                ranges.forEach { range ->
                    File(partDir, "segment-${range.index}.part").inputStream().buffered().use { input ->
                        input.copyTo(out, DOWNLOAD_BUFFER_BYTES)
                    }
                }
            }
            // A length mismatch throws IOException, so downloadToFile falls back to the single
            // stream. That stream resumes from the merged output's length, and the part files stay
            // on disk.
            if (output.length() != probe.totalBytes) throw IOException("下载文件合并不完整，已保留分段进度")
            onProgress(probe.totalBytes, probe.totalBytes)
            // Part files are removed only after a complete merge.
            partDir.deleteRecursively()
            return true
        } finally {
            executor.shutdownNow()
        }
    }


    // Downloads one byte range into its own part file, resuming from the bytes already stored there.
    private fun downloadSegment(
        output: File,
        range: DownloadRange,
        rangeDownload: RemoteDownload,
        totalRead: AtomicLong,
        progressLock: Any,
        lastReportedBytes: Ref.LongRef,
        lastReportedAt: Ref.LongRef,
        onProgress: (Long, Long?) -> Unit
    ) {
        val partFile = File(output, "segment-${range.index}.part")
        val segmentLength = range.end - range.start + 1L
        // minOf clamps a part file longer than its range. A complete part returns without opening
        // a connection, which also makes retries after a partial success cheap.
        var segmentRead = minOf(partFile.length(), segmentLength)
        if (segmentRead == segmentLength) return

        val connection = openRangeConnection(
            url = rangeDownload.url,
            start = range.start + segmentRead,
            end = range.end
        )
        try {
            // A 200 response would carry the whole file from byte 0. Anything but 206 is therefore
            // an IOException, which the caller retries.
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("下载源未返回分段数据 HTTP ${connection.responseCode}")
            }
            val contentRange = connection.getHeaderField("Content-Range")
            // Content-Range has the form bytes 100-199/1000. The parsed start must equal the
            // requested offset, or the appended bytes would land at the wrong position.
            val parsedStart = contentRange
                ?.substringAfter("bytes ")
                ?.substringBefore('-')
                ?.toLongOrNull()
            if (parsedStart != range.start + segmentRead) {
                throw IOException("服务器返回的分段位置不正确")
            }

            connection.inputStream.buffered().use { input ->
                FileOutputStream(partFile, segmentRead > 0L).buffered().use { stream ->
                    val buffer = ByteArray(262_144)
                    while (segmentRead < segmentLength) {
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedException("扩展下载已暂停")
                        }
                        // Reads never ask for more than the bytes left in this range, so extra
                        // data from the server cannot spill into the part file.
                        val requested = minOf(262_144L, segmentLength - segmentRead).toInt()
                        val read = input.read(buffer, 0, requested)
                        if (read < 0) break
                        stream.write(buffer, 0, read)
                        segmentRead += read
                        val completed = totalRead.addAndGet(read.toLong())
                        synchronized(progressLock) {
                            val now = System.nanoTime()
                            val byteDelta = completed - lastReportedBytes.element
                            val timeDelta = now - lastReportedAt.element
                            // Reports after 256 KiB or 150 ms since this segment's last report, or
                            // when the shared total reaches the file size.
                            if (byteDelta >= 262_144L || timeDelta >= 150_000_000L || completed == rangeDownload.totalBytes) {
                                onProgress(completed, rangeDownload.totalBytes)
                                lastReportedBytes.element = completed
                                lastReportedAt.element = now
                            }
                        }
                    }
                }
            }
            // An early end of stream keeps the bytes written so far, and the next retry resumes
            // after them.
            if (segmentRead != segmentLength) {
                throw IOException("下载分段提前结束，已保留进度")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Requests byte 0 only. A 206 response with Content-Range bytes 0-0/123456 yields a total of
     * 123456. Any other answer returns null, and the caller falls back to a plain download.
     */
    @Throws(IOException::class)
    private fun probeRangeDownload(url: String): RemoteDownload? {
        if (!isHttpUrl(url)) return null
        val connection = openRangeConnection(url, start = 0L, end = 0L)
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) return null
            val contentRange = connection.getHeaderField("Content-Range") ?: return null
            val total = contentRange.substringAfter('/')
                .toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return null
            // Reads the single probe byte before disconnecting.
            connection.inputStream.use { it.read() }
            // The connection's URL after redirects is recorded, so every segment requests the
            // final address directly.
            RemoteDownload(url = connection.url.toString(), totalBytes = total)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens a connection for an inclusive byte range and follows redirects automatically.
     */
    @Throws(IOException::class)
    private fun openRangeConnection(
        url: String,
        start: Long,
        end: Long
    ): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 15_000
        connection.readTimeout = 180_000
        connection.setRequestProperty("Accept", "application/octet-stream")
        // Identity encoding keeps body offsets equal to file offsets. A compressed body would
        // break the range arithmetic.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "CalneVia-Studio/2.0")
        connection.setRequestProperty("Range", "bytes=$start-$end")
        connection.connect()
        // After redirects, the final address must still use http or https.
        require(isHttpUrl(connection.url.toString())) { "扩展下载重定向地址无效" }
        return connection
    }

    /**
     * Handles redirects itself, with automatic following turned off, allowing at most three hops
     * over four attempts. It resumes from output's current length with an open-ended Range header.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun downloadToFileSingle(
        url: String,
        output: File,
        maxBytes: Long,
        onProgress: (bytesRead: Long, totalBytes: Long?) -> Unit
    ) {
        var currentUrl = url
        repeat(4) { attempt ->
            require(isHttpUrl(currentUrl)) { "扩展网络地址无效" }
            val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 180_000
                setRequestProperty("Accept", "application/json, application/octet-stream")
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "CalneVia-Studio/2.0")
            }
            // Recomputed on every hop, so each request asks only for the bytes after what is
            // already on disk.
            var resumeBytes = if (output.isFile) output.length() else 0L
            if (resumeBytes > 0L) connection.setRequestProperty("Range", "bytes=$resumeBytes-")
            try {
                val status = connection.responseCode
                if (status in 300..399) {
                    require(attempt < 3) { "扩展下载重定向次数过多" }
                    currentUrl = connection.getHeaderField("Location")
                        ?: throw IllegalArgumentException("扩展下载重定向无地址")
                    return@repeat
                }
                // 416 on a resume request: the stored file should already hold the whole resource.
                if (status == 416 && resumeBytes > 0L) {
                    val contentRange = connection.getHeaderField("Content-Range")
                    val total = contentRange?.substringAfter("*/")?.toLongOrNull()
                    if (total == null || total != resumeBytes) {
                        output.delete()
                        throw IllegalStateException("服务器返回了无效的断点位置，请重新下载")
                    }
                    onProgress(resumeBytes, total)
                    return
                }
                require(status in 200..299) { "扩展服务返回 HTTP $status" }
                // The server ignored the range request, so the download starts over.
                if (resumeBytes > 0L && status != HttpURLConnection.HTTP_PARTIAL) {
                    output.delete()
                    resumeBytes = 0L
                }

                // For 206 the returned start must equal the resume offset. Resuming at 1048576
                // requires a Content-Range that starts at 1048576.
                if (status == HttpURLConnection.HTTP_PARTIAL) {
                    val contentRange = connection.getHeaderField("Content-Range")
                    val resumedStart = contentRange
                        ?.substringAfter("bytes ")
                        ?.substringBefore('-')
                        ?.toLongOrNull()
                    require(resumedStart == resumeBytes) {
                        "服务器返回的断点位置不正确"
                    }
                }

                // The total comes from the Content-Range total when present, otherwise
                // Content-Length plus the bytes already on disk. For example, 3000000 remaining
                // with 1000000 on disk gives 4000000. An unknown length leaves it null and skips
                // the upfront limit check.
                val contentLength = connection.contentLengthLong
                val totalBytes = connection.getHeaderField("Content-Range")
                    ?.substringAfter('/')
                    ?.toLongOrNull()
                    ?: contentLength.takeIf { it > 0L }?.let { it + resumeBytes }
                require(totalBytes == null || totalBytes <= maxBytes) { "扩展下载超过大小限制" }

                var bytesRead = resumeBytes
                var lastReportedBytes = bytesRead
                var lastProgressAt = System.nanoTime()
                onProgress(bytesRead, totalBytes)
                connection.inputStream.buffered().use { input ->
                    FileOutputStream(output, resumeBytes > 0L).buffered().use { stream ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            if (Thread.currentThread().isInterrupted) {
                                throw InterruptedException("扩展下载已暂停")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytesRead += read
                            // Checked per buffer as well, since a response without a length would
                            // otherwise pass the upfront check.
                            require(bytesRead <= maxBytes) { "扩展下载超过大小限制" }
                            stream.write(buffer, 0, read)
                            val now = System.nanoTime()
                            if (
                                bytesRead - lastReportedBytes >= 262_144L ||
                                now - lastProgressAt >= 150_000_000L ||
                                bytesRead == totalBytes
                            ) {
                                onProgress(bytesRead, totalBytes)
                                lastReportedBytes = bytesRead
                                lastProgressAt = now
                            }
                        }
                    }
                }
                // A short body keeps the partial file on disk so the next call can resume from it.
                if (contentLength > 0L && bytesRead - resumeBytes != contentLength) {
                    throw IllegalStateException("下载连接提前结束，已保留进度")
                }
                if (totalBytes != null && bytesRead != totalBytes) {
                    throw IllegalStateException("下载文件大小不完整，已保留进度")
                }
                // A last report is sent when the throttle skipped the final bytes.
                if (bytesRead != lastReportedBytes) onProgress(bytesRead, totalBytes)
                return
            } finally {
                connection.disconnect()
            }
        }
        throw IllegalStateException("扩展下载失败")
    }


    // Built-in catalog: each entry carries its release package URL and SHA-256 checksum.
    private fun builtInCatalog(): List<StudioExtension> = listOf(
        StudioExtension(
            id = "calnevia.lua.android", name = "Lua Android", version = "1.4.1", publisher = "CalneVia",
            description = "提供 Lua 5.3、Android API、界面预览与 APK 构建能力，支持 armeabi-v7a 和 arm64-v8a。",
            category = ExtensionCategory.LANGUAGE, languages = setOf(ProjectLanguage.LUA_ANDROID),
            projectTemplates = listOf("空白项目"), downloadSize = 5_639_408,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Lua-Android-v1.4.1.mcext", "62a402ff023b98e664a8c5fc64a69eff903d2224ab5aed7f53cb477cfe0fc056"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Lua-Android-v1.4.1.mcext"), archiveSha256 = embeddedSha256("62a402ff023b98e664a8c5fc64a69eff903d2224ab5aed7f53cb477cfe0fc056"), license = "CalneVia Runtime"
        ),
        StudioExtension(
            id = "calnevia.android.gradle.runtime", name = "Android Java", version = "2.1.2", publisher = "CalneVia",
            description = "集成 OpenJDK 17、Gradle、Android Gradle Plugin、Android SDK 与 Build Tools，用于本机构建 Android APK。",
            category = ExtensionCategory.LANGUAGE, languages = setOf(ProjectLanguage.JAVA_ANDROID),
            projectTemplates = listOf("Java Android 应用"), downloadSize = 416_446_369,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Java-Android-v2.1.2.mcext", "91ce60976ab8160927ae71ce6dabcce01ba3fca217653a6bc5c486d1c3a02a0a"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Java-Android-v2.1.2.mcext"), archiveSha256 = embeddedSha256("91ce60976ab8160927ae71ce6dabcce01ba3fca217653a6bc5c486d1c3a02a0a"), license = "GPL-3.0 and bundled third-party licenses"
        ),
        StudioExtension(
            id = "calnevia.codex.runtime", name = "Codex", version = "2.1.0",
            publisher = "CalneVia / OpenAI",
            description = "为 AI 提供项目文件检索、代码修改、命令执行、运行诊断与 APK 构建能力。",
            category = ExtensionCategory.AI,
            downloadSize = 100_331_654,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Codex-Runtime-v2.1.0.mcext", "7ae58071e252c826c9da42856a28589b0490c9797fd1284ce57120bfe78c7790"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Codex-Runtime-v2.1.0.mcext"), archiveSha256 = embeddedSha256("7ae58071e252c826c9da42856a28589b0490c9797fd1284ce57120bfe78c7790"), repositoryUrl = "https://github.com/openai/codex", license = "Apache-2.0 and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.tool.ripgrep", name = "rg", version = "14.1.1",
            publisher = "CalneVia / BurntSushi",
            description = "提供高速递归文本检索，用于项目搜索、代码定位与 AI 上下文收集。",
            category = ExtensionCategory.TOOLCHAIN, downloadSize = 2_274_233,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-ripgrep-v14.1.1.mcext", "08f0089ce4bc1e58253401178b16f61fd5e9d2575b4b0a3ba71c8febac0c68f1"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-ripgrep-v14.1.1.mcext"), archiveSha256 = embeddedSha256("08f0089ce4bc1e58253401178b16f61fd5e9d2575b4b0a3ba71c8febac0c68f1"), repositoryUrl = "https://github.com/BurntSushi/ripgrep", license = "MIT and Unlicense"
        ),
        StudioExtension(
            id = "calnevia.tool.git", name = "Git", version = "2.55.0",
            publisher = "CalneVia / Git", description = "提供仓库克隆、提交、分支、差异比较和远程同步等版本控制能力。",
            category = ExtensionCategory.SOURCE_CONTROL, downloadSize = 29_583_929,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-git-v2.55.0.mcext", "90e550ce602fbdab7b0e666f719cc009fa216c3f4ee2404ac6e7c39bbef1a266"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-git-v2.55.0.mcext"), archiveSha256 = embeddedSha256("90e550ce602fbdab7b0e666f719cc009fa216c3f4ee2404ac6e7c39bbef1a266"), repositoryUrl = "https://git-scm.com/", license = "GPL-2.0-only"
        ),
        StudioExtension(
            id = "calnevia.tool.openssh", name = "OpenSSH", version = "10.5p1",
            publisher = "CalneVia / OpenSSH", description = "提供 SSH、SCP、SFTP 与密钥管理，用于远程主机连接和文件传输。",
            category = ExtensionCategory.ENVIRONMENT, downloadSize = 23_536_610,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-openssh-v10.5p1.mcext", "4df052535d2bad583f03c353c256c35bf4461ce546e5bcf0b2955c494a8cc174"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-openssh-v10.5p1.mcext"), archiveSha256 = embeddedSha256("4df052535d2bad583f03c353c256c35bf4461ce546e5bcf0b2955c494a8cc174"), repositoryUrl = "https://www.openssh.com/", license = "BSD-style licenses"
        ),
        StudioExtension(
            id = "calnevia.runtime.python", name = "Python", version = "3.14.6",
            publisher = "CalneVia / Python Software Foundation",
            description = "提供 CPython 解释器与 pip 包管理器，用于脚本运行、自动化和项目工具。",
            category = ExtensionCategory.LANGUAGE,
            languages = setOf(ProjectLanguage.PYTHON_SCRIPT),
            projectTemplates = listOf("Python 控制台脚本"), downloadSize = 29_241_894,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-python-v3.14.6.mcext", "5d83a1ee3a7c0a985b493c96f00e6db5cbb2ac11c8131dec81068409cccb66a7"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-python-v3.14.6.mcext"), archiveSha256 = embeddedSha256("5d83a1ee3a7c0a985b493c96f00e6db5cbb2ac11c8131dec81068409cccb66a7"), repositoryUrl = "https://www.python.org/", license = "PSF-2.0"
        ),
        StudioExtension(
            id = "calnevia.runtime.nodejs", name = "Node.js", version = "26.4.0.1",
            publisher = "CalneVia / OpenJS Foundation",
            description = "提供 Node.js 运行时与 npm CLI，用于 JavaScript 项目、前端构建和开发工具。",
            category = ExtensionCategory.LANGUAGE,
            languages = setOf(ProjectLanguage.JAVASCRIPT_SCRIPT),
            projectTemplates = listOf("Node.js 控制台脚本"), downloadSize = 74_950_744,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-nodejs-v26.4.0.1.mcext", "83da12790ca03ee04ba95c4f8e434c2eda828402ace1546483219b44bfe5b66a"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-nodejs-v26.4.0.1.mcext"), archiveSha256 = embeddedSha256("83da12790ca03ee04ba95c4f8e434c2eda828402ace1546483219b44bfe5b66a"), repositoryUrl = "https://nodejs.org/", license = "MIT and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.runtime.php.web", name = "PHP", version = "8.5.1.1",
            publisher = "CalneVia / PHP Foundation",
            description = "提供 PHP 8.5 CLI、Composer、本地开发服务器，并复用已安装的 Node.js/npm 完成 HTML、CSS 和 JavaScript 前端开发。",
            category = ExtensionCategory.LANGUAGE,
            languages = setOf(ProjectLanguage.PHP_WEB),
            projectTemplates = listOf("空白项目"),
            downloadSize = 94_999_784,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-php-web-v8.5.1.1.mcext", "ae215e21949ffc83cf41651ae9c1cb6bea7d6022feacc504955373f865d20cfb"),
            downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-php-web-v8.5.1.1.mcext"), archiveSha256 = embeddedSha256("ae215e21949ffc83cf41651ae9c1cb6bea7d6022feacc504955373f865d20cfb"),
            repositoryUrl = "https://www.php.net/",
            license = "PHP-3.01 and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.tool.sqlite", name = "SQLite", version = "3.53.4",
            publisher = "CalneVia / SQLite", description = "提供 SQLite CLI，用于创建、查询、导入导出和维护项目数据库。",
            category = ExtensionCategory.TOOLCHAIN, downloadSize = 8_609_179,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-sqlite-v3.53.4.mcext", "f75a393d04310265330500fdf16c7759d5ad7be22dcc0ce2f072a54684e2479f"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-sqlite-v3.53.4.mcext"), archiveSha256 = embeddedSha256("f75a393d04310265330500fdf16c7759d5ad7be22dcc0ce2f072a54684e2479f"), repositoryUrl = "https://sqlite.org/", license = "Public Domain"
        ),
        StudioExtension(
            id = "calnevia.tool.apktool", name = "Apktool", version = "3.0.3",
            publisher = "CalneVia / iBotPeaches",
            description = "提供 APK 资源、AndroidManifest 与 Smali 的解析和重建能力。", category = ExtensionCategory.TOOLCHAIN,
            downloadSize = 161_082_709,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-apktool-v3.0.3.mcext", "daad44cf5a5be7bd1a35e4717c9536b2925f738d16ea28e11a3dafd34ca370e6"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-apktool-v3.0.3.mcext"), archiveSha256 = embeddedSha256("daad44cf5a5be7bd1a35e4717c9536b2925f738d16ea28e11a3dafd34ca370e6"), repositoryUrl = "https://github.com/iBotPeaches/Apktool", license = "Apache-2.0"
        ),
        StudioExtension(
            id = "calnevia.runtime.openjdk", name = "OpenJDK", version = "21.0.12",
            publisher = "CalneVia / OpenJDK",
            description = "完整 Java 21 JDK，支持 javac、Gradle 和 Java 项目构建。Android APK 还需要 Android SDK 工具链。",
            category = ExtensionCategory.LANGUAGE,
            downloadSize = 152_029_404,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-openjdk-v21.0.12.mcext", "bac595784ce7e4d3badbe95be2588954f2955f25441bcdc45c15c1bd6ebcefc0"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-openjdk-v21.0.12.mcext"), archiveSha256 = embeddedSha256("bac595784ce7e4d3badbe95be2588954f2955f25441bcdc45c15c1bd6ebcefc0"), repositoryUrl = "https://openjdk.org/projects/jdk/21/", license = "GPL-2.0-only WITH Classpath-exception-2.0"
        ),
        StudioExtension(
            id = "calnevia.runtime.golang", name = "Go", version = "1.26.5",
            publisher = "CalneVia / The Go Authors",
            description = "提供 Go 编译器、标准库和模块管理工具，支持本机构建 Go 项目。",
            category = ExtensionCategory.LANGUAGE, languages = setOf(ProjectLanguage.GO_CONSOLE),
            projectTemplates = listOf("Go 控制台应用"), downloadSize = 309_611_911,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-golang-v1.26.5.mcext", "c695085b083faa95f9b440c5c2426e598c051d113ccd39b9b4f6b0efb2cc495f"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-golang-v1.26.5.mcext"), archiveSha256 = embeddedSha256("c695085b083faa95f9b440c5c2426e598c051d113ccd39b9b4f6b0efb2cc495f"), repositoryUrl = "https://go.dev/", license = "BSD-3-Clause and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.runtime.rust", name = "Rust", version = "1.97.1.1",
            publisher = "CalneVia / Rust Project",
            description = "提供 Rust 编译器、Cargo 包管理器和标准库，支持本机构建 Rust 项目。",
            category = ExtensionCategory.LANGUAGE, languages = setOf(ProjectLanguage.RUST_CONSOLE),
            projectTemplates = listOf("Rust 控制台应用"), downloadSize = 502_335_164,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-rust-v1.97.1.1.mcext", "6e0190b050f2a06bf6b9de6d9acc3cb5ff34a2b1953b4a3a5da1c720345a86f3"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-rust-v1.97.1.1.mcext"), archiveSha256 = embeddedSha256("6e0190b050f2a06bf6b9de6d9acc3cb5ff34a2b1953b4a3a5da1c720345a86f3"), repositoryUrl = "https://www.rust-lang.org/", license = "Apache-2.0 OR MIT and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.toolchain.clang", name = "Clang/LLVM", version = "21.1.8.1",
            publisher = "CalneVia / LLVM Project",
            description = "轻量 C/C++ 编译环境，用于普通 main.c/main.cpp、语法检查和控制台程序；Android.mk/JNI 项目请使用 Android NDK。",
            category = ExtensionCategory.TOOLCHAIN,
            languages = setOf(ProjectLanguage.C_CONSOLE, ProjectLanguage.CPP_CONSOLE),
            projectTemplates = listOf("C 控制台应用", "C++ 控制台应用"), downloadSize = 298_743_164,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-clang-v21.1.8.1.mcext", "7ec554ac5c7457db95dc8122329d73e7e3a47e2040bd7c48ce97e10a67d25855"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-clang-v21.1.8.1.mcext"), archiveSha256 = embeddedSha256("7ec554ac5c7457db95dc8122329d73e7e3a47e2040bd7c48ce97e10a67d25855"), repositoryUrl = "https://llvm.org/", license = "Apache-2.0 WITH LLVM-exception and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.ndk.android.arm64", name = "Android NDK", version = "29.0.13113456",
            publisher = "AndroidIDE-CN / Android Open Source Project",
            description = "Android 原生构建环境，用于 Android.mk/Application.mk、JNI 动态库、Android 原生可执行文件；普通 C/C++ 控制台项目使用 Clang/LLVM。",
            category = ExtensionCategory.TOOLCHAIN, languages = emptySet(), projectTemplates = emptyList(),
            downloadSize = 761_844_304,
            statusNote = releaseStatus("https://github.com/AndroidIDE-CN/resource/releases/download/aidepro/ndk.tar.xz", "435ebb4837f8d94820a6facd51fec34ea663ea18079259a4cc7348ddb2450690"), downloadUrl = embeddedUrl("https://github.com/AndroidIDE-CN/resource/releases/download/aidepro/ndk.tar.xz"), archiveSha256 = embeddedSha256("435ebb4837f8d94820a6facd51fec34ea663ea18079259a4cc7348ddb2450690"), repositoryUrl = "https://github.com/AndroidIDE-CN/resource", license = "Android NDK terms and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.runtime.flutter", name = "Flutter", version = "3.44.9",
            publisher = "CalneVia / Flutter", description = "提供 Android ARM64 Flutter SDK、Dart 工具链与 APK 构建支持。",
            category = ExtensionCategory.LANGUAGE, languages = setOf(ProjectLanguage.FLUTTER_APP),
            projectTemplates = listOf("空白项目"), downloadSize = 266_261_187,
            statusNote = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Flutter-v3.44.9-android-arm64.mcext", "ae7a69babdeeaf78be06c61d8fcc463873a74ccb0c10127d4d8ec5e11e4dcb8c"), downloadUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Flutter-v3.44.9-android-arm64.mcext"), archiveSha256 = embeddedSha256("ae7a69babdeeaf78be06c61d8fcc463873a74ccb0c10127d4d8ec5e11e4dcb8c"), repositoryUrl = "https://github.com/flutter/flutter", license = "Flutter BSD-3-Clause; Termux Flutter WSL GPL-3.0",
            executionTarget = ExtensionExecutionTarget.ANDROID_NATIVE
        )
    )

    /**
     * Used for error text. Falls back to the raw ID when the catalog has no entry for it.
     */
    private fun extensionName(id: String): String =
        catalog().firstOrNull { it.id == id }?.name ?: id

    /**
     * Returns the trimmed value when it passes isHttpUrl, otherwise null.
     */
    private fun embeddedUrl(value: String): String? = value.trim().takeIf(::isHttpUrl)

    /**
     * Only the scheme is checked, ignoring case. The rest of the address is not validated here.
     */
    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("https://", true) || value.startsWith("http://", true)

    private fun releaseAvailable(
        url: String,
        sha256: String,
    ): Boolean = embeddedUrl(url) != null && embeddedSha256(sha256) != null

    /**
     * Returns a null note when both the URL and the digest are accepted. Otherwise a placeholder
     * note marks the entry as not yet downloadable.
     */
    private fun releaseStatus(
        url: String,
        sha256: String,
    ): String? = if (releaseAvailable(url, sha256)) null else "即将开放下载"

    /**
     * Compares part by part as integers. A part that is not a number counts as 0, and the shorter
     * list is padded with 0. The sign of the result follows compareTo.
     */
    private fun compareVersions(
        left: String,
        right: String,
    ): Int {
        val leftParts = left.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val size = maxOf(leftParts.size, rightParts.size)
        for (index in 0 until size) {
            val result = (leftParts.getOrNull(index) ?: 0).compareTo(rightParts.getOrNull(index) ?: 0)
            if (result != 0) return result
        }
        return 0
    }

    private fun embeddedSha256(value: String): String? =
        value.trim().lowercase(Locale.ROOT).takeIf { it.matches(Regex("")) }

    /**
     * longVersionCode exists only from API 28; older releases fall back to the int versionCode.
     * The long value is truncated to Int.
     */
    private fun appVersionCode(): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).let { packageInfo ->
            if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
        }

    /**
     * This key format is shared by install, setEnabled, uninstall and retired cleanup, so changing
     * it orphans the stored flags.
     */
    private fun enabledKey(id: String): String = "extension_enabled_$id"

    /**
     * The partial archive and its identity file share a base name in the same cache folder.
     */
    private fun partialDownloadFile(extensionId: String): File {
        val safeName = extensionId.replace(Regex(""), "-")
        return File(File(context.cacheDir, "extension-downloads"), "$safeName.mcext.part")
    }

    private fun partialDownloadIdentityFile(extensionId: String): File {
        val safeName = extensionId.replace(Regex(""), "-")
        return File(File(context.cacheDir, "extension-downloads"), "$safeName.identity")
    }

    private fun readTextOrNull(file: File): String? =
        if (file.isFile) runCatching { file.readText(Charsets.UTF_8) }.getOrNull() else null

    /**
     * Segments for a part file live in a sibling folder named after it with a .segments suffix.
     * discardSegmentDownloads can therefore find them from the extension ID alone.
     */
    private fun segmentDownloadDirectory(output: File): File =
        File(output.parentFile, "${output.name}.segments")

    private fun discardSegmentDownloads(extensionId: String) {
        segmentDownloadDirectory(partialDownloadFile(extensionId)).deleteRecursively()
    }

    private fun sha256(file: File): String = file.inputStream().buffered().use { sha256(it) }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "".format(it) }

    /**
     * Streams the file in DEFAULT_BUFFER_SIZE chunks, so large archives are hashed without being
     * loaded into memory.
     */
    private fun sha256(input: java.io.InputStream): String =
        MessageDigest.getInstance("SHA-256").run {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                update(buffer, 0, read)
            }
            digest()
        }.joinToString("") { "".format(it) }

    // Deletes every listed incompatible version except keepVersion, and the extension folder once it is empty.
    private fun removeKnownIncompatibleVersions(
        extensionId: String? = null,
        keepVersion: String? = null,
    ) {
        // Called with no arguments from cleanupRetiredExtensions, it removes every listed version
        // of every listed ID. After an install, only that ID is considered.
        KNOWN_INCOMPATIBLE_VERSIONS.forEach { (incompatibleExtensionId, versions) ->
            if (extensionId != null && incompatibleExtensionId != extensionId) return@forEach
            val extensionRoot = root.resolve(incompatibleExtensionId)
            versions
                .filterNot { it == keepVersion }
                .forEach { versionValue -> extensionRoot.resolve(versionValue).deleteRecursively() }
            // listFiles returns null for a missing folder, which isNullOrEmpty treats as empty.
            // Deleting a missing folder then simply returns false.
            if (extensionRoot.listFiles().isNullOrEmpty()) extensionRoot.delete()
        }
    }

    // Installs an Android NDK archive: unpacks the tar.xz into a staging folder, checks and links
    // its entries, writes the manifests, moves the result into place and returns the registered extension.
    private fun installAndroidNdkArchive(
        archive: File,
        extension: StudioExtension,
        onProgress: (Long, Long?) -> Unit,
    ): StudioExtension {
        // The staging folder is dot-prefixed so installedManifests ignores it until the rename.
        val staging = File(root, ".install-ndk-${System.nanoTime()}")
        check(staging.mkdirs()) { "" }
        try {
            // Every entry lands under payload/ndk inside staging, and the staging folder becomes
            // the version folder.
            val target = File(staging, "payload/ndk")
            target.mkdirs()
            val canonicalTarget = target.canonicalFile
            var processedEntries = 0
            var extractedBytes = 0L
            // Top-level folder of the archive, stripped from every entry path.
            var rootPrefix: String? = null
            // Hard links are created after extraction, once their targets exist.
            val pendingHardLinks = mutableListOf<Pair<File, String>>()
            XZCompressorInputStream(BufferedInputStream(FileInputStream(archive))).use { xz ->
                TarArchiveInputStream(xz).use { tar ->
                    while (true) {
                        val entry = tar.nextEntry ?: break
                        processedEntries += 1
                        // At most 200000 entries are allowed, which guards against archives with
                        // huge entry counts.
                        require(processedEntries <= 200_000) { "Android NDK 文件数量超过限制" }
                        val rawParts = entry.name.replace('\\', '/').trim('/').split('/').filter(String::isNotBlank)
                        if (rawParts.isEmpty()) continue
                        // The first entry's first path part is taken as the archive's top folder.
                        // Entries under any other top folder keep their full path.
                        if (rootPrefix == null) rootPrefix = rawParts.first()
                        val parts = if (rawParts.first() == rootPrefix) rawParts.drop(1) else rawParts
                        if (parts.isEmpty()) continue
                        require(parts.none { it == ".." }) { "Android NDK 压缩包路径无效" }
                        val relativePath = parts.joinToString("/")
                        val output = File(canonicalTarget, relativePath).canonicalFile
                        // Every output path must resolve strictly inside payload/ndk, or
                        // installation fails.
                        require(output.path.startsWith(canonicalTarget.path + File.separator)) { "" }
                        output.parentFile?.mkdirs()
                        when {
                            entry.isDirectory -> output.mkdirs()
                            entry.isSymbolicLink -> {
                                val linkTarget = entry.linkName.replace('\\', '/')
                                val resolved = File(output.parentFile, linkTarget).canonicalFile
                                // Symlink targets must be relative and resolve inside the tree. A
                                // target such as ../lib/x within the tree passes, and an absolute
                                // target is rejected.
                                require(
                                    !linkTarget.startsWith('/') &&
                                        resolved.path.startsWith(canonicalTarget.path + File.separator),
                                ) { "" }
                                // The existing path is removed first because creating a symlink
                                // fails when the path already exists.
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
                                        // Reports about every 4 MiB. The remainder is smaller than
                                        // the read size only on the read that crossed a
                                        // 4194304-byte boundary. For example, reaching 4196352
                                        // after a 65536-byte read leaves 2048 and reports.
                                        if (extractedBytes % (4L * 1024L * 1024L) < read) onProgress(extractedBytes, null)
                                    }
                                }
                            }
                        }
                        // Masking with 511, which is octal 777, keeps only the permission bits.
                        // Symlinks are skipped, and chmod failures are ignored.
                        if (!entry.isSymbolicLink && entry.mode > 0) {
                            runCatching { Os.chmod(output.absolutePath, entry.mode and 511) }
                        }
                    }
                }
            }
            // Hard link names are normalized like entry names, including the top-folder strip. The
            // link target must already exist as a file inside the tree.
            pendingHardLinks.forEach { (output, linkName) ->
                val parts = linkName.replace('\\', '/').trim('/').split('/').filter(String::isNotBlank)
                val normalizedParts = if (parts.firstOrNull() == rootPrefix) parts.drop(1) else parts
                require(normalizedParts.isNotEmpty() && normalizedParts.none { it == ".." }) { "Android NDK 压缩包硬链接无效" }
                val resolved = File(canonicalTarget, normalizedParts.joinToString("/")).canonicalFile
                require(resolved.isFile && resolved.path.startsWith(canonicalTarget.path + File.separator)) { "" }
                output.delete()
                Os.link(resolved.absolutePath, output.absolutePath)
            }
            // ndk-build must exist and is made owner-only executable with mode 448, which is octal
            // 700.
            require(File(canonicalTarget, "ndk-build").isFile) { "Android NDK 压缩包缺少 ndk-build" }
            Os.chmod(File(canonicalTarget, "ndk-build").absolutePath, 448)
            // The NDK archive has no manifest of its own, so one is built here with ndk-build as
            // both a required file and an executable.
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
            // Unlike installArchive there is no copy fallback. If the rename fails, the catch
            // deletes the staging folder.
            check(staging.renameTo(finalDir)) { "" }
            // trustedPublisher is always false and no fingerprint is written, because no signature
            // check runs on this path.
            finalDir.resolve(".installed.json").writeText(JSONObject().put("archiveSha256", sha256(archive)).put("installedAt", System.currentTimeMillis()).put("trustedPublisher", false).toString(2))
            // Like installArchive, this enables the extension and invalidates the cache so the
            // returned entry reflects the new install.
            preferences.edit().putBoolean(enabledKey("calnevia.ndk.android.arm64"), true).apply()
            invalidateInstalledManifestCache()
            onProgress(extractedBytes, null)
            return installedManifests().first { it.id == "calnevia.ndk.android.arm64" }.toStudioExtension()
        } catch (throwable: Throwable) {
            staging.deleteRecursively()
            throw throwable
        }
    }

    /**
     * index names the part file, and start and end are inclusive byte offsets. A range therefore
     * holds end - start + 1 bytes.
     */
    private data class DownloadRange(val index: Int, val start: Long, val end: Long)

    // Describes an extension package; read from its JSON manifest.
    private data class ExtensionManifest(
        val id: String,
        val name: String,
        val version: String,
        val publisher: String,
        val description: String,
        val category: ExtensionCategory,
        val languages: Set<ProjectLanguage>,
        val projectTemplates: List<String>,
        val minAppVersionCode: Int,
        val requiredFiles: List<String>,
        val executableFiles: List<String>,
        val fileHashes: Map<String, String>,
        val publisherPublicKey: String?,
        val signatureAlgorithm: String?,
        val repositoryUrl: String?,
        val license: String?,
        val executionTarget: ExtensionExecutionTarget
    ) {
        companion object {
            /**
             * Only schema 1, or a missing schema, is accepted. id, name, version and publisher
             * must be non-blank and are trimmed. Other fields have defaults: category TOOLCHAIN,
             * minAppVersionCode 1, empty lists and maps, and null for blank optional strings.
             */
            fun parse(bytes: ByteArray): ExtensionManifest {
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                if (root.optInt("schema", 1) != 1) {
                    throw IllegalArgumentException("不支持的扩展清单版本")
                }
                // Unknown language names are skipped.
                val languages = root.optJSONArray("languages")?.let { array ->
                    buildSet {
                        for (index in 0 until array.length()) {
                            runCatching { ProjectLanguage.valueOf(array.getString(index)) }
                                .onSuccess(::add)
                        }
                    }
                }.orEmpty()
                val templates = root.optJSONArray("projectTemplates")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty()
                val requiredFiles = root.optJSONArray("requiredFiles")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty()
                val executableFiles = root.optJSONArray("executables")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty()
                // Maps a payload-relative path to its expected SHA-256. validatePayload hashes
                // each listed file against it.
                val fileHashes = root.optJSONObject("files")?.let { files ->
                    buildMap {
                        files.keys().asSequence().forEach { path -> put(path, files.getString(path)) }
                    }
                }.orEmpty()
                return ExtensionManifest(
                    id = required(root, "id"),
                    name = required(root, "name"),
                    version = required(root, "version"),
                    publisher = required(root, "publisher"),
                    description = root.optString("description"),
                    category = runCatching {
                        ExtensionCategory.valueOf(root.optString("category", "TOOLCHAIN"))
                    }.getOrDefault(ExtensionCategory.TOOLCHAIN),
                    languages = languages,
                    projectTemplates = templates,
                    minAppVersionCode = root.optInt("minAppVersionCode", 1),
                    requiredFiles = requiredFiles,
                    executableFiles = executableFiles,
                    fileHashes = fileHashes,
                    publisherPublicKey = root.optString("publisherPublicKey").takeIf { it.isNotBlank() },
                    signatureAlgorithm = root.optString("signatureAlgorithm").takeIf { it.isNotBlank() },
                    repositoryUrl = root.optString("repository").takeIf { it.isNotBlank() },
                    license = root.optString("license").takeIf { it.isNotBlank() },
                    executionTarget = ExtensionExecutionTarget.fromId(root.optString("executionTarget"))
                )
            }

            // Returns the trimmed value, failing when the key is missing or blank.
            private fun required(root: JSONObject, key: String): String =
                root.optString(key).trim().ifBlank {
                    // The exception aborts the parse, so installArchive fails and
                    // installedManifests leaves the folder out.
                    throw IllegalArgumentException("扩展清单缺少 $key")
                }
        }
    }

    /**
     * trusted is true only after a signature verified. fingerprint is null for unsigned installs.
     */
    private data class SignatureStatus(
        val trusted: Boolean,
        val fingerprint: String?,
    )

    /**
     * url is the address reached after the probe's redirects, and totalBytes is the full size
     * taken from Content-Range.
     */
    private data class RemoteDownload(
        val url: String,
        val totalBytes: Long,
    )

    /**
     * One installed version as installedManifests saw it: the parsed manifest, its version folder
     * and flags read at scan time. It stays a snapshot until the cache is invalidated.
     */
    private data class InstalledManifest(
        val manifest: ExtensionManifest,
        val root: File,
        val enabled: Boolean,
        val environmentReady: Boolean,
        val trustedPublisher: Boolean,
        val publisherFingerprint: String?,
        val installedArchiveSha256: String?,
    ) {
        val id: String
            get() = manifest.id

        /**
         * Catalog values win for display fields. Version comes only from the manifest, and
         * repository and license come from the manifest first. Without a catalog entry, the
         * download fields are null and updateAvailable is false.
         */
        fun toStudioExtension(catalog: StudioExtension? = null): StudioExtension {
            return StudioExtension(
                id = manifest.id,
                name = catalog?.name ?: manifest.name,
                version = manifest.version,
                publisher = catalog?.publisher ?: manifest.publisher,
                description = catalog?.description ?: manifest.description,
                category = catalog?.category ?: manifest.category,
                languages = catalog?.languages ?: manifest.languages,
                projectTemplates = catalog?.projectTemplates ?: manifest.projectTemplates,
                // Without catalog data, the size is the sum of the installed files.
                downloadSize = catalog?.downloadSize ?: run {
                    var size = 0L
                    root.walkTopDown().filter { it.isFile }.forEach { size += it.length() }
                    size
                },
                installed = true,
                enabled = enabled,
                environmentReady = environmentReady,
                trustedPublisher = trustedPublisher,
                publisherFingerprint = publisherFingerprint,
                repositoryUrl = manifest.repositoryUrl ?: catalog?.repositoryUrl,
                license = manifest.license ?: catalog?.license,
                statusNote = when {
                    // An update shows only when the catalog has a download URL and
                    // hasCatalogUpdate finds a version or digest difference. Any version
                    // difference counts, whether the catalog version is higher or lower.
                    catalog != null && catalog.downloadUrl != null && hasCatalogUpdate(catalog) -> {
                        if (catalog.version != manifest.version) {
                            "发现新版本 ${catalog.version}"
                        } else {
                            "发现扩展更新"
                        }
                    }
                    environmentReady -> "环境完整"
                    else -> "环境文件缺失"
                },
                downloadUrl = catalog?.downloadUrl,
                archiveSha256 = catalog?.archiveSha256,
                artifactType = catalog?.artifactType ?: ExtensionArtifactType.MCEXT,
                updateAvailable = catalog != null && catalog.downloadUrl != null && hasCatalogUpdate(catalog),
                executionTarget = catalog?.executionTarget ?: manifest.executionTarget,
            )
        }

        /**
         * The same version with no catalog digest is not an update. With a digest, a missing
         * installed digest counts as different.
         */
        private fun hasCatalogUpdate(catalog: StudioExtension): Boolean {
            if (catalog.version != manifest.version) return true
            val catalogSha = catalog.archiveSha256
            return catalogSha != null && !catalogSha.equals(installedArchiveSha256, ignoreCase = true)
        }
    }

    companion object {
        const val ANDROID_NDK_EXTENSION_ID = "calnevia.ndk.android.arm64"
        const val APKTOOL_EXTENSION_ID = "calnevia.tool.apktool"
        /**
         * Six hours, the same value that isCatalogRefreshDue uses as its default age.
         */
        const val CATALOG_REFRESH_INTERVAL_MILLIS = 21_600_000L
        const val CLANG_EXTENSION_ID = "calnevia.toolchain.clang"
        const val CODEX_RUNTIME_EXTENSION_ID = "calnevia.codex.runtime"
        const val CODEX_RUNTIME_PACKAGE = "com.pelvavo.mobile"
        const val CODEX_RUNTIME_SERVICE = "com.pelvavo.mobile.runtime.CodexRuntimeService"
        private const val DOWNLOAD_BUFFER_SIZE = 65_536
        const val FLUTTER_EXTENSION_ID = "calnevia.runtime.flutter"
        const val GIT_EXTENSION_ID = "calnevia.tool.git"
        const val GOLANG_EXTENSION_ID = "calnevia.runtime.golang"
        private const val INSTALL_METADATA_FILE = ".installed.json"
        const val JAVA_ANDROID_EXTENSION_ID = "calnevia.android.gradle.runtime"
        const val LUA_EXTENSION_ID = "calnevia.lua.android"
        private const val MANIFEST_FILE = "extension.json"
        private const val MAX_ARCHIVE_BYTES = 2_147_483_648L
        private const val MAX_CATALOG_BYTES = 2_097_152
        private const val MAX_ENTRY_COUNT = 65_536
        private const val MAX_EXTRACTED_BYTES = 4_294_967_296L
        private const val MAX_REDIRECTS = 3
        private const val MAX_REPAIRABLE_SCRIPT_BYTES = 2_097_152L
        private const val NDK_MAX_ENTRY_COUNT = 200_000
        private const val NDK_MAX_EXTRACTED_BYTES = 6_442_450_944L
        const val NODEJS_EXTENSION_ID = "calnevia.runtime.nodejs"
        const val OPENJDK_EXTENSION_ID = "calnevia.runtime.openjdk"
        const val OPENSSH_EXTENSION_ID = "calnevia.tool.openssh"
        private const val PARALLEL_DOWNLOAD_BUFFER_SIZE = 262_144
        private const val PARALLEL_DOWNLOAD_THREADS = 4
        private const val PARALLEL_DOWNLOAD_THRESHOLD = 16_777_216L
        const val PHP_WEB_EXTENSION_ID = "calnevia.runtime.php.web"
        private const val PREFERENCES_NAME = "calnevia_extensions"
        private const val PROGRESS_BYTE_INTERVAL = 262_144L
        private const val PROGRESS_TIME_INTERVAL_NANOS = 150_000_000L
        const val PYTHON_EXTENSION_ID = "calnevia.runtime.python"
        private const val RETIRED_AIDE_NDK_EXTENSION_ID = "calnevia.ndk.aide.compat"
        private const val RETIRED_FFMPEG_EXTENSION_ID = "calnevia.tool.ffmpeg"
        const val RIPGREP_EXTENSION_ID = "calnevia.tool.ripgrep"
        const val RUST_EXTENSION_ID = "calnevia.runtime.rust"
        private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        private const val SIGNATURE_FILE = "signature.sig"
        const val SQLITE_EXTENSION_ID = "calnevia.tool.sqlite"

        /**
         * Versions listed here are deleted at cleanup and after an install of the same ID, unless
         * they are the version just installed.
         */
        private val KNOWN_INCOMPATIBLE_VERSIONS: Map<String, Set<String>> =
            mapOf(FLUTTER_EXTENSION_ID to setOf("3.0.0", "3.47.2"))
        private val CPP_STATIC_RUNTIME_FILES = listOf(
            "payload/lib/libc++_static.a",
            "payload/lib/libc++abi.a",
            "payload/lib/libunwind.a",
        )
        /**
         * IDs are 3 to 96 characters long. The first is a lowercase letter, and the rest are
         * lowercase letters, digits, underscore, dot or hyphen.
         */
        private val EXTENSION_ID = Regex("^[a-z][a-z0-9_.-]{2,95}$")
        /**
         * Retired IDs are deleted at cleanup, skipped when parsing the remote catalog and hidden
         * from listExtensions.
         */
        private val RETIRED_EXTENSION_IDS = setOf(RETIRED_FFMPEG_EXTENSION_ID, RETIRED_AIDE_NDK_EXTENSION_ID)
        private val COMMON_TERMINAL_EXTENSION_IDS = setOf(
            RIPGREP_EXTENSION_ID,
            GIT_EXTENSION_ID,
            OPENSSH_EXTENSION_ID,
            SQLITE_EXTENSION_ID,
            APKTOOL_EXTENSION_ID,
        )
        /**
         * Read by extractSafely: at most 65536 entries and 4 GiB of extracted bytes per zip.
         */
        private const val MAX_ZIP_ENTRY_COUNT = 65_536
        private const val DEFAULT_UNPACKED_BYTES = 4L * 1024L * 1024L * 1024L
        private const val DOWNLOAD_BUFFER_BYTES = 256 * 1024
        private const val EXTRACT_BUFFER_BYTES = 8 * 1024
        private const val PROGRESS_MIN_BYTE_STEP = 256 * 1024L
        private const val PROGRESS_MIN_DELAY_NANOS = 150_000_000L
        /**
         * Files under 16777216 bytes (16 MiB) skip segmented download and use the single stream.
         */
        private const val LARGE_DOWNLOAD_BYTES = 16L * 1024L * 1024L
        private const val RANGE_DOWNLOAD_CONCURRENCY = 4
        /**
         * The number of attempts per segment, including the first one.
         */
        private const val SEGMENT_RETRY_COUNT = 3
    }
}
