/*
 * Wraps a stream, counts the bytes returned by either read method and passes the running total to
 * a callback after each successful read. Once the calling thread is interrupted, the next counted
 * read throws InterruptedException.
 */
package com.calnevia.runtime.gradle

import java.io.FilterInputStream
import java.io.InputStream

internal class ProgressInputStream(
    input: InputStream,
    private val onProgress: (Long) -> Unit,
) : FilterInputStream(input) {
    var bytesRead: Long = 0
        private set

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            report(1)
        }
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = super.read(buffer, offset, length)
        // A return of 0 or -1 adds nothing, so reaching the end of the stream never triggers a
        // report.
        if (read > 0) {
            report(read)
        }
        return read
    }

    private fun report(count: Int) {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("环境安装已取消")
        }
        bytesRead += count.toLong()
        onProgress(bytesRead)
    }
}
