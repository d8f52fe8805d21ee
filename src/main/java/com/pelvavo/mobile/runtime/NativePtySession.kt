/*
 * Runs a child process on a native PTY and streams its UTF-8 output through callbacks. start
 * obtains a handle, then launches a reader thread that decodes chunks into onOutput and a waiter
 * thread that blocks until exit, reports onExit, closes the handle and sets waiterFinished. close
 * and the waiter both call releaseIfFinished, so nativeRelease runs once, after the waiter has
 * finished and the reader has stopped. Writes, resizes and the close path hold stateLock, so they
 * never overlap with closing or releasing the handle.
 */
package com.pelvavo.mobile.runtime

import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** 基于原生 PTY 的进程会话；原生库不可用、可执行文件不存在或启动失败时 start 返回 null。 */
internal class NativePtySession private constructor(
    private val handle: Long,
    private val reader: Thread,
    private val waiter: Thread,
) : Closeable {
    private val closed = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    private val stateLock = Any()
    private var waiterFinished = false
    /**
     * The reader stops once nativeRead returns zero, a negative count or throws, so isOpen turns
     * false after output ends.
     */
    val isOpen: Boolean get() = synchronized(stateLock) {
        !closed.get() && !released.get() && reader.isAlive
    }

    override fun close() {
        // The compareAndSet makes close idempotent: only the first caller sends signal 15 and
        // closes the handle.
        if (!closed.compareAndSet(false, true)) return
        synchronized(stateLock) {
            NativePty.nativeKill(handle, 15)
            NativePty.nativeClose(handle)
        }
        reader.interrupt()
        waiter.interrupt()
        runCatching { reader.join(1000) }
        runCatching { waiter.join(1000) }
        // If the waiter has not finished within the one-second joins, release is left to the
        // waiter's own call to releaseIfFinished.
        releaseIfFinished()
    }

    private fun releaseIfFinished() {
        synchronized(stateLock) {
            // The compareAndSet on released guarantees a single nativeRelease even though close
            // and the waiter both reach this point.
            if (waiterFinished && !reader.isAlive && released.compareAndSet(false, true)) {
                NativePty.nativeRelease(handle)
            }
        }
    }

    fun write(value: String): Boolean {
        val bytes = value.toByteArray(Charsets.UTF_8)
        synchronized(stateLock) {
            // A short write counts as failure; success requires nativeWrite to report exactly
            // bytes.size, for example 3 for "你".
            return !closed.get() && !released.get() &&
                NativePty.nativeWrite(handle, bytes, bytes.size) == bytes.size
        }
    }

    fun resize(rows: Int, cols: Int): Boolean = synchronized(stateLock) {
        // The native resize reports 0 on success.
        !closed.get() && !released.get() && NativePty.nativeResize(handle, rows, cols) == 0
    }

    companion object {
        fun start(
            executable: File,
            arguments: List<String>,
            environment: Map<String, String>,
            workingDirectory: File,
            rows: Int = 30,
            cols: Int = 100,
            onOutput: (String) -> Unit,
            onExit: (Int) -> Unit,
        ): NativePtySession? {
            // Returns null without touching native code when the library failed to load or the
            // executable is not a regular file.
            if (!NativePty.available || !executable.isFile) return null
            // Environment entries are passed as KEY=VALUE strings. An exception from nativeStart
            // becomes handle 0 and is treated like a failed start.
            val handle = runCatching {
                    NativePty.nativeStart(
                        executable.absolutePath,
                        arguments.toTypedArray(),
                        environment.map { "${it.key}=${it.value}" }.toTypedArray(),
                        workingDirectory.canonicalPath,
                        rows,
                        cols,
                    )
                }.getOrDefault(0L)
            if (handle == 0L) return null
            // lateinit lets both thread bodies refer to the session, which is assigned before
            // either thread starts.
            lateinit var session: NativePtySession
            val reader = Thread({
                val buffer = ByteArray(4096)
                val decoder = Utf8StreamDecoder()
                while (true) {
                    val count = runCatching { NativePty.nativeRead(handle, buffer) }.getOrDefault(-1)
                    if (count <= 0) break
                    // After close, remaining output is dropped instead of being delivered.
                    if (session.closed.get()) break
                    val text = decoder.decode(buffer, count)
                    if (text.isNotEmpty()) onOutput(text)
                }
                // finish runs once after the loop so that text still held by the decoder is
                // delivered before the reader ends.
                val tail = decoder.finish()
                if (tail.isNotEmpty()) onOutput(tail)
            }, "calnevia-pty-reader").apply { isDaemon = true }
            val waiter = Thread({
                val code = runCatching { NativePty.nativeWait(handle) }.getOrDefault(-1)
                // Gives the reader time to drain output still buffered in the PTY before exit is reported.
                runCatching { reader.join(1000) }
                // onExit is suppressed after close, and a wait that throws reports -1.
                if (!session.closed.get()) onExit(code)
                synchronized(session.stateLock) {
                    // 子进程已退出，读线程已有机会读尽输出，关闭 PTY 句柄。
                    NativePty.nativeClose(handle)
                    session.waiterFinished = true
                }
                // 先等待读线程结束再释放原生句柄，避免读线程仍在使用同一句柄。
                runCatching { reader.join(1000) }
                session.releaseIfFinished()
            }, "calnevia-pty-waiter").apply { isDaemon = true }
            session = NativePtySession(handle, reader, waiter)
            reader.start()
            waiter.start()
            return session
        }
    }
}
