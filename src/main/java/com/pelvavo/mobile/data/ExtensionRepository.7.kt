package com.pelvavo.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class ExtensionRepository {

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
        // Each segment has its own part file, so its length is that segment's resume point.
        // Lengths over the segment size are clamped, and a full file skips the request.
        val partFile = File(output, "segment-${range.index}.part")
        // Range ends are inclusive, so 0..1023 gives 1024 bytes.
        val segmentLength = range.end - range.start + 1L
        var segmentRead = minOf(partFile.length(), segmentLength)
        if (segmentRead == segmentLength) return

        val connection = openRangeConnection(
            url = rangeDownload.url,
            start = range.start + segmentRead,
            end = range.end
        )
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("下载源未返回分段数据 HTTP ${connection.responseCode}")
            }
            val contentRange = connection.getHeaderField("Content-Range")
            val parsedStart = contentRange
                ?.substringAfter("bytes ")
                ?.substringBefore('-')
                ?.toLongOrNull()
            // Bytes are appended at the stored offset, so any other start, or a missing
            // Content-Range, would misplace data and fails instead.
            if (parsedStart != range.start + segmentRead) {
                throw IOException("服务器返回的分段位置不正确")
            }

            // Append only when bytes are already stored; otherwise the part file is truncated.
            connection.inputStream.buffered().use { input ->
                FileOutputStream(partFile, segmentRead > 0L).buffered().use { stream ->
                    val buffer = ByteArray(262_144)
                    while (segmentRead < segmentLength) {
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedException("扩展下载已暂停")
                        }
                        // Reads are capped at the bytes left, so a server sending past range.end
                        // never writes into the next segment's span.
                        val requested = minOf(262_144L, segmentLength - segmentRead).toInt()
                        val read = input.read(buffer, 0, requested)
                        if (read < 0) break
                        stream.write(buffer, 0, read)
                        segmentRead += read
                        // totalRead is shared by all segments, so progress counts bytes across the
                        // whole download.
                        val completed = totalRead.addAndGet(read.toLong())
                        // The last-report refs are shared between segment threads, so the check
                        // and update happen under one lock. Reports go out every 256 KiB, every
                        // 150 ms, or on completion.
                        synchronized(progressLock) {
                            val now = System.nanoTime()
                            val byteDelta = completed - lastReportedBytes.element
                            val timeDelta = now - lastReportedAt.element
                            if (byteDelta >= 262_144L || timeDelta >= 150_000_000L || completed == rangeDownload.totalBytes) {
                                onProgress(completed, rangeDownload.totalBytes)
                                lastReportedBytes.element = completed
                                lastReportedAt.element = now
                            }
                        }
                    }
                }
            }
            // An early end of stream keeps the part file, so a retry resumes from segmentRead.
            if (segmentRead != segmentLength) {
                throw IOException("下载分段提前结束，已保留进度")
            }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun probeRangeDownload(url: String): RemoteDownload? {
        if (!isHttpUrl(url)) return null
        // A one-byte request, bytes=0-0, tests range support. Only a 206 with a positive total
        // after '/' qualifies. An unknown total such as "*" returns null.
        val connection = openRangeConnection(url, start = 0L, end = 0L)
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) return null
            val contentRange = connection.getHeaderField("Content-Range") ?: return null
            val total = contentRange.substringAfter('/')
                .toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return null
            connection.inputStream.use { it.read() }
            // The URL after redirects is stored, so segment requests go straight to the final
            // host.
            RemoteDownload(url = connection.url.toString(), totalBytes = total)
        } finally {
            connection.disconnect()
        }
    }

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
        // Identity encoding keeps byte offsets and lengths equal to the stored file bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "CalneVia-Studio/2.0")
        connection.setRequestProperty("Range", "bytes=$start-$end")
        connection.connect()
        // Redirects are followed automatically here, so the final URL is checked after connecting.
        require(isHttpUrl(connection.url.toString())) { "扩展下载重定向地址无效" }
        return connection
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun downloadToFileSingle(
        url: String,
        output: File,
        maxBytes: Long,
        onProgress: (bytesRead: Long, totalBytes: Long?) -> Unit
    ) {
        var currentUrl = url
        // Redirects are handled by hand, so each hop is checked and counted. A redirect on the
        // fourth attempt fails the require below.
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
            // The existing file length is the resume offset, sent as an open-ended range.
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

                val contentLength = connection.contentLengthLong
                // "bytes 100-199/1000" gives 1000. Without Content-Range, Content-Length plus
                // resumeBytes is used, e.g. 0 + 5000 = 5000. An unknown length gives null, and
                // only maxBytes bounds the loop.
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
                            // The limit is checked before writing, so a chunk crossing maxBytes is
                            // not written.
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
                // Content-Length counts only this response, so it is compared with the bytes added
                // now. The file stays for a later resume.
                if (contentLength > 0L && bytesRead - resumeBytes != contentLength) {
                    throw IllegalStateException("下载连接提前结束，已保留进度")
                }
                if (totalBytes != null && bytesRead != totalBytes) {
                    throw IllegalStateException("下载文件大小不完整，已保留进度")
                }
                // This sends the final count when the last chunk fell inside the report interval.
                if (bytesRead != lastReportedBytes) onProgress(bytesRead, totalBytes)
                return
            } finally {
                connection.disconnect()
            }
        }
        throw IllegalStateException("扩展下载失败")
    }
}
