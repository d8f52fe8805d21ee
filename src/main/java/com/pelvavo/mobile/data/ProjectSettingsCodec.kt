/*
 * Reads and writes a Lua project's settings, which live in two places: a JSON metadata file under
 * the project root and assignment lines in init.lua. load fills each field separately. It uses the
 * JSON value first, then a regex-parsed init.lua assignment, then a fixed default. save validates,
 * trims and normalizes the settings, merges them into any existing JSON so keys it does not set
 * survive, then rewrites or appends the matching init.lua lines. updateIdentityMetadata writes
 * only the JSON, filling absent fields from init.lua without range checks.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.AndroidPermissionCatalog
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.model.ProjectNameValidator
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ProjectSettingsCodec {
    /**
     * load drops or clamps SDK levels outside this range, and validate rejects them.
     */
    private val SDK_RANGE = 26..36

    fun load(project: LuaProject): LuaProjectSettings {
        val metadataFile = metadataFile(project.root)
        // A missing or malformed metadata file gives null, so every field falls through to
        // init.lua and then to the defaults.
        val metadata = runCatching { JSONObject(metadataFile.readText(Charsets.UTF_8)) }.getOrNull()
        val init = File(project.root, "init.lua").takeIf { it.isFile }?.readText(Charsets.UTF_8).orEmpty()
        // An empty JSON array yields an empty set rather than null, so it means no permissions;
        // the catalog defaults apply only when neither store has a permission list.
        val permissions = metadata?.optJSONArray("permissions")?.toStringSet()
            ?: parsePermissions(init)
            ?: AndroidPermissionCatalog.defaultPermissions
        // optInt gives 0 for an absent key, which takeIf discards. An init.lua value is clamped
        // instead of discarded: appsdk "40" becomes 36.
        val targetSdk = metadata?.optInt("targetSdk")?.takeIf { it in SDK_RANGE }
            ?: luaString(init, "appsdk")?.toIntOrNull()?.coerceIn(SDK_RANGE)
            ?: 36
        val minSdk = metadata?.optInt("minSdk")?.takeIf { it in SDK_RANGE }
            ?: luaString(init, "minsdk")?.toIntOrNull()?.coerceIn(SDK_RANGE.first, targetSdk)
            ?: 26
        return LuaProjectSettings(
            appName = metadata?.optString("name")?.takeIf { it.isNotBlank() } ?: luaString(init, "appname") ?: project.name,
            packageName = metadata?.optString("packageName")?.takeIf { it.isNotBlank() } ?: luaString(init, "packagename") ?: project.packageName,
            versionName = metadata?.optString("versionName")?.takeIf { it.isNotBlank() }
                ?: luaString(init, "appver") ?: "1.0",
            versionCode = metadata?.optInt("versionCode")?.takeIf { it > 0 }
                ?: luaString(init, "appcode")?.toIntOrNull()?.takeIf { it > 0 } ?: 1,
            minSdk = minSdk,
            targetSdk = maxOf(targetSdk, minSdk),
            debugMode = if (metadata?.has("debugMode") == true) metadata.optBoolean("debugMode")
            else luaBoolean(init, "debugmode") ?: true,
            permissions = permissions
        )
    }

    fun save(project: LuaProject, settings: LuaProjectSettings): LuaProject {
        // Throws before any file is touched, so an invalid save leaves both stores unchanged.
        validate(settings)
        val normalized = settings.copy(
            appName = settings.appName.trim(),
            packageName = settings.packageName.trim(),
            versionName = settings.versionName.trim(),
            permissions = settings.permissions.mapTo(linkedSetOf(), AndroidPermissionCatalog::normalize)
        )
        val metadataFile = metadataFile(project.root)
        val metadata = (runCatching { JSONObject(metadataFile.readText(Charsets.UTF_8)) }.getOrNull() ?: JSONObject())
            .put("schema", 3)
            .put("name", normalized.appName)
            .put("packageName", normalized.packageName)
            .put("language", project.language.name)
            .put("root", project.root.absolutePath)
            .put("versionName", normalized.versionName)
            .put("versionCode", normalized.versionCode)
            .put("minSdk", normalized.minSdk)
            .put("targetSdk", normalized.targetSdk)
            .put("debugMode", normalized.debugMode)
            .put("permissions", JSONArray(normalized.permissions.toList().sorted()))
            .put("updatedAt", System.currentTimeMillis())
        // Creates the hidden folder on a project's first save.
        metadataFile.parentFile?.mkdirs()
        metadataFile.writeText(metadata.toString(2), Charsets.UTF_8)

        val initFile = File(project.root, "init.lua")
        // init.lua is only edited when it already exists; otherwise only the JSON is written.
        if (initFile.isFile) {
            var content = initFile.readText(Charsets.UTF_8)
            // String values go through luaQuote, while debugmode is written as a bare Lua boolean.
            content = replaceAssignment(content, "appname", luaQuote(normalized.appName))
            content = replaceAssignment(content, "packagename", luaQuote(normalized.packageName))
            content = replaceAssignment(content, "appcode", luaQuote(normalized.versionCode.toString()))
            content = replaceAssignment(content, "appver", luaQuote(normalized.versionName))
            content = replaceAssignment(content, "minsdk", luaQuote(normalized.minSdk.toString()))
            content = replaceAssignment(content, "appsdk", luaQuote(normalized.targetSdk.toString()))
            content = replaceAssignment(content, "debugmode", normalized.debugMode.toString())
            content = replacePermissionTable(content, normalized.permissions)
            // Ends the file with exactly one newline, whatever appended blocks left behind.
            initFile.writeText(content.trimEnd() + "\n", Charsets.UTF_8)
        }
        // Callers must keep this returned copy to see the new name and package.
        return project.copy(
            name = normalized.appName,
            packageName = normalized.packageName,
            updatedAt = System.currentTimeMillis()
        )
    }

    /** 只更新 project.json 中的身份元数据，不改写 init.lua。 */
    fun updateIdentityMetadata(root: File, name: String, packageName: String, language: String) {
        val metadataFile = metadataFile(root)
        val init = File(root, "init.lua").takeIf { it.isFile }?.readText(Charsets.UTF_8).orEmpty()
        val metadata = runCatching { JSONObject(metadataFile.readText(Charsets.UTF_8)) }.getOrNull() ?: JSONObject()
        metadata
            .put("schema", 3)
            .put("name", name)
            .put("packageName", packageName)
            .put("language", language)
            .put("root", root.absolutePath)
            .put("minSdk", metadata.optInt("minSdk", luaString(init, "minsdk")?.toIntOrNull() ?: 26))
            .put("targetSdk", metadata.optInt("targetSdk", luaString(init, "appsdk")?.toIntOrNull() ?: 36))
            .put("versionName", metadata.optString("versionName", luaString(init, "appver") ?: "1.0"))
            .put("versionCode", metadata.optInt("versionCode", luaString(init, "appcode")?.toIntOrNull() ?: 1))
            .put("debugMode", if (metadata.has("debugMode")) metadata.optBoolean("debugMode") else luaBoolean(init, "debugmode") ?: true)
            .put("permissions", metadata.optJSONArray("permissions") ?: JSONArray(parsePermissions(init) ?: AndroidPermissionCatalog.defaultPermissions.toList()))
            .put("updatedAt", System.currentTimeMillis())
        metadataFile.parentFile?.mkdirs()
        metadataFile.writeText(metadata.toString(2), Charsets.UTF_8)
    }

    /**
     * Every check runs on trimmed text, matching what save stores. require throws
     * IllegalArgumentException, and a package-name problem throws IllegalStateException via error.
     */
    private fun validate(settings: LuaProjectSettings) {
        require(settings.appName.trim().isNotBlank()) { "应用名称不能为空" }
        require(settings.appName.trim().length <= 48) { "应用名称不能超过 48 个字符" }
        ProjectNameValidator.packageNameError(settings.packageName.trim())?.let { error(it) }
        require(settings.versionName.trim().isNotBlank()) { "版本名称不能为空" }
        require(settings.versionName.trim().length <= 32) { "版本名称不能超过 32 个字符" }
        require(settings.versionCode > 0) { "版本号必须大于 0" }
        require(settings.minSdk in SDK_RANGE) { "最低 SDK 必须在 26 到 36 之间" }
        require(settings.minSdk <= settings.targetSdk && settings.targetSdk in SDK_RANGE) { "目标 SDK 不能低于最低 SDK" }
    }

    private fun metadataFile(root: File): File =
        File(root, ".calnevia/project.json")

    /**
     * Matches the first line-start assignment of a single- or double-quoted literal, then drops
     * each escaping backslash: appver = "1.\"2\"" gives 1."2". Unquoted values such as appcode = 5
     * return null.
     */
    private fun luaString(text: String, key: String): String? =
        Regex("(?m)^\\s*${Regex.escape(key)}\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)')")
            .find(text)?.let { it.groups[1]?.value ?: it.groups[2]?.value }
            ?.replace(Regex("\\\\(.)"), "$1")

    /**
     * IGNORE_CASE applies to both the key and the value, so DebugMode = TRUE reads as true.
     */
    private fun luaBoolean(text: String, key: String): Boolean? =
        Regex("(?m)^\\s*${Regex.escape(key)}\\s*=\\s*(true|false)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.get(1)?.lowercase(Locale.ROOT)?.toBooleanStrictOrNull()

    /**
     * Returns null when no table exists, which triggers the defaults in load. The lazy match stops
     * at the first closing brace, and each quoted entry is normalized.
     */
    private fun parsePermissions(text: String): Set<String>? =
        Regex("(?s)user_permission\\s*=\\s*\\{(.*?)\\}").find(text)?.groupValues?.get(1)
            ?.let { block ->
                Regex("[\"']([^\"']+)[\"']").findAll(block)
                    .map { AndroidPermissionCatalog.normalize(it.groupValues[1]) }
                    .toCollection(linkedSetOf())
            }

    /**
     * Keeps the indentation and the "key =" part but replaces the rest of the line, trailing
     * comments included. Only the first occurrence changes, and a missing key is appended at the
     * end.
     */
    private fun replaceAssignment(text: String, key: String, value: String): String {
        val regex = Regex("(?m)^(\\s*${Regex.escape(key)}\\s*=\\s*).*$")
        val match = regex.find(text)
        return if (match == null) {
            text.trimEnd() + "\n$key = $value\n"
        } else {
            text.replaceRange(match.range, match.groupValues[1] + value)
        }
    }

    private fun replacePermissionTable(text: String, permissions: Set<String>): String {
        val body = buildString {
            appendLine("user_permission = {")
            // Entries are written without the android.permission. prefix.
            permissions.sorted().forEach { appendLine("  \"${it.removePrefix("android.permission.")}\",") }
            append("}")
        }
        val regex = Regex("(?s)user_permission\\s*=\\s*\\{.*?\\}")
        // Only the first table is replaced; a file without one gets the table appended.
        return if (regex.containsMatchIn(text)) regex.replaceFirst(text, body) else text.trimEnd() + "\n$body\n"
    }

    /**
     * Backslashes are escaped before quotes, so a"b becomes "a\"b", which luaString reads back as
     * a"b.
     */
    private fun luaQuote(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    private fun JSONArray.toStringSet(): Set<String> = buildSet {
        // Blank or non-string entries are skipped, since optString yields text that fails
        // isNotBlank.
        for (index in 0 until length()) optString(index).takeIf { it.isNotBlank() }?.let { add(AndroidPermissionCatalog.normalize(it)) }
    }
}
