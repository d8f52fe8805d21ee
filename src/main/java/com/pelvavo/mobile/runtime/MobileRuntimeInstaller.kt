/*
 * Copies every APK entry under lua/ into the app-private lua directory, and skips the work when a
 * stamp of the APK's size and modification time still matches. install checks the stamp, calls
 * extractFromApk, and then checks that both import.lua and loadlayout.lua exist. It writes the
 * stamp only after those checks, so a failed or partial extraction is retried on the next call.
 */
package com.pelvavo.mobile.runtime

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/** Extracts the Lua runtime (the APK's `lua/` entries) into the app-private `lua` directory. */
object MobileRuntimeInstaller {
    private const val STAMP_FILE = ".calnevia-runtime"
    private const val LUA_PREFIX = "lua/"

    fun install(context: Context) {
        val apk = File(context.applicationInfo.sourceDir)
        val destination = context.getDir("lua", Context.MODE_PRIVATE)
        // Any change in APK size or modification time changes the stamp; for example, length 2048
        // and mtime 500 give "2048:500".
        val stamp = "${apk.length()}:${apk.lastModified()}"
        val marker = File(destination, STAMP_FILE)
        // Skips only when the stamp matches and import.lua is still present, so a deleted runtime
        // forces extraction again.
        if (marker.readTextOrNull() == stamp && File(destination, "import.lua").isFile) return

        extractFromApk(apk, destination)

        if (!File(destination, "import.lua").isFile) {
            throw IllegalArgumentException("CalneVia Studio APK 缺少 lua/import.lua")
        }
        if (!File(destination, "loadlayout.lua").isFile) {
            throw IllegalArgumentException("CalneVia Studio APK 缺少 lua/loadlayout.lua")
        }
        marker.writeText(stamp, Charsets.UTF_8)
    }

    internal fun extractFromApk(apk: File, destination: File) {
        destination.mkdirs()
        // The trailing separator keeps the prefix check from accepting a sibling directory whose
        // name merely starts with the destination path, such as lua2.
        val root = destination.canonicalPath + File.separator
        var extracted = 0
        ZipFile(apk).use { zip ->
            for (entry in zip.entries().asSequence()) {
                if (!entry.name.startsWith(LUA_PREFIX)) continue
                val relative = entry.name.removePrefix(LUA_PREFIX)
                // The bare lua/ directory entry has an empty relative path and is skipped.
                if (relative.isBlank()) continue
                val target = File(destination, relative)
                // Reject entries that would resolve outside the destination directory.
                if (!target.canonicalPath.startsWith(root)) {
                    throw IllegalArgumentException("无效的 Lua 运行模块路径：${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    target.outputStream().buffered().use { output ->
                        input.copyTo(output)
                    }
                }
                // Only file entries are counted, so an APK with just directory entries under lua/
                // still fails the check below.
                extracted++
            }
        }
        if (extracted <= 0) {
            throw IllegalArgumentException("CalneVia Studio APK 中没有 Lua 运行模块")
        }
    }

    /**
     * A missing or unreadable marker gives null, which never equals a stamp, so extraction runs.
     */
    private fun File.readTextOrNull(): String? =
        if (isFile) runCatching { readText(Charsets.UTF_8) }.getOrNull() else null
}
