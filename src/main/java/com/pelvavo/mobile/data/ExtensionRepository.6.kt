package com.pelvavo.mobile.data

import android.util.Base64
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class ExtensionRepository {
    companion object {
        private const val MAX_ZIP_ENTRY_COUNT = 65_536
        private const val DEFAULT_UNPACKED_BYTES = 4L * 1024L * 1024L * 1024L
        private const val DOWNLOAD_BUFFER_BYTES = 256 * 1024
        private const val EXTRACT_BUFFER_BYTES = 8 * 1024
        private const val PROGRESS_MIN_BYTE_STEP = 256 * 1024L
        private const val PROGRESS_MIN_DELAY_NANOS = 150_000_000L
        private const val LARGE_DOWNLOAD_BYTES = 16L * 1024L * 1024L
        private const val RANGE_DOWNLOAD_CONCURRENCY = 4
        private const val SEGMENT_RETRY_COUNT = 3

        private val CPP_STATIC_RUNTIME_FILES = listOf(
            "usr/lib/ndk/20.0.14206865/sources/cxx-stl/llvm-libc++/libs/arm64-v8a/libc++_static.a",
            "usr/lib/ndk/20.0.14206865/sources/cxx-stl/llvm-libc++/libs/armeabi-v7a/libc++_static.a",
            "usr/lib/ndk/20.0.14206865/sources/cxx-stl/llvm-libc++/libs/x86/libc++_static.a",
            "usr/lib/ndk/20.0.14206865/sources/cxx-stl/llvm-libc++/libs/x86_64/libc++_static.a",
            "usr/lib/clang/12/lib/linux/aarch64/libclang_rt.builtins-aarch64-android.a",
            "usr/lib/clang/12/lib/linux/arm/libclang_rt.builtins-arm-android.a",
            "usr/lib/clang/12/lib/linux/i386/libclang_rt.builtins-i686-android.a",
            "usr/lib/clang/12/lib/linux/x86_64/libclang_rt.builtins-x86_64-android.a"
        )
    }

    private fun extractSafely(
        archive: File,
        destination: File,
        onProgress: (currentBytes: Long, totalBytes: Long) -> Unit
    ) {
        val entries = ZipFile(archive).use { zip -> zip.entries().asSequence().toList() }
        entries.groupingBy { it.name }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
            throw IllegalArgumentException("${duplicate.key}，请重新下载发布包")
        }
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
                if (!target.path.startsWith(destination.canonicalFile.path + File.separator)) throw IllegalArgumentException("")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().buffered(EXTRACT_BUFFER_BYTES).use { out ->
                        val buffer = ByteArray(EXTRACT_BUFFER_BYTES)
                        while (true) {
                            if (Thread.currentThread().isInterrupted) throw InterruptedException("扩展安装已暂停")
                            val read = input.read(buffer)
                            if (read < 0) break
                            writtenBytes += read
                            if (writtenBytes > DEFAULT_UNPACKED_BYTES) throw IllegalArgumentException("扩展解压后超过大小限制")
                            out.write(buffer, 0, read)
                            val now = System.nanoTime()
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
        onProgress(writtenBytes, totalBytes)
    }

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

    private fun validateClangStaticRuntime(root: File, manifest: ExtensionManifest) {
        if (manifest.id != "calnevia.toolchain.clang") return
        CPP_STATIC_RUNTIME_FILES.forEach { relative ->
            if (!safeManifestFile(root, relative).isFile) throw IllegalArgumentException("$relative")
        }
    }

    private fun safeManifestFile(root: File, relative: String): File {
        val cleanName = relative.replace('\\', '/').trimStart(*charArrayOf())
        if (cleanName.isBlank() || cleanName.split(*charArrayOf()).contains("..")) throw IllegalArgumentException("扩展清单路径无效")
        val target = File(root, cleanName).canonicalFile
        if (!target.path.startsWith(root.canonicalFile.path + File.separator)) throw IllegalArgumentException("")
        return target
    }

    private fun verifySignature(root: File, manifest: ExtensionManifest, manifestBytes: ByteArray): SignatureStatus {
        val publicKey = manifest.publisherPublicKey ?: return SignatureStatus(false, null)
        if (manifest.signatureAlgorithm != "") throw IllegalArgumentException("不支持的扩展签名算法")
        val signatureFile = File(root, "signature.sig")
        if (!signatureFile.isFile) throw IllegalArgumentException("扩展声明了发布者密钥但缺少签名")
        val keyBytes = Base64.decode(publicKey, Base64.DEFAULT)
        val key = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(keyBytes))
        val signatureBytes = signatureFile.readBytes()
        val rawSignature = runCatching { Base64.decode(signatureBytes, Base64.DEFAULT) }.getOrDefault(signatureBytes)
        val signature = Signature.getInstance("")
        signature.initVerify(key)
        signature.update(manifestBytes)
        if (!signature.verify(rawSignature)) throw IllegalArgumentException("扩展发布者签名无效")
        val publisherId = sha256(keyBytes).chunked(2).take(12).joinToString(":")
        return SignatureStatus(true, publisherId)
    }

    private fun downloadToFile(url: String, output: File, maxBytes: Long, onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit) {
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

    private fun downloadInSegments(url: String, output: File, maxBytes: Long, onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit): Boolean {
        val probe = probeRangeDownload(url) ?: return false
        if (probe.totalBytes < LARGE_DOWNLOAD_BYTES) return false
        if (probe.totalBytes > maxBytes) throw IllegalArgumentException("扩展下载超过大小限制")
        val partDir = segmentDownloadDirectory(output)
        partDir.mkdirs()
        val segmentCount = RANGE_DOWNLOAD_CONCURRENCY
        val segmentSize = (probe.totalBytes + segmentCount - 1) / segmentCount
        val ranges = (0 until segmentCount).mapNotNull { index ->
            val start = index.toLong() * segmentSize
            val end = ((start + segmentSize) - 1L).coerceAtMost(probe.totalBytes - 1L)
            if (start > end) null else DownloadRange(index, start, end)
        }
        var existingProgress = 0L
        ranges.forEach { range ->
            val part = File(partDir, "segment-${range.index}.part")
            val expectedLength = range.end - range.start + 1L
            if (part.length() > expectedLength) part.delete()
            existingProgress += part.length()
        }
        val downloadedBytes = AtomicLong(existingProgress)
        val progressLock = Any()
        var lastProgressBytes = downloadedBytes.get()
        var lastProgressNanos = System.nanoTime()
        onProgress(lastProgressBytes, probe.totalBytes)

        val executor = Executors.newFixedThreadPool(ranges.size)
        try {
            ranges.map { range ->
                executor.submit {
                    var lastError: IOException? = null
                    repeat(SEGMENT_RETRY_COUNT) { attempt ->
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("扩展下载已暂停")
                        try {
                            downloadRangeSegment(probe, partDir, range, range.start, downloadedBytes) { bytes, total ->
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
                    future.get()
                } catch (error: ExecutionException) {
                    throw (error.cause ?: error)
                }
            }

            output.outputStream().buffered().use { out ->
                ranges.forEach { range ->
                    File(partDir, "segment-${range.index}.part").inputStream().buffered().use { input ->
                        input.copyTo(out, DOWNLOAD_BUFFER_BYTES)
                    }
                }
            }
            if (output.length() != probe.totalBytes) throw IOException("下载文件合并不完整，已保留分段进度")
            onProgress(probe.totalBytes, probe.totalBytes)
            partDir.deleteRecursively()
            return true
        } finally {
            executor.shutdownNow()
        }
    }

}
