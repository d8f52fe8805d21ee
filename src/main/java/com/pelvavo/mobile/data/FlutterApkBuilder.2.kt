package com.pelvavo.mobile.data

import com.android.zipflinger.ZipArchive
import com.android.zipflinger.ZipSource
import java.io.File
import java.security.MessageDigest
import java.util.Locale

fun mergeFlutterApkResources(
    codeApk: File,
    resourcesAp: File,
    output: File,
) {
    output.parentFile?.mkdirs()
    // Start from an empty file so entries from an earlier run cannot survive in the new archive.
    output.delete()
    ZipArchive(output.toPath()).use { archive ->
        val resourceSource = ZipSource(resourcesAp.toPath())
        resourceSource.entries().keys.sorted()
            .filterNot { it.endsWith('/') }
            .forEach { entry ->
                // -2 keeps the entry's original compression
                resourceSource.select(entry, entry, -2, flutterZipAlignment(entry))
            }
        archive.add(resourceSource)

        // Resources go in first. The code archive skips the manifest, resources.arsc and res/ so
        // no entry is added twice.
        val codeSource = ZipSource(codeApk.toPath())
        codeSource.entries().keys.sorted()
            .asSequence()
            .filterNot { it.endsWith('/') }
            .filterNot(::flutterResourceOwnedEntry)
            .filterNot(::flutterApkSignatureEntry)
            .forEach { entry ->
                codeSource.select(entry, entry, -2, flutterZipAlignment(entry))
            }
        archive.add(codeSource)
    }
}

private fun flutterResourceOwnedEntry(entry: String): Boolean =
    entry == "AndroidManifest.xml" ||
        entry == "resources.arsc" ||
        entry.startsWith("res/")

/**
 * Old signature files are dropped because the merged archive's contents differ and it must be
 * signed again. Matching ignores case.
 */
private fun flutterApkSignatureEntry(entry: String): Boolean {
    val normalized = entry.uppercase(Locale.ROOT)
    if (normalized == "META-INF/MANIFEST.MF") return true
    if (!normalized.startsWith("META-INF/")) return false
    return listOf(".SF", ".RSA", ".DSA", ".EC").any(normalized::endsWith)
}

/**
 * Native libraries get 16 KiB alignment, and resources.arsc and dex files get 4 bytes. Everything
 * else is unaligned.
 */
private fun flutterZipAlignment(entry: String): Long = when {
    entry.startsWith("lib/") && entry.endsWith(".so") -> 16384L
    entry == "resources.arsc" || entry.endsWith(".dex") -> 4L
    else -> 1L
}

fun syncFlutterProjectTree(source: File, target: File) {
    target.mkdirs()
    // The manifest lists the files synced last time. Only those are ever deleted, so files created
    // in the target, such as build output, survive.
    val manifest = target.resolve(FLUTTER_SOURCE_MANIFEST)
    val previousTracked = manifest.takeIf(File::isFile)
        ?.readLines()
        .orEmpty()
        .filter(String::isNotBlank)
        .toSet()
    val current = source.walkTopDown()
        .filter(File::isFile)
        .map { file -> file to file.relativeTo(source).invariantSeparatorsPath }
        .filterNot { (_, relative) -> relative.substringBefore('/') in FLUTTER_SYNC_EXCLUDED_ROOTS }
        .toList()
    val currentTracked = current.map { (_, relative) -> relative }.toSet()

    // Longest paths go first so deeper files are removed before their parents. Emptied directories
    // are pruned up to, but never including, target.
    previousTracked.filterNot(currentTracked::contains)
        .sortedByDescending(String::length)
        .forEach { relative ->
            val file = target.resolve(relative)
            if (file.isFile) file.delete()
            var parent = file.parentFile
            while (parent != null && parent != target && parent.listFiles().isNullOrEmpty()) {
                val grandParent = parent.parentFile
                parent.delete()
                parent = grandParent
            }
        }
    current.forEach { (sourceFile, relative) ->
        val targetFile = target.resolve(relative)
        // Identical files are not rewritten, so they keep their modification times.
        if (!targetFile.sameFileContent(sourceFile)) {
            targetFile.parentFile?.mkdirs()
            sourceFile.copyTo(targetFile, overwrite = true)
        }
    }
    manifest.writeText(
        currentTracked.sorted().joinToString(
            separator = "\n",
            postfix = if (currentTracked.isEmpty()) "" else "\n",
        ),
    )
}

private fun File.sameFileContent(source: File): Boolean {
    if (!isFile || length() != source.length()) return false
    return source.inputStream().buffered().use { sourceInput ->
        inputStream().buffered().use { targetInput ->
            val sourceBuffer = ByteArray(8 * 1024)
            val targetBuffer = ByteArray(8 * 1024)
            while (true) {
                val sourceCount = sourceInput.read(sourceBuffer)
                val targetCount = targetInput.read(targetBuffer)
                if (sourceCount != targetCount) return@use false
                if (sourceCount < 0) return@use true
                if (!sourceBuffer.copyOf(sourceCount).contentEquals(targetBuffer.copyOf(targetCount))) {
                    return@use false
                }
            }
            @Suppress("UNREACHABLE_CODE")
            false
        }
    }
}

fun flutterDependencyFingerprint(root: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Each name is hashed even when its file is missing, so moving content between the two files
    // changes the result.
    listOf("pubspec.yaml", "pubspec.lock").forEach { name ->
        digest.update(name.toByteArray())
        val file = root.resolve(name)
        if (file.isFile) file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun sha256Text(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

private val FLUTTER_SYNC_EXCLUDED_ROOTS = setOf("build", ".dart_tool", ".gradle", ".git")
private const val FLUTTER_SOURCE_MANIFEST = ".calnevia-source-manifest"
