package com.pelvavo.mobile.data

import android.content.Context
import android.content.SharedPreferences
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ExtensionRepository(
    private val context: Context,
    private val root: File = File(context.filesDir, "extensions"),
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Shared across threads. Null means the manifests are re-read on the next access.
     */
    @Volatile
    private var installedManifestCache: List<InstalledManifest>? = null

    init {
        // Construction throws if the extensions directory is missing and cannot be created.
        if (!root.isDirectory && !root.mkdirs()) {
            error("无法创建扩展目录：${root.absolutePath}")
        }
    }

    fun cleanupRetiredExtensions() {
        removeUnsupportedExtensions()
        removeKnownIncompatibleVersions()
        // Runs after the removals so the next listing re-reads the installed state from disk.
        invalidateInstalledManifestCache()
    }

    fun invalidateInstalledState() {
        invalidateInstalledManifestCache()
    }

    fun listExtensions(): List<StudioExtension> {
        // Retired IDs stay hidden even while their files remain installed.
        val installed = installedManifests().filterNot { it.id in RETIRED_EXTENSION_IDS }
        val installedById = installed.associateBy { it.id }
        val catalogExtensions = catalog().map { catalogItem ->
            if (catalogItem.builtIn) {
                catalogItem
            } else {
                installedById[catalogItem.id]?.toStudioExtension(catalogItem) ?: catalogItem
            }
        }
        val catalogIds = catalogExtensions.mapTo(linkedSetOf()) { it.id }
        val installedOnly = installedById.values
            .filterNot { it.id in catalogIds }
            .map { it.toStudioExtension() }
        return (catalogExtensions + installedOnly).distinctBy { it.id }
    }

    /**
     * Languages from available extensions are deduplicated and sorted by label, ignoring case.
     */
    fun availableLanguages(): List<ProjectLanguage> = listExtensions()
        .asSequence()
        .filter { it.available }
        .flatMap { it.languages.asSequence() }
        .distinct()
        .sortedBy { it.label.lowercase() }
        .toList()

    /** 返回最新目录；目录刷新成功时使用远端版本和安装链接覆盖内置目录展示。 */
    fun catalog(): List<StudioExtension> {
        val builtInCatalog = builtInCatalog()
        val remoteCatalog = readCachedCatalog()
        val remoteById = remoteCatalog.associateBy { it.id }
        val merged = builtInCatalog.map { builtIn ->
            val remote = remoteById[builtIn.id]?.takeIf { remoteEntry ->
                val comparison = compareVersions(remoteEntry.version, builtIn.version)
                // A newer remote version always wins. An older remote entry never replaces the
                // built-in one.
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
                // Only download and version fields come from the remote entry. Every other field
                // keeps its built-in value.
                builtIn.copy(
                    version = remote.version,
                    downloadSize = remote.downloadSize,
                    downloadUrl = remote.downloadUrl,
                    archiveSha256 = remote.archiveSha256,
                    artifactType = remote.artifactType,
                )
            }
        }
        val knownIds = merged.mapTo(linkedSetOf()) { it.id }
        // Remote entries unknown to the built-in catalog are appended, except retired IDs.
        val remoteOnly = remoteById.values.filterNot {
            it.id in knownIds || it.id in RETIRED_EXTENSION_IDS
        }
        // distinctBy keeps the first occurrence, so merged built-in entries win over duplicate
        // remote IDs.
        return (merged + remoteOnly).distinctBy { it.id }
    }

    /**
     * 从服务器获取最新扩展目录并写入应用私有缓存。
     */
    fun refreshCatalog(): List<StudioExtension> {
        val endpoint = "${"https://mcs.studio-catalog.example/api/v1".trimEnd('/')}/extensions"
        require(isHttpUrl(endpoint)) { "扩展目录地址无效" }
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "CalneVia-Studio/2.0")
        }
        return try {
            require(connection.responseCode in 200..299) { "扩展目录返回 HTTP ${connection.responseCode}" }
            val bytes = connection.inputStream.use { it.readBytes() }
            require(bytes.size <= MAX_CATALOG_BYTES) { "扩展目录内容过大" }
            val remoteCatalog = parseRemoteCatalog(JSONObject(String(bytes, Charsets.UTF_8)))
            // An empty catalog is rejected before anything is written, so the previous cache stays
            // in use.
            require(remoteCatalog.isNotEmpty()) { "服务器扩展目录为空" }
            val cacheFile = cachedCatalogFile()
            cacheFile.parentFile?.mkdirs()
            // The body is written to a temp file and then renamed, so a partial write never
            // replaces the cache. If the rename fails, it is copied instead.
            val tempFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            tempFile.writeBytes(bytes)
            if (!tempFile.renameTo(cacheFile) && !tempFile.copyTo(cacheFile, overwrite = true).isFile) {
                error("无法保存扩展目录")
            }
            tempFile.delete()
            // The result is re-read from the cache just written and merged with the built-in
            // catalog.
            catalog()
        } finally {
            // Runs on every path, including non-2xx responses and parse failures.
            connection.disconnect()
        }
    }

    private fun readCachedCatalog(): List<StudioExtension> {
        // A missing or unparsable cache yields an empty list, so catalog() falls back to the
        // built-in entries.
        val file = cachedCatalogFile().takeIf { it.isFile } ?: return emptyList()
        return runCatching {
            parseRemoteCatalog(JSONObject(file.readText(Charsets.UTF_8)))
        }.getOrDefault(emptyList())
    }

    companion object {
        const val ANDROID_NDK_EXTENSION_ID = "calnevia.ndk.android.arm64"
        const val APKTOOL_EXTENSION_ID = "calnevia.tool.apktool"
        /**
         * 21,600,000 ms is 6 hours.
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
        /**
         * 2,147,483,648 bytes is 2 GiB. The extracted limit below is 4 GiB.
         */
        private const val MAX_ARCHIVE_BYTES = 2_147_483_648L
        /**
         * 2,097,152 bytes is 2 MiB.
         */
        private const val MAX_CATALOG_BYTES = 2_097_152
        private const val MAX_ENTRY_COUNT = 65_536
        private const val MAX_EXTRACTED_BYTES = 4_294_967_296L
        private const val MAX_REDIRECTS = 3
        private const val MAX_REPAIRABLE_SCRIPT_BYTES = 2_097_152L
        private const val NDK_MAX_ENTRY_COUNT = 200_000
        /**
         * 6,442,450,944 bytes is 6 GiB, above the general 4 GiB extraction limit.
         */
        private const val NDK_MAX_EXTRACTED_BYTES = 6_442_450_944L
        const val NODEJS_EXTENSION_ID = "calnevia.runtime.nodejs"
        const val OPENJDK_EXTENSION_ID = "calnevia.runtime.openjdk"
        const val OPENSSH_EXTENSION_ID = "calnevia.tool.openssh"
        private const val PARALLEL_DOWNLOAD_BUFFER_SIZE = 262_144
        private const val PARALLEL_DOWNLOAD_THREADS = 4
        /**
         * 16,777,216 bytes is 16 MiB.
         */
        private const val PARALLEL_DOWNLOAD_THRESHOLD = 16_777_216L
        const val PHP_WEB_EXTENSION_ID = "calnevia.runtime.php.web"
        private const val PREFERENCES_NAME = "calnevia_extensions"
        private const val PROGRESS_BYTE_INTERVAL = 262_144L
        /**
         * 150,000,000 ns is 150 ms.
         */
        private const val PROGRESS_TIME_INTERVAL_NANOS = 150_000_000L
        const val PYTHON_EXTENSION_ID = "calnevia.runtime.python"
        private const val RETIRED_AIDE_NDK_EXTENSION_ID = "calnevia.ndk.aide.compat"
        private const val RETIRED_FFMPEG_EXTENSION_ID = "calnevia.tool.ffmpeg"
        const val RIPGREP_EXTENSION_ID = "calnevia.tool.ripgrep"
        const val RUST_EXTENSION_ID = "calnevia.runtime.rust"
        private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        private const val SIGNATURE_FILE = "signature.sig"
        const val SQLITE_EXTENSION_ID = "calnevia.tool.sqlite"

        private val KNOWN_INCOMPATIBLE_VERSIONS: Map<String, Set<String>> =
            mapOf(FLUTTER_EXTENSION_ID to setOf("3.0.0", "3.47.2"))
        private val CPP_STATIC_RUNTIME_FILES = listOf(
            "payload/lib/libc++_static.a",
            "payload/lib/libc++abi.a",
            "payload/lib/libunwind.a",
        )
        /**
         * A lowercase letter followed by 2 to 95 more characters, so 3 to 96 characters in total.
         */
        private val EXTENSION_ID = Regex("^[a-z][a-z0-9_.-]{2,95}$")
        private val RETIRED_EXTENSION_IDS = setOf(RETIRED_FFMPEG_EXTENSION_ID, RETIRED_AIDE_NDK_EXTENSION_ID)
        private val COMMON_TERMINAL_EXTENSION_IDS = setOf(
            RIPGREP_EXTENSION_ID,
            GIT_EXTENSION_ID,
            OPENSSH_EXTENSION_ID,
            SQLITE_EXTENSION_ID,
            APKTOOL_EXTENSION_ID,
        )
    }
}
