/*
 * Finds Lua project folders directly under a root directory and turns each into a candidate. Only
 * immediate subfolders holding a main.lua file count. An optional init.lua beside it supplies the
 * app name and package name, and the folder name is used when either is missing or blank. Results
 * come back sorted by name, ignoring case.
 */
package com.pelvavo.mobile.data

import java.io.File

class LegacyAndLuaProjectScanner(
    private val root: File
) {

    fun scan(): List<LegacyAndLuaProjectCandidate> {
        if (!root.isDirectory) {
            return emptyList()
        }

        return root.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isDirectory }
            .filter { candidate ->
                File(candidate, "main.lua").isFile
            }
            .map { candidate ->
                val init = parseInit(File(candidate, "init.lua"))
                val name = init.first?.takeIf { it.isNotBlank() } ?: candidate.name
                val packageName = init.second?.takeIf { it.isNotBlank() }
                    ?: "com.example.${candidate.name.toPackageSuffix()}"
                LegacyAndLuaProjectCandidate(candidate, name, packageName)
            }
            .sortedBy { it.name.lowercase() }
            .toList()
    }

    private fun parseInit(file: File): Pair<String?, String?> {
        // A missing or unreadable init.lua reads as empty text, so both values come back null
        // instead of the scan throwing.
        val text = runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("")
        // Multiline mode lets ^ match any line start, the first line like appname = "Demo" wins,
        // and the capture stops at the first quote character.
        val appName = Regex("""(?m)^\s*appname\s*=\s*["']([^"']+)["']""")
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
        val packageName = Regex("""(?m)^\s*packagename\s*=\s*["']([^"']+)["']""")
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
        return appName to packageName
    }

    private fun String.toPackageSuffix(): String {
        // For example "My App!" becomes "myapp"; a name with no ASCII letters, digits or
        // underscores ends up blank and falls back to a base-36 form of the string's hash.
        val normalized = lowercase()
            .replace(Regex("[^a-z0-9_]"), "")
            .take(24)
        return normalized.ifBlank { "project${hashCode().toUInt().toString(36)}" }
    }
}
