/*
 * Loads the calnevia-pty native library once and declares its JNI entry points for starting,
 * reading, writing, resizing, signalling, waiting on, closing and freeing a PTY process, each
 * addressed by the Long handle that nativeStart returns.
 */
package com.pelvavo.mobile.runtime

internal object NativePty {
    /**
     * A library that cannot load yields false instead of throwing, so callers check available
     * before calling any external function.
     */
    val available: Boolean = runCatching {
        System.loadLibrary("calnevia-pty")
        true
    }.getOrDefault(false)

    external fun nativeStart(
        executable: String,
        arguments: Array<out String>,
        environment: Array<out String>,
        workingDirectory: String,
        rows: Int,
        cols: Int,
    ): Long

    external fun nativeWrite(handle: Long, buffer: ByteArray, length: Int): Int
    external fun nativeRead(handle: Long, buffer: ByteArray): Int
    external fun nativeResize(handle: Long, rows: Int, cols: Int): Int
    external fun nativeKill(handle: Long, signal: Int): Int
    external fun nativeWait(handle: Long): Int
    external fun nativeClose(handle: Long)
    external fun nativeRelease(handle: Long)
}
