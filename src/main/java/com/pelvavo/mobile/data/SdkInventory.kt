/*
 * Scans several likely directories for Android SDK roots and reports what each one contains. scan
 * collects candidate roots, drops duplicates by canonical path, inspects each one, and sorts ready
 * installations first, then by path. inspect reads platform API levels and build-tools versions,
 * then walks file trees to find java, aapt2, d8 and apksigner. The Java home and aapt2 overrides
 * from the build environment apply only to the root that matches the environment SDK.
 */
package com.pelvavo.mobile.data

import android.content.Context
import java.io.File

/** Finds existing Android SDK installations. */
class SdkInventory(
    private val context: Context,
) {
    private val extensionRoot = File(context.filesDir, "extensions")

    fun scan(): List<SdkInstallation> {
        val environment = BuildEnvironmentAccess.inspect(context)
        val environmentSdk = environment.sdk.takeIf { it.isDirectory }
        val candidates = candidateRoots(environmentSdk)
        return candidates
            .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
            .mapNotNull { root ->
                inspect(
                    root = root,
                    javaHome = environment.javaHome.takeIf { root.canonicalFile == environmentSdk?.canonicalFile },
                    aapt2Override = environment.aapt2.takeIf { root.canonicalFile == environmentSdk?.canonicalFile },
                )
            }
            .sortedWith(compareByDescending<SdkInstallation> { it.isReady }.thenBy { it.root.absolutePath })
    }

    /**
     * The environment SDK is added first so that deduplication keeps it over an identical path
     * found later.
     */
    private fun candidateRoots(environmentSdk: File?): List<File> = buildList {
        environmentSdk?.let(::add)
        add(File(WorkspacePaths.appRoot(), "sdk"))
        add(File(extensionRoot, "calnevia.android.gradle.runtime/payload"))
        // listFiles returns null for a missing or unreadable directory, so orEmpty makes an absent
        // extension folder yield no candidates; nonexistent payload paths are dropped later by
        // inspect.
        extensionRoot.listFiles().orEmpty().forEach { extension ->
            extension.listFiles().orEmpty().forEach { version ->
                add(File(version, "payload/sdk"))
                add(File(version, "payload"))
            }
        }
    }

    private fun inspect(
        root: File,
        javaHome: File? = null,
        aapt2Override: File? = null,
    ): SdkInstallation? {
        if (!root.isDirectory) return null
        val platforms = File(root, "platforms").listFiles().orEmpty()
            .mapNotNull { dir ->
                if (!dir.isDirectory || !File(dir, "android.jar").isFile) return@mapNotNull null
                // For example, "android-34.1" becomes "34" and then 34; names that don't parse,
                // such as "android-S", are dropped.
                dir.name.removePrefix("android-").substringBefore('.').toIntOrNull()
            }
            .distinct()
            .sorted()
        val buildTools = File(root, "build-tools").listFiles().orEmpty()
            .filter(File::isDirectory)
            .map(File::getName)
            .sortedDescending()
        val buildToolRoot = File(root, "build-tools")
        // Only the first bin directory met in walk order is used.
        val binDirectory = buildToolRoot.walkTopDown().firstOrNull { it.isDirectory && it.name == "bin" }
        val executableNames = sequenceOf(File(root, "bin"), binDirectory)
            .filterNotNull()
            .flatMap { it.listFiles().orEmpty().asSequence() }
            .map(File::getName)
            .toSet()
        val toolFileNames = buildToolRoot.walkTopDown()
            .filter(File::isFile)
            .map(File::getName)
            .toSet()
        // A java binary under javaHome is checked first; otherwise the whole SDK tree is walked
        // for any java or java.exe file.
        val hasJava = (javaHome?.resolve("bin/java")?.isFile == true) || root.walkTopDown().any { file ->
            file.isFile && (file.name == "java" || file.name == "java.exe")
        }
        val foundAapt2 = aapt2Override
            ?.takeIf(File::isFile)
            ?: buildToolRoot.walkTopDown().firstOrNull { it.isFile && (it.name == "aapt2" || it.name == "aapt2.exe") }
        val hasAapt2 = foundAapt2 != null ||
            executableNames.contains("aapt2") || executableNames.contains("aapt2.exe")
        val hasD8 = toolFileNames.contains("d8.jar") ||
            executableNames.contains("d8") || executableNames.contains("d8.bat")
        val hasApkSigner = toolFileNames.contains("apksigner.jar") ||
            executableNames.contains("apksigner") || executableNames.contains("apksigner.bat")
        // aapt2, d8 or apksigner alone do not make a root count as an installation.
        if (platforms.isEmpty() && buildTools.isEmpty() && !hasJava) return null
        return SdkInstallation(
            root,
            platforms,
            buildTools,
            hasJava,
            hasAapt2,
            hasD8,
            hasApkSigner,
            javaHome,
            foundAapt2,
        )
    }
}
