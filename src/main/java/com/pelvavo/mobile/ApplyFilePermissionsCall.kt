/*
 * Sets a file's permissions, either from an octal mode string through chmod or from separate
 * readable, writable and executable flags in the JSON arguments.
 */
package com.pelvavo.mobile

import android.system.Os

import java.io.File

import org.json.JSONObject

internal data class ApplyFilePermissionsCall(private val requestedMode: String, private val file: File, private val arguments: JSONObject, private val path: String) {
    suspend operator fun invoke() {
        if (requestedMode.isNotBlank()) {
            // One leading zero is dropped and the rest is parsed in base 8, so "0644" gives 420;
            // the range check keeps the mode within 0777.
            val mode = requestedMode.removePrefix("0").toIntOrNull(8) ?: error("权限 mode 必须是八进制，例如 0644 或 0755")
            require(mode in 0..511) { "权限 mode 超出范围" }
            Os.chmod(file.absolutePath, mode)
        } else {
            // A flag missing from the arguments keeps the file's current state; ownerOnly false
            // applies each flag to every user.
            val readable = if (arguments.has("readable")) arguments.optBoolean("readable") else file.canRead()
            val writable = if (arguments.has("writable")) arguments.optBoolean("writable") else file.canWrite()
            val executable = if (arguments.has("executable")) arguments.optBoolean("executable") else file.canExecute()
            check(file.setReadable(readable, false)) { "读取权限设置失败：$path" }
            check(file.setWritable(writable, false)) { "写入权限设置失败：$path" }
            check(file.setExecutable(executable, false)) { "执行权限设置失败：$path" }
        }
    }
}
