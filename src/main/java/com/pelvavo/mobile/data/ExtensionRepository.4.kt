package com.pelvavo.mobile.data

import android.content.SharedPreferences
import android.system.Os
import com.pelvavo.mobile.model.ExtensionExecutionTarget
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONObject

class ExtensionRepository(private val root: File, private val preferences: SharedPreferences) {
    fun installArchive(
        archive: File,
        onExtractProgress: (processed: Long, total: Long) -> Unit,
    ): StudioExtension {
        require(archive.isFile) { "扩展包不存在" }
        require(archive.length() in 1..(2L * 1024 * 1024 * 1024)) { "扩展包大小无效或超过限制" }
        val temp = File(root, ".install-${System.nanoTime()}").also { check(it.mkdirs()) { "" } }
        try {
            extractSafely(archive, temp, onExtractProgress)
            val manifestFile = File(temp, "extension.json")
            require(manifestFile.isFile) { "" }
            val manifestBytes = manifestFile.readBytes()
            val manifest = ExtensionManifest.parse(manifestBytes)
            require(EXTENSION_ID.matches(manifest.id)) { "" }
            require(catalog().any { it.id == manifest.id }) { "该扩展未在扩展目录中发布：${manifest.id}" }
            require(manifest.minAppVersionCode <= appVersionCode()) { "该扩展需要更新版本的 CalneVia Studio，请先更新应用" }
            validatePayload(temp, manifest)
            val signature = verifySignature(temp, manifest, manifestBytes)
            val target = File(root, manifest.id).canonicalFile
            require(target.path.startsWith(root.canonicalFile.path + File.separator)) { "扩展目录无效" }
            target.mkdirs()
            val versioned = File(target, manifest.version).canonicalFile
            require(versioned.path.startsWith(target.path + File.separator)) { "扩展版本目录无效" }
            if (versioned.exists()) versioned.deleteRecursively()
            check(temp.renameTo(versioned) || temp.copyRecursively(versioned, overwrite = true)) { "" }
            if (temp.exists()) temp.deleteRecursively()
            File(versioned, ".installed.json").writeText(
                JSONObject()
                    .put("archiveSha256", sha256(archive))
                    .put("installedAt", System.currentTimeMillis())
                    .put("trustedPublisher", signature.trusted)
                    .put("publisherFingerprint", signature.fingerprint)
                    .toString(2),
                Charsets.UTF_8,
            )
            removeKnownIncompatibleVersions(manifest.id, manifest.version)
            manifest.executableFiles.forEach { relative ->
                val file = safeManifestFile(versioned, relative)
                require(file.isFile) { "扩展可执行文件不存在：$relative" }
                normalizeExecutableScript(file)
                // 448 == 0700: owner may read, write and execute
                check(runCatching { Os.chmod(file.absolutePath, 448) }.isSuccess) { "无法设置扩展可执行权限：$relative" }
            }
            preferences.edit().putBoolean(enabledKey(manifest.id), true).apply()
            invalidateInstalledManifestCache()
            return installedManifests().first { it.id == manifest.id }.toStudioExtension()
        } catch (error: Throwable) {
            temp.deleteRecursively()
            throw error
        }
    }

    fun setEnabled(id: String, enabled: Boolean) {
        require(installedDirectory(id) != null) { "" }
        preferences.edit().putBoolean(enabledKey(id), enabled).apply()
        invalidateInstalledManifestCache()
    }

    fun uninstall(id: String): Boolean {
        val directory = File(root, id).canonicalFile
        require(directory.path.startsWith(root.canonicalFile.path + File.separator)) { "扩展目录无效" }
        if (!directory.exists()) return false
        val removed = directory.deleteRecursively()
        if (removed) {
            preferences.edit().remove(enabledKey(id)).apply()
            invalidateInstalledManifestCache()
        }
        return removed
    }

    fun requirePayload(extensionId: String, relativePath: String): File {
        val directory = checkNotNull(installedDirectory(extensionId)) { extensionName(extensionId) }
        val relative = relativePath.replace('\\', '/').trimStart(*charArrayOf())
        require(relative.isNotBlank() && relative.split(*charArrayOf()).none { it == ".." }) { "扩展文件路径无效" }
        val file = File(directory, relative).canonicalFile
        require(file.path.startsWith(directory.canonicalFile.path + File.separator) && file.isFile) { "扩展环境不完整：$relativePath" }
        require(preferences.getBoolean(enabledKey(extensionId), true)) { "扩展已停用：$extensionId" }
        return file
    }

    fun isCatalogRefreshDue(
        nowMillis: Long = System.currentTimeMillis(),
        maxAgeMillis: Long = 21600000L,
    ): Boolean = catalogRefreshDue(
        cachedCatalogFile().takeIf(File::isFile)?.lastModified() ?: 0L,
        nowMillis,
        maxAgeMillis,
    )

    fun payloadDirectory(extensionId: String): File? = installedDirectory(extensionId)
        ?.resolve("payload")
        ?.takeIf(File::isDirectory)

    fun enabledEnvironmentBinDirectories(language: ProjectLanguage? = null): List<File> = environmentBinManifests(language)
        .map { File(it.root, "payload/bin") }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    fun enabledLinuxEnvironmentBinDirectories(language: ProjectLanguage? = null): List<File> = environmentManifests(language)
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

    fun enabledEnvironmentLibDirectories(language: ProjectLanguage? = null): List<File> = environmentManifests(language)
        .map { File(it.root, "payload/lib") }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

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
                File(payload, "lib/clang").listFiles().orEmpty().filter(File::isDirectory).forEach { add(File(it, "include")) }
            }
        }
        .filter(File::isDirectory)
        .distinctBy { it.absolutePath }

    companion object {
        private val EXTENSION_ID = Regex("^(lua|python|go|c|cpp)\\.[a-z0-9-]+$")
    }
}
