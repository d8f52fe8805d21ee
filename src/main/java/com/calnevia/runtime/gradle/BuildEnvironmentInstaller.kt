/*
 * Installs the build toolchain by unpacking a locally stored extension payload, a tar.xz archive,
 * into the BuildEnvironment root, then checks the result and writes the marker file that isReady
 * requires. install is the entry point: it resets home and prefix, streams the archive through
 * ProgressInputStream and the XZ and tar readers, and maps the compressed bytes read onto a
 * progress fraction. Each extracted path is resolved through ArchivePathPolicy, symbolic-link
 * leaves are removed before writing, and hard links wait until the file entries are written. The
 * download helpers resume into a .part file with HTTP Range requests, rotate between URLs with
 * growing delays, and accept a file only when its MD5, SHA-1 or SHA-256 hex digest matches.
 */
package com.calnevia.runtime.gradle

import android.os.Build
import android.system.Os
import android.system.OsConstants
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

internal class BuildEnvironmentInstaller(private val environment: BuildEnvironment) {
    /**
     * fraction is the overall position from 0 to 1 across the whole install, stage is a headline,
     * and detail is optional extra text such as a percentage or a file name.
     */
    data class Progress(val fraction: Float, val stage: String, val detail: String = "")

    /**
     * When isReady already holds, only a final report is sent. Otherwise the ABI and free-space
     * preconditions are checked before anything is deleted, so a rejected device or a full disk
     * leaves the existing tree untouched.
     */
    fun install(onProgress: (Progress) -> Unit) {
        if (environment.isReady()) {
            onProgress(Progress(1f, "完整 Android 构建环境已安装"))
            return
        }
        require("arm64-v8a" in Build.SUPPORTED_ABIS) { "完整 Java 构建环境目前仅支持 ARM64 设备" }
        require(environment.root.usableSpace >= MINIMUM_FREE_BYTES) { "完整构建环境至少需要 1.5 GB 可用空间" }
        val archive = installedEnvironmentArchive()
        /**
         * The payload's SHA-256 is taken before extraction and later stored in the marker as
         * toolchainPayload.
         */
        val archiveDigest = digest(archive, "SHA-256")
        val archiveSource = archive.name
        onProgress(Progress(0.02f, "正在准备完整构建环境", archiveSource))
        /**
         * Clears the marker, home and prefix so that no files from an earlier attempt mix with
         * this archive.
         */
        environment.resetIncompleteInstallation()
        onProgress(Progress(0.08f, "正在解压 JDK、Gradle 与 Android SDK"))
        /**
         * These hold the last reported byte count and time; the callback below reads and updates
         * them to throttle progress reports.
         */
        var lastRead = 0L
        var lastReportNanos = System.nanoTime()
        archive.inputStream().use { input ->
            extractTarXz(input, environment.root) { read ->
                val now = System.nanoTime()
                // Reports after at least 512 KiB more compressed input, after 150 ms have passed
                // since the last report, or once the whole archive has been read.
                if (
                    read - lastRead >= PROGRESS_REPORT_BYTES ||
                    now - lastReportNanos >= PROGRESS_REPORT_NANOS ||
                    read >= archive.length()
                ) {
                    lastRead = read
                    lastReportNanos = now
                    // Maps compressed bytes read onto 0.08..0.92. For example, 50 MB read of a 100
                    // MB archive gives nested 0.5, a fraction of 0.08 + 0.5 × 0.84 = 0.50 and the
                    // detail 50%. coerceAtLeast keeps the divisor at 1 or more.
                    val nested = (read.toDouble() / archive.length().coerceAtLeast(1L)).toFloat().coerceIn(0f, 1f)
                    onProgress(
                        Progress(
                            0.08f + nested * 0.84f,
                            "正在解压 JDK、Gradle 与 Android SDK",
                            "${(nested * 100).toInt()}%"
                        )
                    )
                }
            }
        }
        onProgress(Progress(0.94f, "正在校验完整构建环境"))
        /**
         * Files are checked before any executable is run, so a missing file produces its own
         * message instead of a failed launch.
         */
        require(environment.java.isFile) { "JDK 17 安装不完整：找不到 java" }
        require(File(environment.sdk, "platforms/android-34/android.jar").isFile) {
            "Android SDK 安装不完整：找不到 android-34"
        }
        require(File(environment.sdk, "platforms/android-35/android.jar").isFile) {
            "Android SDK 安装不完整：找不到 android-35"
        }
        require(File(environment.sdk, "platforms/android-36/android.jar").isFile) {
            "Android SDK 安装不完整：找不到 android-36"
        }
        require(environment.aapt2() != null) { "Android Build Tools 安装不完整：找不到 aapt2" }
        /**
         * Running java and aapt2 with the build environment shows that the binaries actually start
         * and exit with code 0 on this device.
         */
        verifyExecutable(environment.java, listOf("-version"), "OpenJDK 17")
        verifyExecutable(requireNotNull(environment.aapt2()), listOf("version"), "AAPT2")
        /**
         * The marker is written only after every check above passes, so isReady, which requires
         * this file, stays false after any failure.
         */
        environment.marker.writeText(
            """
            schema=3
            java=17.0.20
            gradle=8.13
            sdk=34,35,36
            buildTools=34.0.0
            sourceExtension=$ANDROID_BUILD_EXTENSION_ID
            toolchainPayload=$archiveDigest
            installedAt=${System.currentTimeMillis()}
            """.trimIndent() + "\n"
        )
        onProgress(Progress(1f, "完整 Android 构建环境安装完成"))
    }

    private fun installedEnvironmentArchive(): File {
        // Extensions sit next to root under the same parent directory, with one subdirectory per
        // version.
        val root = File(environment.root.parentFile, "extensions/$ANDROID_BUILD_EXTENSION_ID")
        // Versions are picked by the largest directory name, comparing dot-separated numeric
        // parts as numbers, so "10" sorts above "9".
        val version = root.listFiles().orEmpty().filter { it.isDirectory }
            .maxWithOrNull(Comparator { a, b -> compareVersionNames(a.name, b.name) })
            ?: error("请先在扩展商店下载安装 Java Android 开发环境")
        val payload = File(version, "payload/environment.tar.xz")
        // An empty payload file is rejected in the same way as a missing one.
        require(payload.isFile && payload.length() > 0) {
            "Android 构建扩展不完整：缺少 $REMOTE_ENVIRONMENT_PAYLOAD"
        }
        return payload
    }

    /**
     * Compares dot-separated parts in order. When one name runs out of parts first it sorts lower,
     * so "1.2" < "1.2.1". A pair of parts that are not both numeric falls back to string order, so
     * "1.10a" < "1.9a".
     */
    private fun compareVersionNames(left: String, right: String): Int {
        val a = left.split('.')
        val b = right.split('.')
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i) ?: return -1
            val y = b.getOrNull(i) ?: return 1
            val xn = x.toLongOrNull()
            val yn = y.toLongOrNull()
            val c = if (xn != null && yn != null) xn.compareTo(yn) else x.compareTo(y)
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Streams the whole file through the algorithm and renders the result as lowercase hex, two
     * characters per byte, so SHA-256 gives 64 characters.
     */
    private fun digest(file: File, algorithm: String): String =
        MessageDigest.getInstance(algorithm)
            .let { messageDigest ->
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        messageDigest.update(buffer, 0, read)
                    }
                }
                messageDigest.digest()
            }
            .joinToString("") { "%02x".format(it) }

    private fun installEmbeddedToolchain(expectedDigest: String, onProgress: (Progress) -> Unit) {
        // The file name carries the first 16 digest characters, so a copy of a payload with a
        // different digest never lands on this path.
        val archive = File(environment.temp, "embedded-toolchain-${expectedDigest.take(16)}.tar.xz")
        // If the asset's length cannot be read, size falls back to 1; copied / size then clamps to
        // 1, which pins every report below at 0.12.
        val size = runCatching {
            environment.assets.openFd(EMBEDDED_PAYLOAD_ASSET).length.toFloat()
        }.getOrDefault(1f)
        // An earlier copy whose digest matches is reused; anything else is deleted and copied
        // fresh from the asset.
        if (!isCompleteDownload(archive, expectedDigest)) {
            archive.delete()
            environment.assets.open(EMBEDDED_PAYLOAD_ASSET).buffered().use { input ->
                archive.outputStream().buffered().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedException("环境安装已取消")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // Copy progress spans 0.01..0.12. For example, half of the asset copied
                        // gives 0.01 + 0.5 × 0.11 = 0.065.
                        onProgress(
                            Progress(
                                0.01f + (copied / size).coerceIn(0f, 1f) * 0.11f,
                                "正在准备内置 JDK 17"
                            )
                        )
                    }
                }
            }
        }
        // The digest is checked again after copying, so a truncated or altered copy stops here
        // before extraction.
        require(isCompleteDownload(archive, expectedDigest)) {
            "内置 JDK 数据校验失败，请重新安装 CalneVia Studio"
        }
        onProgress(Progress(0.13f, "正在安装内置 JDK 17", "正在解压"))
        archive.inputStream().use { extractTarXz(it, environment.root) }
        onProgress(Progress(0.28f, "内置 JDK 17 与 ARM64 Build Tools 已准备"))
    }

    /**
     * Reads the expected digest from an ASCII asset, trimmed and lowercased. Only 64 lowercase hex
     * characters are accepted, which is the SHA-256 length that digestAlgorithmFor expects.
     */
    private fun embeddedPayloadDigest(): String =
        environment.assets.open(EMBEDDED_PAYLOAD_DIGEST_ASSET).bufferedReader(Charsets.US_ASCII).use {
            it.readText().trim().lowercase()
        }.also {
            require(it.matches(Regex("^[0-9a-f]{64}$"))) { "内置 JDK 摘要格式无效" }
        }

    /**
     * For each mapping, places a symbolic link inside root that points to the named file in the
     * app's native library directory. An empty map fails before any link is made. A missing source
     * fails at its own mapping, and links made for earlier mappings stay in place.
     */
    private fun materializeNativeLinks() {
        val mappings = environment.assets.open(EMBEDDED_NATIVE_MAP_ASSET).bufferedReader().use {
            parseEmbeddedNativeMap(it.readText())
        }
        require(mappings.isNotEmpty()) { "内置 ARM64 工具映射为空" }
        mappings.forEach { mapping ->
            val source = File(environment.nativeLibraryDir, mapping.nativeName)
            require(source.isFile) { "内置 ARM64 工具缺失：${mapping.nativeName}" }
            val output = safeChild(environment.root, mapping.relativePath)
            output.parentFile?.mkdirs()
            // A symbolic link at the output is removed first and then any remaining file, so the
            // new link replaces either one.
            unlinkSymbolicLeaf(output)
            if (output.exists()) {
                require(output.delete()) { "无法替换工具链文件：${mapping.relativePath}" }
            }
            // The link stores the source's absolute path.
            check(runCatching { Os.symlink(source.absolutePath, output.absolutePath) }.isSuccess) {
                "无法启用工具链文件：${mapping.relativePath}"
            }
        }
    }

    /**
     * Returns at once when android.jar already exists for this API level. Otherwise it downloads
     * the platform zip into temp, verified against the SHA-1, and unpacks it into sdk/platforms.
     */
    private fun installPlatform(
        api: Int,
        url: String,
        sha1: String,
        start: Float,
        end: Float,
        onProgress: (Progress) -> Unit
    ) {
        if (File(environment.sdk, "platforms/android-$api/android.jar").isFile) {
            onProgress(Progress(end, "Android SDK $api 已安装"))
            return
        }
        val archive = File(environment.temp, "platform-$api.zip")
        // The download covers the first 80% of start..end. For example, start 0.5, end 0.6 and
        // fraction 0.5 give 0.5 + 0.1 × 0.5 × 0.8 = 0.54.
        download(url, archive, sha1) { fraction ->
            onProgress(
                Progress(
                    start + (end - start) * fraction * 0.8f,
                    "正在安装 Android SDK $api"
                )
            )
        }
        extractZip(archive, File(environment.sdk, "platforms"))
        // The zip is removed only after extraction succeeds. If extraction fails it stays in temp,
        // and a later download accepts it through its digest without fetching it again.
        archive.delete()
        onProgress(Progress(end, "Android SDK $api 安装完成"))
    }

    /**
     * Follows the same pattern for a tar.xz: the download fills 75% of the range, extraction is
     * announced at 78%, and end is reported after the archive is deleted.
     */
    private fun installTarXz(
        urls: List<String>,
        archiveName: String,
        destination: File,
        expectedDigest: String,
        start: Float,
        end: Float,
        stage: String,
        onProgress: (Progress) -> Unit
    ) {
        val archive = File(environment.temp, archiveName)
        download(urls, archive, expectedDigest) { fraction ->
            onProgress(Progress(start + (end - start) * fraction * 0.75f, stage))
        }
        onProgress(Progress(start + (end - start) * 0.78f, stage, "正在解压"))
        archive.inputStream().use { extractTarXz(it, destination) }
        archive.delete()
        onProgress(Progress(end, stage))
    }

    private fun download(
        url: String,
        target: File,
        expectedDigest: String,
        onProgress: (Float) -> Unit
    ) {
        download(listOf(url), target, expectedDigest, onProgress)
    }

    /**
     * Downloads into target.part and renames it to target only once it passes isCompleteDownload.
     * A null or blank digest makes any non-empty file count as complete.
     */
    private fun download(
        urls: List<String>,
        target: File,
        expectedDigest: String?,
        onProgress: (Float) -> Unit
    ) {
        require(urls.isNotEmpty()) { "下载地址为空：${target.name}" }
        target.parentFile?.mkdirs()
        val partial = File(target.parentFile, "${target.name}.part")
        // A target that already passes the check is kept and nothing is fetched.
        if (isCompleteDownload(target, expectedDigest)) {
            onProgress(1f)
            return
        }
        target.delete()
        // A finished .part file is promoted directly only when a digest can prove it whole;
        // otherwise the attempts below resume from it.
        if (!expectedDigest.isNullOrBlank() && isCompleteDownload(partial, expectedDigest)) {
            promotePartialDownload(partial, target)
            onProgress(1f)
            return
        }

        var attempt = 1
        var lastError: Throwable? = null
        while (attempt <= MAX_DOWNLOAD_ATTEMPTS) {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("环境安装已取消")
            }
            // Attempts rotate through the URLs; with two URLs, attempts 1, 3 and 5 use the first
            // and attempts 2 and 4 use the second.
            val url = urls[(attempt - 1) % urls.size]
            try {
                downloadAttempt(url, partial, onProgress)
                // A failed check deletes the partial file, so the next attempt starts from zero
                // instead of appending to bad data.
                if (!isCompleteDownload(partial, expectedDigest)) {
                    partial.delete()
                    throw IOException("下载文件校验失败：${target.name}")
                }
                promotePartialDownload(partial, target)
                onProgress(1f)
                return
            } catch (error: InterruptedException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                // Waits 2, 4, 8 and then 16 seconds between the five attempts, with no wait after
                // the last one.
                if (attempt < MAX_DOWNLOAD_ATTEMPTS) {
                    Thread.sleep(RETRY_DELAYS_MILLIS[attempt - 1])
                }
                attempt += 1
            }
        }
        // A timeout gets a fixed reason. Otherwise the reason is the error's message, then its
        // class name, then a fixed fallback, in that order.
        val reason = when (val error = lastError) {
            is SocketTimeoutException -> "网络读取超时"
            else -> error?.message?.takeIf { it.isNotBlank() }
                ?: error?.javaClass?.simpleName
                ?: "未知错误"
        }
        // Lists each distinct host from the URLs; URLs that cannot be parsed are dropped.
        val sources = urls.mapNotNull { url -> runCatching { URL(url).host }.getOrNull() }
            .distinct()
            .joinToString(" / ")
        // Nothing on this path deletes the .part file, so a later call can resume from it.
        throw IOException(
            "下载 ${target.name} 失败，已保留进度，可重新安装继续下载" +
                (if (sources.isBlank()) "" else "（来源：$sources）") +
                "：$reason",
            lastError
        )
    }

    /**
     * Fetches url into partial once, resuming from partial's current length with a Range request.
     * It throws on any HTTP error or when the bytes received fall short of the lengths the server
     * announced; download then decides whether to retry.
     */
    private fun downloadAttempt(
        url: String,
        partial: File,
        onProgress: (Float) -> Unit
    ) {
        val resumeFrom = partial.takeIf { it.isFile }?.length() ?: 0L
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.setRequestProperty("User-Agent", "CalneVia-Studio/0.9.0")
            connection.setRequestProperty("Accept", "application/octet-stream")
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            // Identity encoding keeps the received bytes equal to the file's bytes, which the
            // length checks below rely on.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (resumeFrom > 0) {
                connection.setRequestProperty("Range", "bytes=$resumeFrom-")
            }
            connection.connect()

            val response = connection.responseCode
            if (response == HTTP_RANGE_NOT_SATISFIABLE) {
                val totalBytes = parseUnsatisfiedRangeTotal(
                    connection.getHeaderField("Content-Range")
                )
                if (resumeFrom > 0 && totalBytes == resumeFrom) {
                    onProgress(1f)
                    return
                }
                partial.delete()
                throw IOException("服务器拒绝续传，已清除无效断点并准备重新下载")
            }
            if (response !in 200..299) {
                throw IOException("下载失败 HTTP $response: $url")
            }

            // A 206 status means the server honoured Range and sends only the rest, so output is
            // appended. Any other 2xx status carries the whole file, and the partial file is
            // discarded first.
            val appending = response == HttpURLConnection.HTTP_PARTIAL
            if (appending) {
                // The start given in Content-Range must equal the bytes already held, or appending
                // would corrupt the file.
                val acceptedStart = connection.getHeaderField("Content-Range")
                    ?.substringAfter("bytes ")
                    ?.substringBefore('-')
                    ?.toLongOrNull()
                if (acceptedStart != resumeFrom) {
                    partial.delete()
                    throw IOException("服务器返回的续传位置无效")
                }
            } else {
                partial.delete()
            }

            val transferLength = connection.contentLengthLong
            // The total size comes from the part after '/' in Content-Range. Failing that, it is
            // Content-Length plus the bytes held when appending, and otherwise -1 for unknown. For
            // example, 40 MB held and a 60 MB body in a partial response give 100 MB.
            val totalLength = connection.getHeaderField("Content-Range")
                ?.substringAfter('/')
                ?.toLongOrNull()
                ?: if (transferLength > 0) transferLength + if (appending) resumeFrom else 0L else -1L
            val baseline = if (appending) resumeFrom else 0L
            // With an unknown total, no fraction is reported and the final size check is skipped.
            if (totalLength > 0) {
                onProgress((baseline.toDouble() / totalLength).toFloat().coerceIn(0f, 1f))
            }
            var copied = 0L
            connection.inputStream.buffered().use { input ->
                FileOutputStream(partial, appending).buffered().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedException("环境安装已取消")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        if (totalLength > 0) {
                            onProgress(((baseline + copied).toDouble() / totalLength).toFloat().coerceIn(0f, 1f))
                        }
                    }
                }
            }
            // Detects a connection that ended early: the body must match its announced length, and
            // the file must reach the full total.
            if (transferLength > 0 && copied != transferLength) {
                throw IOException("下载连接提前结束：${baseline + copied}/$totalLength")
            }
            if (totalLength > 0 && partial.length() != totalLength) {
                throw IOException("下载文件大小不完整：${partial.length()}/$totalLength")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any existing target is deleted first because renameTo may not replace an existing file.
     */
    private fun promotePartialDownload(partial: File, target: File) {
        if (target.exists() && !target.delete()) {
            throw IOException("无法替换下载文件：${target.name}")
        }
        if (!partial.renameTo(target)) {
            throw IOException("无法保存下载文件：${target.name}")
        }
    }

    /**
     * True only for a non-empty regular file whose hex digest matches case-insensitively, using
     * the algorithm picked from the digest's length. A null or blank digest skips hashing, and an
     * unsupported length throws from digestAlgorithmFor.
     */
    private fun isCompleteDownload(file: File, expectedDigest: String?): Boolean =
        file.isFile && file.length() > 0 && (
            expectedDigest.isNullOrBlank() || MessageDigest.getInstance(
                digestAlgorithmFor(expectedDigest)
            ).run {
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        update(buffer, 0, read)
                    }
                }
                digest().joinToString("") { "%02x".format(it) }.equals(expectedDigest, true)
            })

    /**
     * Unpacks a tar.xz stream into destination. Compressed bytes are counted below the XZ decoder,
     * so onCompressedProgress sees positions in the archive file, not in the unpacked data.
     */
    private fun extractTarXz(
        input: InputStream,
        destination: File,
        stripTermuxPrefix: Boolean = false,
        onCompressedProgress: (Long) -> Unit = {}
    ) {
        val hardLinks = mutableListOf<Pair<File, String>>()
        val countedInput = ProgressInputStream(input, onCompressedProgress)
        TarArchiveInputStream(XZCompressorInputStream(BufferedInputStream(countedInput))).use { tar ->
            while (true) {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException("环境安装已取消")
                }
                val entry = tar.nextEntry ?: break
                // Entries whose names map to no path are skipped.
                val relative = mapArchivePath(entry.name, stripTermuxPrefix) ?: continue
                val output = safeChild(destination, relative)
                when {
                    entry.isDirectory -> {
                        // A symbolic link at the path is removed so that mkdirs and chmod act on a
                        // real directory rather than on the link's target; chmod failures are
                        // ignored.
                        unlinkSymbolicLeaf(output)
                        check(output.isDirectory || output.mkdirs()) {
                            "无法创建工具链目录：$relative"
                        }
                        runCatching { Os.chmod(output.absolutePath, entry.mode) }
                    }
                    entry.isSymbolicLink -> createSymlink(entry, output)
                    // Hard-link entries are matched here, before the regular-file branch.
                    entry.isLink -> hardLinks.add(output to entry.linkName)
                    entry.isFile -> {
                        output.parentFile?.mkdirs()
                        // Removing a symbolic-link leaf first means the file is written at this
                        // path and not through an old link to somewhere else.
                        unlinkSymbolicLeaf(output)
                        output.outputStream().buffered(BUFFER_SIZE).use { file ->
                            tar.copyTo(file, BUFFER_SIZE)
                        }
                        runCatching { Os.chmod(output.absolutePath, entry.mode) }
                    }
                }
            }
        }
        // Hard links are created once every regular file of the archive exists.
        hardLinks.forEach { (output, linkName) ->
            val relative = mapArchivePath(linkName, stripTermuxPrefix)
                ?: error("工具链硬链接路径无效：$linkName")
            val target = safeChild(destination, relative)
            // The link target must be an existing regular file under destination.
            require(target.isFile) { "工具链硬链接目标不存在：$linkName" }
            output.parentFile?.mkdirs()
            unlinkSymbolicLeaf(output)
            if (output.exists()) output.delete()
            check(runCatching { Os.link(target.absolutePath, output.absolutePath) }.isSuccess) {
                "无法创建工具链硬链接：${output.name}"
            }
        }
        // Passes the final compressed count once more, after all entries and links are done.
        onCompressedProgress(countedInput.bytesRead)
    }

    /**
     * Turns an archive name into a path relative to destination. "./" and leading slashes are
     * removed, and a blank result gives null; for example, "./" gives null and "./usr/bin/x" gives
     * "usr/bin/x". With the flag set, only names under the fixed data prefix are kept, with that
     * prefix removed, and all other names give null.
     */
    private fun mapArchivePath(path: String, stripTermuxPrefix: Boolean): String? {
        val normalized = path.removePrefix("./").trimStart('/')
        if (!stripTermuxPrefix) return normalized.takeIf { it.isNotBlank() }
        val redundant = normalized.removePrefix("data/data/com.termux/files/")
        return redundant.takeIf {
            normalized.startsWith("data/data/com.termux/files/") && it.isNotBlank()
        }
    }

    /**
     * Replaces whatever is at output with a symbolic link whose text
     * ArchivePathPolicy.symlinkTarget derives from root, output and the entry's link name.
     */
    private fun createSymlink(entry: TarArchiveEntry, output: File) {
        output.parentFile?.mkdirs()
        unlinkSymbolicLeaf(output)
        if (output.exists()) require(output.delete()) { "无法替换工具链链接：${output.name}" }
        val target = ArchivePathPolicy.symlinkTarget(environment.root, output, entry.linkName)
        check(runCatching { Os.symlink(target, output.absolutePath) }.isSuccess) {
            "无法创建工具链链接：${output.name}"
        }
    }

    /**
     * Removes output only if it is itself a symbolic link, leaving the link's target alone; a
     * missing path or a regular file is left as it is.
     */
    private fun unlinkSymbolicLeaf(output: File) {
        val status = runCatching {
            Os.lstat(output.absolutePath)
        }.getOrNull() ?: return
        if (OsConstants.S_ISLNK(status.st_mode)) {
            check(runCatching { Os.remove(output.absolutePath) }.isSuccess) {
                "无法清理旧工具链链接：${output.name}"
            }
        }
    }

    /**
     * Writes each zip entry under destination through safeChild; file modes are not restored.
     */
    private fun extractZip(archive: File, destination: File) {
        ZipInputStream(BufferedInputStream(FileInputStream(archive))).use { zip ->
            while (true) {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException("环境安装已取消")
                }
                val entry = zip.nextEntry ?: break
                val output = safeChild(destination, entry.name)
                if (entry.isDirectory) output.mkdirs()
                else {
                    output.parentFile?.mkdirs()
                    output.outputStream().buffered().use { zip.copyTo(it) }
                }
                zip.closeEntry()
            }
        }
    }

    private fun safeChild(root: File, relative: String): File {
        return ArchivePathPolicy.child(root, relative)
    }

    /**
     * Runs the executable with the build environment added to the child's environment and stderr
     * merged into stdout, allowing 20 seconds. The output is read only after the process has
     * finished.
     */
    private fun verifyExecutable(executable: File, arguments: List<String>, name: String) {
        val process = ProcessBuilder(listOf(executable.absolutePath) + arguments)
            .redirectErrorStream(true).apply {
                environment().putAll(environment.processEnvironment())
            }.start()
        val completed = process.waitFor(20, TimeUnit.SECONDS)
        if (!completed) process.destroyForcibly()
        val output = if (completed) process.inputStream.bufferedReader().use { it.readText().trim() }
        else "执行超时"
        // exitValue is evaluated only when completed is true, because it throws for a process that
        // is still running.
        require(completed && process.exitValue() == 0) {
            "$name 无法在当前设备运行${output.takeIf { it.isNotBlank() }?.let { "：$it" } ?: ""}"
        }
    }

    private companion object {
        internal const val ANDROID_BUILD_EXTENSION_ID = "calnevia.android.gradle.runtime"
        const val REMOTE_ENVIRONMENT_PAYLOAD = "payload/environment.tar.xz"
        /**
         * 1.5 decimal GB, checked against root's usable space before anything is removed.
         */
        private const val MINIMUM_FREE_BYTES = 1_500_000_000L
        private const val CONNECT_TIMEOUT_MILLIS = 30_000
        private const val READ_TIMEOUT_MILLIS = 180_000
        /**
         * 512 KiB, that is 524 288 bytes of compressed input between reports.
         */
        private const val PROGRESS_REPORT_BYTES = 512 * 1024L
        private const val PROGRESS_REPORT_NANOS = 150_000_000L
        private const val BUFFER_SIZE = 256 * 1024
        private const val DOWNLOAD_BUFFER_BYTES = 256 * 1024
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
        private const val MAX_DOWNLOAD_ATTEMPTS = 5
        /**
         * Four delays for five attempts: one after each failure except the last.
         */
        private val RETRY_DELAYS_MILLIS = longArrayOf(2_000, 4_000, 8_000, 16_000)

        private const val SDK_MD5 = "ee664b3a73737a7420856c4c8641665a"
        private const val PLATFORM_35_SHA1 = "0bb560a90a7a2cbd0dd8348224d518b638fe7949"
        private const val PLATFORM_36_SHA1 = "2c1a80dd4d9f7d0e6dd336ec603d9b5c55a6f576"
        private val GRADLE_URLS = listOf(
            "https://mirrors.huaweicloud.com/gradle/gradle-8.13-bin.zip",
            "https://mirrors.cloud.tencent.com/gradle/gradle-8.13-bin.zip",
            "https://services.gradle.org/distributions/gradle-8.13-bin.zip"
        )
        private val SDK_URLS = listOf(
            "https://api.github.com/repos/AndroidIDEOfficial/androidide-tools/releases/assets/84450150",
            "https://github.com/AndroidIDEOfficial/androidide-tools/releases/download/sdk/android-sdk.tar.xz"
        )
        private const val PLATFORM_35_URL =
            "https://dl.google.com/android/repository/platform-35_r02.zip"
        private const val PLATFORM_36_URL =
            "https://dl.google.com/android/repository/platform-36_r02.zip"
        private const val EMBEDDED_PAYLOAD_DIGEST_ASSET =
            "embedded-toolchain/payload.sha256"
        private const val EMBEDDED_PAYLOAD_ASSET =
            "embedded-toolchain/payload.tar.xz"
        private const val EMBEDDED_NATIVE_MAP_ASSET =
            "embedded-toolchain/native-map.tsv"
        private const val GRADLE_SHA256 =
            "20f1b1176237254a6fc204d8434196fa11a4cfb387567519c61556e8710aed78"
    }
}

internal fun parseUnsatisfiedRangeTotal(contentRange: String?): Long? {
    return contentRange
        ?.trim()
        ?.let { value ->
            Regex("""bytes\s+\*/(\d+)""", RegexOption.IGNORE_CASE)
                .matchEntire(value)
                ?.groupValues
                ?.get(1)
                ?.toLongOrNull()
        }
}

/**
 * Picks the algorithm from the hex length: 32 characters are 16 bytes (MD5), 40 are 20 bytes
 * (SHA-1) and 64 are 32 bytes (SHA-256); any other length throws.
 */
internal fun digestAlgorithmFor(expectedDigest: String): String {
    return when (expectedDigest.length) {
        32 -> "MD5"
        40 -> "SHA-1"
        64 -> "SHA-256"
        else -> throw IllegalArgumentException("不支持的文件摘要长度：${expectedDigest.length}")
    }
}
