package com.pelvavo.mobile.data

import android.content.SharedPreferences
import android.system.Os
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import org.json.JSONObject

// This file shows part 4 of 11 of the ExtensionRepository class. This part deals with
// looking up installed extensions and their environment directories, and with repairing
// their executable scripts and launchers. The other parts hold the remaining members.
// Members used here that are declared in other parts:
//   private fun validateClangStaticRuntime(root: File, manifest: ExtensionManifest)
//   private fun safeManifestFile(root: File, relative: String): File
//   private fun compareVersions(left: String, right: String): Int
//   private fun enabledKey(id: String): String
//   private class ExtensionManifest
//   class InstalledManifest
//   companion object { RETIRED_EXTENSION_IDS, COMMON_TERMINAL_EXTENSION_IDS }
class ExtensionRepository(
    private val root: File,
    private val preferences: SharedPreferences
) {
    @Volatile private var installedManifestCache: List<InstalledManifest>? = null

    /**
     * Directories appear in manifest order and then in the order listed here. Missing ones are
     * dropped, and a path reached through two manifests is kept once.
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
            // Adds lib/linux under every directory in lib/clang.
            File(payload, "lib/clang").listFiles()
                ?.filter(File::isDirectory)
                ?.forEach { add(File(it, "lib/linux")) }
        } }
        .filter(File::isDirectory)
        .distinctBy(File::getAbsolutePath)

    /**
     * Takes the first enabled, ready manifest that has a sysroot, preferring payload/sysroot over
     * payload/ndk/sysroot.
     */
    fun enabledEnvironmentSysroot(language: ProjectLanguage? = null): File? = environmentManifests(language).asSequence()
        .mapNotNull { installed ->
            listOf(File(installed.root, "payload/sysroot"), File(installed.root, "payload/ndk/sysroot"))
                .firstOrNull(File::isDirectory)
        }
        .firstOrNull()

    fun enabledEnvironmentConfigFile(relativePath: String, language: ProjectLanguage? = null): File? = environmentManifests(language).asSequence()
        .map { File(it.root, "payload/$relativePath") }
        .firstOrNull(File::exists)

    private fun environmentManifests(language: ProjectLanguage?): List<InstalledManifest> {
        val available = installedManifests().filter { it.enabled && it.environmentReady }
        val selected = environmentLibraryExtensionIds(language) ?: return available
        return available.filter { it.id in selected }
    }

    /**
     * Unlike the library lookup, the terminal extensions are always added here. A null language
     * selects every enabled, ready extension.
     */
    private fun environmentBinManifests(language: ProjectLanguage?): List<InstalledManifest> {
        val available = installedManifests().filter { it.enabled && it.environmentReady }
        val selected = environmentExtensionIds(language) ?: return available
        return available.filter { it.id in selected || it.id in COMMON_TERMINAL_EXTENSION_IDS }
    }

    internal fun environmentExtensionIds(language: ProjectLanguage?): Set<String>? = when (language) {
        ProjectLanguage.PYTHON -> setOf("calnevia.runtime.python")
        ProjectLanguage.NODEJS -> setOf("calnevia.runtime.nodejs")
        ProjectLanguage.PHP -> setOf("calnevia.runtime.php.web", "calnevia.runtime.nodejs")
        ProjectLanguage.FLUTTER -> setOf("calnevia.runtime.flutter")
        ProjectLanguage.LUA -> setOf("calnevia.lua.android")
        ProjectLanguage.GOLANG -> setOf("calnevia.runtime.golang")
        ProjectLanguage.RUST -> setOf("calnevia.runtime.rust", "calnevia.toolchain.clang")
        ProjectLanguage.NDK_C, ProjectLanguage.GRADLE_ANDROID -> setOf("calnevia.toolchain.clang")
        ProjectLanguage.JAVA -> setOf("calnevia.android.gradle.runtime", "calnevia.runtime.openjdk")
        null -> null
    }

    // PHP projects take their libraries only from the PHP extension, not from Node.js.
    internal fun environmentLibraryExtensionIds(language: ProjectLanguage?): Set<String>? =
        if (language == ProjectLanguage.PHP) setOf("calnevia.runtime.php.web") else environmentExtensionIds(language)

    private fun installedManifests(): List<InstalledManifest> {
        // The cache is read without the lock first; @Volatile makes a list published by another
        // thread visible here. Building the list validates and repairs every payload, so files are
        // rewritten and chmodded on the first read after each invalidation.
        installedManifestCache?.let { return it }
        return synchronized(this) {
            // Checked again under the lock because another thread may have filled the cache while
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
                // A manifest that fails to parse or read drops the whole extension from the list.
                // A payload that fails validation or repair stays listed with environmentReady
                // false.
                runCatching {
                    val manifest = ExtensionManifest.parse(manifestFile.readBytes())
                    val installFile = File(versionDirectory, ".installed.json").takeIf(File::isFile)
                    val install = installFile?.let { JSONObject(it.readText(Charsets.UTF_8)) }
                    InstalledManifest(
                        manifest = manifest,
                        root = versionDirectory,
                        enabled = preferences.getBoolean(enabledKey(manifest.id), true),
                        environmentReady = runCatching {
                            validateRuntimePayload(versionDirectory, manifest)
                            repairInstalledExecutables(versionDirectory, manifest)
                        }.isSuccess,
                        publisherTrusted = install?.optBoolean("trustedPublisher", false) ?: false,
                        publisherFingerprint = install?.optString("publisherFingerprint")
                            ?.takeIf(String::isNotBlank),
                        archiveSha256 = install?.optString("archiveSha256")
                            ?.takeIf(String::isNotBlank)
                    )
                }.getOrNull()
            }
            .also {
                installedManifestCache = it
            }
        }
    }

    /**
     * The next lookup rescans the disk and reruns validation and repair.
     */
    private fun invalidateInstalledManifestCache() {
        installedManifestCache = null
    }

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
            // Octal 700 is 448: read, write and execute for the owner only.
            runCatching { Os.chmod(file.absolutePath, "700".toInt(8)) }
        }
        if (manifest.id == "calnevia.runtime.php.web") repairPhpLauncher(root)
    }

    private fun normalizeExecutableScript(file: File) {
        // Empty files and files over 2 MiB (2,097,152 bytes) are skipped.
        if (!file.isFile || file.length() !in 1L..(2L * 1024L * 1024L)) return
        val bytes = file.readBytes()
        // Only files starting with "#!" are treated as scripts, so binaries are never rewritten.
        if (bytes.size < 2 || bytes[0] != '#'.code.toByte() || bytes[1] != '!'.code.toByte()) return
        val original = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return
        // CRLF is replaced before lone CR, so "\r\n" becomes one newline rather than two.
        val normalized = original.replace("\r\n", "\n").replace('\r', '\n')
        if (normalized != original) file.writeText(normalized, Charsets.UTF_8)
    }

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
        // If the export lines were not in the expected form, both exports are inserted before the
        // exec line. Once the marker is present, later runs leave the launcher unchanged.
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

    private fun removeUnsupportedExtensions() = RETIRED_EXTENSION_IDS.forEach { id ->
        root.resolve(id).deleteRecursively()
        preferences.edit().remove(enabledKey(id)).apply()
    }

    /**
     * Picks the highest version directory, and on equal versions the most recently modified one.
     * Returns null when the id has no directory or no version directories.
     */
    private fun installedDirectory(id: String): File? = root.resolve(id)
        .listFiles()
        ?.filter(File::isDirectory)
        ?.maxWithOrNull { left, right ->
            compareVersions(left.name, right.name).takeIf { it != 0 }
                ?: left.lastModified().compareTo(right.lastModified())
        }
}
