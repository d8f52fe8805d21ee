package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.ExtensionExecutionTarget
import com.pelvavo.mobile.model.ProjectLanguage
import org.json.JSONObject

class ExtensionRepository {
    companion object

    // Describes an extension package; read from its JSON manifest.
    private data class ExtensionManifest(
        val id: String,
        val name: String,
        val version: String,
        val publisher: String,
        val description: String,
        val category: ExtensionCategory,
        val languages: Set<ProjectLanguage>,
        val projectTemplates: List<String>,
        val minAppVersionCode: Int,
        val requiredFiles: List<String>,
        val executableFiles: List<String>,
        val fileHashes: Map<String, String>,
        val publisherPublicKey: String?,
        val signatureAlgorithm: String?,
        val repositoryUrl: String?,
        val license: String?,
        val executionTarget: ExtensionExecutionTarget
    ) {
        companion object {
            /**
             * Malformed JSON throws from JSONObject, and an unsupported schema or missing field
             * throws IllegalArgumentException.
             */
            fun parse(bytes: ByteArray): ExtensionManifest {
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                // A missing schema counts as 1, and any other number is rejected before other
                // fields are read.
                if (root.optInt("schema", 1) != 1) {
                    throw IllegalArgumentException("不支持的扩展清单版本")
                }
                // Unknown language names are skipped.
                val languages = root.optJSONArray("languages")?.let { array ->
                    buildSet {
                        for (index in 0 until array.length()) {
                            // A failed lookup is dropped instead of failing the parse, and
                            // repeated names collapse into one set entry.
                            runCatching { ProjectLanguage.valueOf(array.getString(index)) }
                                .onSuccess(::add)
                        }
                    }
                }.orEmpty()
                val templates = root.optJSONArray("projectTemplates")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty()
                val requiredFiles = root.optJSONArray("requiredFiles")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty()
                // The manifest key is "executables", not "executableFiles". An element that
                // getString rejects fails the whole parse.
                val executableFiles = root.optJSONArray("executables")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty()
                // Maps each path under "files" to its hash string, and a missing object gives an
                // empty map.
                val fileHashes = root.optJSONObject("files")?.let { files ->
                    buildMap {
                        files.keys().asSequence().forEach { path -> put(path, files.getString(path)) }
                    }
                }.orEmpty()
                // optString gives "" for absent keys, so blank optional strings become null. A
                // missing minAppVersionCode defaults to 1.
                return ExtensionManifest(
                    id = required(root, "id"),
                    name = required(root, "name"),
                    version = required(root, "version"),
                    publisher = required(root, "publisher"),
                    description = root.optString("description"),
                    category = runCatching {
                        // A missing or unrecognised category falls back to TOOLCHAIN, and the
                        // match is case-sensitive.
                        ExtensionCategory.valueOf(root.optString("category", "TOOLCHAIN"))
                    }.getOrDefault(ExtensionCategory.TOOLCHAIN),
                    languages = languages,
                    projectTemplates = templates,
                    minAppVersionCode = root.optInt("minAppVersionCode", 1),
                    requiredFiles = requiredFiles,
                    executableFiles = executableFiles,
                    fileHashes = fileHashes,
                    publisherPublicKey = root.optString("publisherPublicKey").takeIf { it.isNotBlank() },
                    signatureAlgorithm = root.optString("signatureAlgorithm").takeIf { it.isNotBlank() },
                    repositoryUrl = root.optString("repository").takeIf { it.isNotBlank() },
                    license = root.optString("license").takeIf { it.isNotBlank() },
                    executionTarget = ExtensionExecutionTarget.fromId(root.optString("executionTarget"))
                )
            }

            // Returns the trimmed value, failing when the key is missing or blank.
            private fun required(root: JSONObject, key: String): String =
                root.optString(key).trim().ifBlank {
                    // Only required fields are trimmed, and the description is kept as written.
                    throw IllegalArgumentException("扩展清单缺少 $key")
                }
        }
    }
}
