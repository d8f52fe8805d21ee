/*
 * Drives the Extensions tab of MainActivity through Compose UI tests, while ExtensionRepository
 * and ExtensionInstallService talk to the stub extension server. The rule chain runs from the
 * outside in. First it resets the view-model factory, starts and resets the servers, clears stored
 * install states and lays three extensions out on disk. Then DeviceState.around prepares the
 * device, grants access and finishes terminal set-up. Only after all that does the compose rule
 * launch the activity, so the app finds everything in place at start. Services that the app starts
 * do not run by themselves: deliverServiceStarts hands each started-service intent to one
 * controller, and @After destroys that controller.
 */
package com.pelvavo.mobile

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.DeviceState.waitLooping
import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.StudioExtension
import com.pelvavo.mobile.runtime.ExtensionInstallService
import com.pelvavo.mobile.runtime.ExtensionInstallStateStore
import com.pelvavo.mobile.runtime.ExtensionInstallStatus
import com.pelvavo.stubs.StubServers
import java.io.File
import java.util.Random
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

/**
 * The Extensions tab against StubServers.extensions. Every start finds one extension installed the way
 * ExtensionRepository.installArchive leaves it (calnevia.stub.tool, not in any catalog) and the leftovers of a
 * retired extension and of a known incompatible Flutter version.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ExtensionsTest {
    /**
     * The rule is created here but sits innermost in the chain, so the activity starts only after
     * the files below exist.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val extensionsRoot get() = File(app.filesDir, "extensions")

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // lifecycle keeps the Application it first saw in a static factory, so without this the app's view model
                // would get an earlier test's Application (and its files) instead of this test's.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                StubServers.start()
                StubServers.reset()
                // Without this, a paused or failed state stored by an earlier test could show on
                // this test's screen.
                ExtensionInstallStateStore.clear(app)
                // Stub Tool is the only one of the three with an executable. Its payload/bin is
                // therefore the directory checked against enabledEnvironmentBinDirectories.
                installDirectly(STUB_TOOL, "Stub Tool", "1.2.0", executable = "payload/bin/stubtool")
                // FFmpeg and this Flutter version are laid out only so that the app removes them
                // at start, as retiredAndIncompatibleExtensionsAreRemovedAtStart checks.
                installDirectly("calnevia.tool.ffmpeg", "FFmpeg", "7.1")
                installDirectly("calnevia.runtime.flutter", "Flutter", "3.47.2")
                base.evaluate()
            }
        }
    }.around(DeviceState.around(compose))

    /**
     * One controller is shared by every delivered start, and deliverServiceStarts creates it on
     * first use. startId numbers each start it passes on.
     */
    private var service: ServiceController<ExtensionInstallService>? = null
    private var startId = 0

    @After
    fun stopService() {
        // The controller is null when no step of the test started the service.
        service?.destroy()
    }

    @Test
    fun listShowsBuiltInAndInstalledWithFilterChipsAndSearch() {
        openTab()
        compose.onNodeWithText("Lua Android").assertExists()
        // Built-in entries that have no download yet show the coming-soon label.
        assertTrue(compose.onAllNodesWithText("即将开放下载").fetchSemanticsNodes().isNotEmpty())
        // The installed filter ends with Flutter gone, leaving Stub Tool with its environment
        // marked complete and without the built-in Lua Android.
        compose.onNodeWithText("已安装").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Flutter").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Stub Tool").assertExists()
        compose.onNodeWithText("环境完整").assertExists()
        compose.onNodeWithText("Lua Android").assertDoesNotExist()
        compose.onNodeWithText("全部").performClick()
        // Back to all extensions, and then the source-control category shows Git and hides Lua
        // Android.
        compose.onNodeWithText(ExtensionCategory.SOURCE_CONTROL.displayName).performClick()
        compose.onNodeWithText("Git").assertExists()
        compose.onNodeWithText("Lua Android").assertDoesNotExist()
        compose.onNodeWithText("全部分类").performClick()
        // The query has spaces around it and is in upper case, yet it still matches Python. This
        // shows that the search trims the query and ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("  PYTHON ")
        compose.onNodeWithText("Python").assertExists()
        compose.onNodeWithText("Lua Android").assertDoesNotExist()
    }

    @Test
    fun refreshingTheCatalogListsTheStandInEntry() {
        // The server entry exists before the tab opens, but the list shows it only after a manual
        // refresh.
        StubServers.extensions.addExtension("calnevia.stub.demo", "Stub Demo", "1.0.0", mapOf("payload/readme.txt" to "demo".toByteArray()))
        openTab()
        compose.onNode(hasSetTextAction()).performTextInput("stub demo")
        compose.onNodeWithText("没有匹配的扩展").assertExists()
        compose.onNodeWithContentDescription("刷新扩展目录").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Stub Demo").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("下载安装").assertIsEnabled()
        // The archive is a few bytes, so its size rounds to 0.0 MB.
        compose.onNodeWithText("约 0.0 MB · 下载后自动安装").assertExists()
        // Exactly one request is made, to the catalog path, so a refresh fetches no archives.
        assertEquals("/api/v1/extensions", StubServers.extensions.requests.single().path)
    }

    @Test
    fun installDownloadsAndEndsInTheDigestMismatchReport() {
        val entry = StubServers.extensions.addExtension("calnevia.stub.demo", "Stub Demo", "1.0.0", mapOf("payload/readme.txt" to "demo".toByteArray()))
        refreshAndFind("stub demo", "Stub Demo")
        compose.onNodeWithText("下载安装").performScrollTo().performClick()
        // The click only records a service start; this call makes the service run the install.
        deliverServiceStarts()
        // The digest helper's format string is hidden, so the file's SHA-256 comes out empty and never matches.
        val report = "扩展目录摘要与服务端文件不一致：Stub Demo 1.0.0；URL=${entry.downloadUrl}；目录 SHA-256=${entry.archiveSha256}；" +
            "文件 SHA-256=；文件大小=${entry.downloadSize} 字节；请刷新扩展目录后重试"
        compose.waitUntil(20_000) { compose.onAllNodesWithText("安装失败：$report").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("重新下载").assertIsEnabled()
        // At least one archive request had no Range header, meaning it started from byte zero.
        assertTrue(StubServers.extensions.requests.any { it.path.endsWith(".mcext") && it.header("Range") == null })
        // A failed check leaves no .part file behind.
        assertTrue(partialDownloads().isEmpty())
    }

    @Test
    fun pauseResumeAndCancelAnInstall() {
        // The fixed seed gives the same 1 MB of random bytes on every run. Random bytes barely
        // compress, so the archive stays near 1.0 MB.
        val payload = ByteArray(1_000_000).also { Random(7).nextBytes(it) }
        StubServers.extensions.addExtension("calnevia.stub.big", "Stub Big", "1.0.0", mapOf("payload/blob.bin" to payload))
        refreshAndFind("stub big", "Stub Big")
        // The latch is given to the server as hold. Counting it down later lets the held download
        // go on.
        val firstHalf = CountDownLatch(1).also { StubServers.extensions.hold = it }
        compose.onNodeWithText("下载安装").performScrollTo().performClick()
        deliverServiceStarts()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("正在下载 · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("/ 1.0 MB", substring = true).assertExists()
        // Robolectric's SharedPreferences.apply() clears a pending interrupt on its caller, and the worker's progress
        // reports go through it: the pause is sent once the worker waits in its read of the held download.
        compose.waitUntil(10_000) {
            Thread.getAllStackTraces().values.any { trace ->
                trace.firstOrNull()?.let { it.className == "sun.nio.ch.Net" && it.methodName == "poll" } == true &&
                    trace.any { it.methodName == "downloadToFileSingle" }
            }
        }

        compose.onNodeWithText("暂停").performScrollTo().performClick()
        deliverServiceStarts()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("继续").fetchSemanticsNodes().isNotEmpty() }
        // The state right after the pause is kept by identity, so the wait below can tell the
        // worker's own later write apart from it.
        val paused = ExtensionInstallStateStore.current(app, "calnevia.stub.big")
        firstHalf.countDown()
        // The stopped worker's own report (a progress report may come first).
        compose.waitUntil(20_000) { ExtensionInstallStateStore.current(app, "calnevia.stub.big").let { it !== paused && it?.status == ExtensionInstallStatus.PAUSED } }
        // Exactly one partial file remains, and its length is the offset that the resume must ask
        // for.
        val kept = partialDownloads().single().length()
        assertTrue(kept > 0)

        val secondHalf = CountDownLatch(1).also { StubServers.extensions.hold = it }
        compose.onNodeWithText("继续").performScrollTo().performClick()
        deliverServiceStarts()
        // Resuming sends an open-ended range starting at the kept length. For example, 400000 kept
        // bytes give bytes=400000-.
        compose.waitUntil(20_000) { StubServers.extensions.requests.any { it.header("Range") == "bytes=$kept-" } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("暂停").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("取消").performScrollTo().performClick()
        deliverServiceStarts()
        // Cancel brings the install button back at once. The worker's own CANCELLED report comes
        // only after the hold is released, and it is told apart by identity as with the pause.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("下载安装").fetchSemanticsNodes().isNotEmpty() }
        val cancelled = ExtensionInstallStateStore.current(app, "calnevia.stub.big")
        secondHalf.countDown()
        compose.waitUntil(20_000) { ExtensionInstallStateStore.current(app, "calnevia.stub.big").let { it !== cancelled && it?.status == ExtensionInstallStatus.CANCELLED } }
        compose.onNodeWithText("继续").assertDoesNotExist()
        // After the cancel, the partial file is gone and there is nothing left to resume.
        assertTrue(partialDownloads().isEmpty())
    }

    @Test
    fun enableAndDisableAnInstalledExtension() {
        openTab()
        // This is the activity's own view model, so the repository checked is the one the screen
        // uses.
        val viewModel = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        val bin = File(extensionsRoot, "$STUB_TOOL/1.2.0/payload/bin")
        compose.onNode(hasSetTextAction()).performTextInput("stub tool")
        // Stub Tool's bin directory is listed while its switch is on. It drops out when the switch
        // is turned off and comes back when the switch is turned on again.
        assertTrue(bin in viewModel.extensionRepository.enabledEnvironmentBinDirectories())
        compose.onNode(isToggleable()).assertIsOn().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(bin in viewModel.extensionRepository.enabledEnvironmentBinDirectories())
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(bin in viewModel.extensionRepository.enabledEnvironmentBinDirectories())
    }

    @Test
    fun uninstallAfterTheConfirmation() {
        openTab()
        compose.onNode(hasSetTextAction()).performTextInput("stub tool")
        // Uninstall asks for confirmation first, and only the confirm button removes the files.
        compose.onNodeWithText("卸载").performScrollTo().performClick()
        compose.onNodeWithText("确定卸载“Stub Tool”吗？扩展文件和本地配置将从设备移除。").assertExists()
        compose.onNodeWithText("确定卸载").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("扩展已卸载").fetchSemanticsNodes().isNotEmpty() }
        // The list update is awaited with waitLooping, so that work posted to the main looper gets
        // to run.
        compose.waitLooping { compose.onAllNodesWithText("Stub Tool").fetchSemanticsNodes().isEmpty() }
        assertFalse(File(extensionsRoot, STUB_TOOL).exists())
    }

    @Test
    fun openingACompanionExtensionStartsItsSetupActivity() {
        openTab()
        val viewModel = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // A companion extension names the app package and the setup activity to open.
        val companion = StudioExtension(
            id = "calnevia.stub.companion", name = "Companion", version = "1.0", publisher = "Stub", description = "",
            category = ExtensionCategory.ENVIRONMENT, companionPackageName = "com.example.companion",
            companionSetupActivity = "com.example.companion.SetupActivity",
        )
        compose.runOnUiThread { viewModel.openCompanionExtension(companion) }
        val started = shadowOf(app).nextStartedActivity
        // The started intent targets that activity explicitly and carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals("com.example.companion/.SetupActivity", started.component!!.flattenToShortString())
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Without a package name, the screen reports that the extension app was not found.
        compose.runOnUiThread { viewModel.openCompanionExtension(companion.copy(companionPackageName = null)) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("未找到扩展应用").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun retiredAndIncompatibleExtensionsAreRemovedAtStart() {
        openTab()
        // The two leftover directories go away without any user action, while Stub Tool's files
        // stay in place.
        compose.waitUntil(10_000) { !File(extensionsRoot, "calnevia.tool.ffmpeg").exists() && !File(extensionsRoot, "calnevia.runtime.flutter").exists() }
        assertTrue(File(extensionsRoot, "$STUB_TOOL/1.2.0/extension.json").isFile)
        compose.onNodeWithText("已安装").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Flutter").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("FFmpeg").assertDoesNotExist()
        compose.onNodeWithText("Stub Tool").assertExists()
    }

    private fun openTab() {
        compose.onNodeWithText("扩展").performClick()
        compose.onNodeWithText("扩展中心").assertExists()
    }

    private fun refreshAndFind(query: String, name: String) {
        openTab()
        // The query is typed first, so that the entry is the visible match once the refresh adds
        // it.
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithContentDescription("刷新扩展目录").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Hands the services the app started (startForegroundService) to one Robolectric-run ExtensionInstallService. */
    private fun deliverServiceStarts() {
        // waitForIdle lets the click's work finish, so its startForegroundService intents are
        // recorded before they are read.
        compose.waitForIdle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Each recorded intent is taken once. The first one builds and creates the controller,
            // and later ones reuse it, so pause and cancel reach the same service as the running
            // install. startId goes up with each start.
            val controller = service ?: Robolectric.buildService(ExtensionInstallService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /**
     * Resumable downloads keep their .part files in the extension-downloads folder of the cache
     * directory.
     */
    private fun partialDownloads(): List<File> =
        File(app.cacheDir, "extension-downloads").listFiles().orEmpty().filter { it.name.endsWith(".part") }

    /** Lays an extension out the way installArchive leaves it: extensions/<id>/<version>/ with extension.json and .installed.json. */
    private fun installDirectly(id: String, name: String, version: String, executable: String? = null) {
        val versioned = File(extensionsRoot, "$id/$version").apply { mkdirs() }
        // requiredFiles and executables share this array. It is empty when no executable is given.
        val executables = JSONArray().apply { executable?.let(::put) }
        // The executable is written as a small shell script at its path inside the version
        // directory.
        executable?.let { File(versioned, it).apply { parentFile!!.mkdirs(); writeText("#!/bin/sh\necho stub\n") } }
        File(versioned, "extension.json").writeText(
            JSONObject().put("schema", 1).put("id", id).put("name", name).put("version", version).put("publisher", "Stub")
                .put("description", "$name 本机替身").put("category", "TOOLCHAIN").put("requiredFiles", executables)
                .put("executables", executables).toString(2),
        )
        // The zero digest and installedAt 1 are fixed values; only the presence of this file and
        // extension.json is relied on here.
        File(versioned, ".installed.json").writeText(
            JSONObject().put("archiveSha256", "0".repeat(64)).put("installedAt", 1L).put("trustedPublisher", false).toString(2),
        )
    }

    private companion object {
        const val STUB_TOOL = "calnevia.stub.tool"
    }
}
