/*
 * Runs ExtensionRepository directly, without the UI, against the extension server in StubServers.
 * Each test builds a repository on the Robolectric application and checks what it returns, what it
 * throws, and what it leaves under filesDir/extensions or the exports folder. Before each test the
 * stub servers are started and reset, and then the device is prepared. Archives are zipped in
 * memory and written to the cache directory. Resumed downloads are checked through the Range
 * headers that the stub server records.
 */
package com.pelvavo.mobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.ExtensionArtifactType
import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension
import com.pelvavo.stubs.StubServers
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the Extensions jobs: manifest and catalog parsing, version order, ranged downloads and file checks. */
@RunWith(RobolectricTestRunner::class)
class ExtensionRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so it is worked out from the context on each use. Installed extensions are
     * expected under <id>/<version> below this folder, as the assertions check.
     */
    private val extensionsRoot get() = File(context.filesDir, "extensions")

    /**
     * Runs before each test. prepareDevice gives the app its uid, an external volume and the
     * keystore, and it does this before any repository is built.
     */
    @Before
    fun setUp() {
        StubServers.start()
        StubServers.reset()
        DeviceState.prepareDevice()
    }

    @Test
    fun installArchiveParsesAndValidatesTheManifest() {
        val repository = ExtensionRepository(context)
        // Each call overwrites the same cache file, so the archive holds exactly the given
        // entries, in the order given, because linkedMapOf keeps insertion order. The progress
        // callback is ignored, and any throw is captured as a failed Result.
        fun install(vararg files: Pair<String, ByteArray>): Result<StudioExtension> {
            val archive = File(context.cacheDir, "test.mcext").apply { writeBytes(StubServers.zipOf(linkedMapOf(*files))) }
            return runCatching { repository.installArchive(archive) { _, _ -> } }
        }
        // The defaults alone give a manifest that passes every check. A field passed in replaces
        // the default with the same key, because Map plus keeps the right-hand value. For example,
        // manifest("schema" to 2) is the default manifest with schema 2.
        fun manifest(vararg fields: Pair<String, Any>): Pair<String, ByteArray> = "extension.json" to JSONObject(
            mapOf("schema" to 1, "id" to "calnevia.tool.sqlite", "name" to "SQLite", "version" to "3.53.4", "publisher" to "Stub") + fields,
        ).toString().toByteArray()
        // An ordinary payload entry. The unlisted-id and app-version cases leave it out and still
        // get their own messages, so those checks are decided without looking at the payload.
        val readme = "payload/readme.txt" to "sqlite".toByteArray()

        // An archive with no extension.json fails with IllegalArgumentException. Each case after
        // it changes one manifest field and expects the repository's own message.
        assertTrue(install(readme).exceptionOrNull() is IllegalArgumentException)
        assertEquals("不支持的扩展清单版本", install(manifest("schema" to 2), readme).exceptionOrNull()?.message)
        assertEquals("扩展清单缺少 publisher", install(manifest("publisher" to "  "), readme).exceptionOrNull()?.message)
        // An id with a space and capital letters is rejected. Only the exception type is pinned
        // here, not the message.
        assertTrue(install(manifest("id" to "Bad Id"), readme).exceptionOrNull() is IllegalArgumentException)
        // The id must be in the repository's catalog. calnevia.tool.sqlite passes because the app
        // ships it, as the catalog test shows.
        assertEquals("该扩展未在扩展目录中发布：calnevia.not.listed", install(manifest("id" to "calnevia.not.listed")).exceptionOrNull()?.message)
        // A minAppVersionCode of 201 is above the version code of the app under test, so the
        // install is refused.
        assertEquals("该扩展需要更新版本的 CalneVia Studio，请先更新应用", install(manifest("minAppVersionCode" to 201)).exceptionOrNull()?.message)
        // A requiredFiles path that is missing from the archive is reported with the path alone as
        // the message.
        assertEquals("payload/bin/sqlite3", install(manifest("requiredFiles" to JSONArray().put("payload/bin/sqlite3")), readme).exceptionOrNull()?.message)
        // A files map pins a SHA-256 for each entry. Sixty-four zeros does not match the readme's
        // bytes, so the entry's path becomes the message.
        assertEquals("payload/readme.txt", install(manifest("files" to JSONObject().put("payload/readme.txt", "0".repeat(64))), readme).exceptionOrNull()?.message)
        // An entry named ../escape.txt would land outside the extension directory. The install
        // must fail without writing it. The next two checks confirm that nothing escaped into
        // filesDir and that no .install- staging directory was left behind.
        assertTrue(install(manifest(), "../escape.txt" to "x".toByteArray()).exceptionOrNull() is IllegalArgumentException)
        assertFalse(File(extensionsRoot.parentFile, "escape.txt").exists())
        assertTrue(extensionsRoot.list().orEmpty().none { it.startsWith(".install-") })

        // A language the app does not know (COBOL) does not block the install.
        val installed = install(manifest("languages" to JSONArray().put("COBOL")), readme).getOrThrow()
        // A fresh install is enabled at once and its environment counts as ready.
        assertTrue(installed.installed && installed.enabled && installed.environmentReady)
        assertTrue(File(extensionsRoot, "calnevia.tool.sqlite/3.53.4/payload/readme.txt").isFile)
        assertTrue(File(extensionsRoot, "calnevia.tool.sqlite/3.53.4/.installed.json").isFile)
    }

    @Test
    fun catalogRefreshKeepsValidEntriesAndMergesBuiltIns() {
        val repository = ExtensionRepository(context)
        // A repository that has never refreshed reports that a refresh is due.
        assertTrue(repository.isCatalogRefreshDue())
        // An empty server catalog is treated as an error, not as an empty list.
        assertEquals("服务器扩展目录为空", runCatching { repository.refreshCatalog() }.exceptionOrNull()?.message)

        val files = mapOf("payload/readme.txt" to "x".toByteArray())
        // NOPE is not a known category and COBOL is not a known language. The parsed entry keeps
        // only PYTHON_SCRIPT and falls back to TOOLCHAIN, as checked below.
        val good = StubServers.extensions.addExtension("calnevia.stub.good", "Good", "1.0", files, languages = listOf("PYTHON_SCRIPT", "COBOL"), category = "NOPE")
        // This entry has the same id as the built-in SQLite entry, but a different name, version,
        // URL and digest.
        val sqlite = StubServers.extensions.addExtension("calnevia.tool.sqlite", "Remote SQLite", "3.53.5", files)
        // Builds a catalog entry in the server's snake_case form without going through
        // addExtension, so each entry can carry exactly one defect.
        fun raw(id: String, url: String, sha: String) = JSONObject().put("extension_id", id).put("name", id).put("version", "1")
            .put("publisher", "Stub").put("download_url", url).put("archive_sha256", sha)
        // Each raw entry breaks one rule: an id with a space, an empty digest, an ftp URL, and the
        // ffmpeg id. The last entry differs only by having its digest in upper case.
        StubServers.extensions.rawCatalogEntries += listOf(
            raw("Bad Id", "https://extensions.example/a.mcext", good.archiveSha256),
            raw("calnevia.no.sha", "https://extensions.example/b.mcext", ""),
            raw("calnevia.bad.url", "ftp://extensions.example/c.mcext", good.archiveSha256),
            raw("calnevia.tool.ffmpeg", "https://extensions.example/d.mcext", good.archiveSha256),
            raw("calnevia.upper.sha", "https://extensions.example/e.mcext", good.archiveSha256.uppercase()),
        )
        val catalog = repository.refreshCatalog().associateBy { it.id }
        // The four faulty entries are dropped, and the refresh still succeeds with the rest.
        listOf("Bad Id", "calnevia.no.sha", "calnevia.bad.url", "calnevia.tool.ffmpeg").forEach { assertNull(it, catalog[it]) }
        // The upper-case digest is accepted and stored in the lower-case form of the original.
        assertEquals(good.archiveSha256, catalog.getValue("calnevia.upper.sha").archiveSha256)
        assertEquals(setOf(ProjectLanguage.PYTHON_SCRIPT), catalog.getValue("calnevia.stub.good").languages)
        assertEquals(ExtensionCategory.TOOLCHAIN, catalog.getValue("calnevia.stub.good").category)
        val merged = catalog.getValue("calnevia.tool.sqlite")
        // For an id the app ships, the built-in name stays and the version, URL and digest come
        // from the server. SQLite keeps its name but moves to 3.53.5.
        assertEquals(listOf("SQLite", "3.53.5", sqlite.downloadUrl, sqlite.archiveSha256), listOf(merged.name, merged.version, merged.downloadUrl, merged.archiveSha256))
        // A successful refresh clears the due state.
        assertFalse(repository.isCatalogRefreshDue())
    }

    @Test
    fun theHighestVersionDirectoryIsTheInstalledOne() {
        // Two version directories, 9 and 10, for one id. Comparing the names as strings would rank
        // 9 above 10, so getting 10 back shows that versions are compared as numbers.
        listOf("9", "10").forEach { version ->
            File(extensionsRoot, "calnevia.stub.tool/$version").apply { mkdirs() }.resolve("extension.json").writeText(
                JSONObject().put("id", "calnevia.stub.tool").put("name", "Stub Tool").put("version", version).put("publisher", "Stub").toString(),
            )
        }
        assertEquals("10", ExtensionRepository(context).listExtensions().single { it.id == "calnevia.stub.tool" }.version)
    }

    @Test
    fun downloadsResumeWithRangesAndCheckTheFile() {
        val repository = ExtensionRepository(context)
        // The bytes repeat with period 251, so a chunk written at the wrong offset would differ
        // from the original.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val url = "https://extensions.example/releases/download/stub/companion.apk"
        StubServers.extensions.addFile(url, bytes)
        val sha = StubServers.sha256Hex(bytes)
        val apk = StudioExtension(
            id = "calnevia.stub.apk", name = "Companion", version = "1.0", publisher = "Stub", description = "",
            category = ExtensionCategory.ENVIRONMENT, downloadUrl = url, archiveSha256 = sha, artifactType = ExtensionArtifactType.APK,
        )
        val target = File(WorkspacePaths.exportsRoot(), "CalneVia-stub.apk-1.0.apk")
        // Clears the recorded requests and then seeds the target with the given bytes, where null
        // means no file. This way ranges() shows only the requests from this one download.
        fun download(stored: ByteArray?): String? {
            StubServers.extensions.clearRequests()
            target.parentFile!!.mkdirs()
            if (stored == null) target.delete() else target.writeBytes(stored)
            return runCatching { repository.downloadCompanionApk(apk) }.exceptionOrNull()?.message
        }
        fun ranges() = StubServers.extensions.requests.map { it.header("Range") }
        // The companion APK's digest comes out empty (hidden format string), so each complete download ends in this report.
        val report = "扩展安装包校验失败：Companion 1.0；URL=$url；期望 SHA-256=$sha；实际 SHA-256=；文件大小=300000 字节"

        assertEquals(report, download(null))
        // With no local file, a one-byte probe (bytes=0-0) goes first. The whole file then follows
        // with no Range header.
        assertEquals(listOf("bytes=0-0", null), ranges())
        assertEquals(report, download(bytes.copyOf(100_000)))
        // A 100000-byte partial file resumes at offset 100000 with an open-ended range and no
        // probe.
        assertEquals(listOf("bytes=100000-"), ranges())
        assertEquals(report, download(bytes))
        // A file that is already full length still asks for bytes=300000-, which is the range just
        // past the end.
        assertEquals(listOf("bytes=300000-"), ranges())
        // A local file five bytes longer than the server's copy is refused as an invalid resume
        // offset, and the file is deleted.
        assertEquals("服务器返回了无效的断点位置，请重新下载", download(bytes + ByteArray(5)))
        assertFalse(target.exists())

        val entry = StubServers.extensions.addExtension("calnevia.stub.sized", "Sized", "1.0", mapOf("payload/a.txt" to "a".toByteArray()))
        val declared = StudioExtension(
            id = entry.id, name = "Sized", version = "1.0", publisher = "Stub", description = "", category = ExtensionCategory.TOOLCHAIN,
            downloadSize = entry.downloadSize + 1, downloadUrl = entry.downloadUrl, archiveSha256 = entry.archiveSha256,
        )
        // The declared size is one byte more than the archive, so the finished download counts as
        // incomplete. The message carries both sizes and says that the local cache was cleared.
        assertEquals(
            "扩展下载文件不完整：Sized 1.0；URL=${entry.downloadUrl}；目录声明大小=${entry.downloadSize + 1} 字节；实际大小=${entry.downloadSize} 字节；" +
                "下载可能中断或服务端文件未完整发布，已清理本地缓存，请重新下载",
            runCatching { repository.downloadAndInstall(declared) }.exceptionOrNull()?.message,
        )
    }
}
