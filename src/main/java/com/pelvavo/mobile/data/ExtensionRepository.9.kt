package com.pelvavo.mobile.data

import android.content.Context
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class ExtensionRepository(private val context: Context, private val root: File) {
    companion object {
        private val KNOWN_INCOMPATIBLE_VERSIONS: Map<String, Set<String>> = mapOf()
    }

    private fun extensionName(id: String): String =
        catalog().firstOrNull { it.id == id }?.name ?: id

    private fun embeddedUrl(value: String): String? = value.trim().takeIf(::isHttpUrl)

    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("https://", true) || value.startsWith("http://", true)

    private fun releaseAvailable(
        url: String,
        sha256: String,
    ): Boolean = embeddedUrl(url) != null && embeddedSha256(sha256) != null

    private fun releaseStatus(
        url: String,
        sha256: String,
    ): String? = if (releaseAvailable(url, sha256)) null else "即将开放下载"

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

    private fun appVersionCode(): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).let { packageInfo ->
            if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
        }

    private fun enabledKey(id: String): String = "extension_enabled_$id"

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
        KNOWN_INCOMPATIBLE_VERSIONS.forEach { (incompatibleExtensionId, versions) ->
            if (extensionId != null && incompatibleExtensionId != extensionId) return@forEach
            val extensionRoot = root.resolve(incompatibleExtensionId)
            versions
                .filterNot { it == keepVersion }
                .forEach { versionValue -> extensionRoot.resolve(versionValue).deleteRecursively() }
            if (extensionRoot.listFiles().isNullOrEmpty()) extensionRoot.delete()
        }
    }
}
