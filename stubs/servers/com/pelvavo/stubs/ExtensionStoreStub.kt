// Stands in for the extension catalog https://mcs.studio-catalog.example/api/v1/extensions and the archive downloads
// on https://extensions.example/… and https://resources.example/… (ExtensionRepository refreshCatalog and download
// parts). Builds .mcext archives (ZIP with root extension.json, files{path:sha256})
// from the files a test gives it and serves them with Range support (206 + Content-Range, 416 past the end).
package com.pelvavo.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ExtensionStoreStub : StubServer() {
    class Entry(
        val id: String,
        val name: String,
        val version: String,
        val publisher: String,
        val description: String,
        val category: String,
        val languages: List<String>,
        val projectTemplates: List<String>,
        val executionTarget: String,
        val downloadUrl: String,
        val archive: ByteArray,
    ) {
        val archiveSha256: String = StubServers.sha256Hex(archive)
        val downloadSize: Long get() = archive.size.toLong()
    }

    private val entries = CopyOnWriteArrayList<Entry>()

    /** Catalog entries listed as given, after the built ones (for the catalog parser's rejection branches). */
    val rawCatalogEntries = CopyOnWriteArrayList<JSONObject>()

    /** While set, a download answer (not the one-byte range probe) stops after half its body until the latch opens. */
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null
    private val downloads = ConcurrentHashMap<String, ByteArray>()

    /** The catalog entries, in the order they were added. */
    val catalog: List<Entry> get() = entries.toList()

    /**
     * Builds a .mcext of [files] (relative path → bytes) plus a root extension.json hashing each of them, lists it
     * in the catalog (replacing an entry with the same id) and serves it at the returned entry's downloadUrl.
     */
    fun addExtension(
        id: String,
        name: String,
        version: String,
        files: Map<String, ByteArray>,
        languages: List<String> = emptyList(),
        category: String = "TOOLCHAIN",
        publisher: String = "CalneVia Stub",
        description: String = "$name stand-in",
        projectTemplates: List<String> = emptyList(),
        requiredFiles: List<String> = emptyList(),
        executables: List<String> = emptyList(),
        minAppVersionCode: Int = 1,
        executionTarget: String = "android-native",
    ): Entry {
        val manifest = JSONObject().put("schema", 1).put("id", id).put("name", name).put("version", version)
            .put("publisher", publisher).put("description", description).put("category", category)
            .put("languages", JSONArray(languages)).put("projectTemplates", JSONArray(projectTemplates))
            .put("minAppVersionCode", minAppVersionCode).put("requiredFiles", JSONArray(requiredFiles))
            .put("executables", JSONArray(executables)).put("executionTarget", executionTarget)
            .put("files", JSONObject().apply { files.forEach { (path, bytes) -> put(path, StubServers.sha256Hex(bytes)) } })
        val archive = StubServers.zipOf(linkedMapOf("extension.json" to manifest.toString(2).toByteArray(Charsets.UTF_8)) + files)
        val url = "https://extensions.example/releases/download/stub/$id-$version.mcext"
        val entry = Entry(id, name, version, publisher, description, category, languages, projectTemplates, executionTarget, url, archive)
        entries.removeIf { it.id == id }
        entries += entry
        addFile(url, archive)
        return entry
    }

    /** Same, with the files of a directory. */
    fun addExtension(id: String, name: String, version: String, dir: File, languages: List<String> = emptyList()): Entry =
        addExtension(id, name, version, StubServers.filesOf(dir), languages)

    /** Serves [bytes] at [url] (host extensions.example or resources.example), e.g. a fixed built-in download URL. */
    fun addFile(url: String, bytes: ByteArray) {
        downloads[url.substringAfter("://")] = bytes
    }

    override fun handle(call: StubCall) {
        if (call.host == "mcs.studio-catalog.example") {
            if (call.path.trimEnd('/') != "/api/v1/extensions") return call.json(404, JSONObject().put("ok", false).put("message", "Not found"))
            return call.json(200, JSONObject().put("ok", true).put("message", "").put("data", JSONObject().put("extensions", JSONArray(entries.map {
                JSONObject().put("extension_id", it.id).put("name", it.name).put("version", it.version).put("publisher", it.publisher)
                    .put("description", it.description).put("category", it.category).put("languages", JSONArray(it.languages))
                    .put("project_templates", JSONArray(it.projectTemplates)).put("download_size", it.downloadSize)
                    .put("download_url", it.downloadUrl).put("archive_sha256", it.archiveSha256)
                    .put("repository_url", "").put("license_name", "Apache-2.0").put("execution_target", it.executionTarget)
            } + rawCatalogEntries))))
        }
        val bytes = downloads["${call.host}${call.path}"] ?: return call.empty(404)
        val latch = hold?.takeIf { call.header("Range") != "bytes=0-0" }
        call.ranged(bytes, "application/octet-stream", latch?.let { gate -> { gate.await(30, java.util.concurrent.TimeUnit.SECONDS); Unit } })
    }
}
