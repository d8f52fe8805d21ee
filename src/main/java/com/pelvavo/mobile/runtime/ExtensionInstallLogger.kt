package com.pelvavo.mobile.runtime

import com.pelvavo.mobile.data.StudioLog
import java.io.File

/**
 * Log of one extension install. Every line goes to the shared studio log under the EXTENSION
 * source, scoped by the extension id, so file points at that shared log.
 */
internal class ExtensionInstallLogger(private val extensionId: String) {
    val file: File = StudioLog.file()

    fun line(level: String, message: String) {
        StudioLog.append(StudioLog.SOURCE_EXTENSION, "[$level] $message", scope = extensionId)
    }

    fun close() = Unit
}
