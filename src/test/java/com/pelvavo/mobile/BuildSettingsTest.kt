/*
 * Exercises the settings centre's signing-key and build pages through the UI, checking results in
 * the view model, the build security store, the SDK folder and AndroidKeyStore. Each test reaches
 * its page through `openSettingsPage`. It then waits with `waitForText`, which scrolls every
 * scrollable list to the text, so items off screen can be found. The runtime test binds
 * AndroidBuildRuntimeService to RuntimeSetupActivity by hand, drives it through its Messenger, and
 * idles the main looper until replies arrive.
 */
package com.pelvavo.mobile

import android.content.ComponentName
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.calnevia.runtime.gradle.AndroidBuildRuntimeService
import com.calnevia.runtime.gradle.BuildEnvironment
import com.calnevia.runtime.gradle.RuntimeSetupActivity
import com.pelvavo.mobile.data.JavaProtectionMode
import com.pelvavo.stubs.StubServers
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The settings centre's KEYSTORE and BUILD pages: signing profiles, protection modes, SDKs, sources and the build runtime. */
@RunWith(RobolectricTestRunner::class)
class BuildSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Runs after the rules, so the activity already exists when its native library folder is set.
     */
    @Before
    fun stubs() {
        // What a device has and the test host leaves unset: the app's native library folder.
        compose.activity.application.applicationInfo.nativeLibraryDir = File(compose.activity.filesDir.parentFile, "lib").path
        StubServers.start()
        StubServers.reset()
    }

    /**
     * Opens the "我的" tab, then the settings centre, then the named row.
     */
    private fun openSettingsPage(row: String) {
        compose.onNodeWithText("我的").performClick()
        compose.open("设置中心")
        compose.open(row)
    }

    private fun waitForText(text: String) {
        compose.waitUntil(20_000) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            // Lists that do not hold the text throw when scrolled, and `runCatching` ignores that.
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun signingProfilesAreSelectedAndDeleted() {
        val store = viewModel.buildSecurityStore
        // Made through the store before the page opens; the first one shows as current.
        val first = store.createSigningProfile("甲签名")
        val second = store.createSigningProfile("乙签名")
        openSettingsPage("签名密钥")
        waitForText("甲签名（当前）")

        compose.open("乙签名")
        waitForText("乙签名（当前）")
        // The UI label alone does not prove the selection was stored, so the view model's id is
        // checked as well.
        compose.waitForState { viewModel.buildSecurityState.value.signingProfileId == second.id }

        compose.onNode(hasContentDescription("删除签名") and hasAnyAncestor(hasText("乙签名（当前）"))).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("乙签名", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(first.id), store.signingProfiles().map { it.id })
        // Deleting the active profile clears the stored id to null, not to the other profile.
        assertNull(store.load().signingProfileId)
        compose.waitForState { viewModel.buildSecurityState.value.signingProfileId == null }
        // The deleted profile's key alias is gone from AndroidKeyStore too.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(second.alias))
    }

    @Test
    fun aSigningProfileIsCreatedOnTheKeystorePage() {
        openSettingsPage("签名密钥")
        compose.open("创建签名")
        // With an empty name field, the created profile gets the default name shown here.
        waitForText("发布签名（当前）")
        // A comma in a name is text of the certificate's common name.
        compose.onNode(hasSetTextAction()).performTextInput("甲, 乙")
        compose.open("创建签名")
        compose.waitForState { viewModel.buildSecurityStore.signingProfiles().any { it.name == "甲, 乙" } }
    }

    @Test
    fun choosingNoJavaProtectionIsSavedAndAnnounced() {
        openSettingsPage("构建设置")
        compose.open("不处理")
        waitForText("Java 保护模式已切换为不处理")
        assertEquals(JavaProtectionMode.NONE, viewModel.buildSecurityState.value.javaProtection)
        assertEquals(JavaProtectionMode.NONE, viewModel.buildSecurityStore.load().javaProtection)
    }

    @Test
    fun sdksAreScannedAndASourcePackageInstallsIntoTheSdk() {
        val sdk = BuildEnvironment(compose.activity.application).sdk
        // Empty files at these paths are enough for the scan to report platform 34 and build tools
        // 34.0.0.
        listOf("platforms/android-34/android.jar", "build-tools/34.0.0/aapt2", "build-tools/34.0.0/lib/d8.jar")
            .forEach { File(sdk, it).apply { parentFile!!.mkdirs(); writeText("") } }
        // The returned package's zip bytes are used later to seed the download cache.
        val sources = StubServers.sdk.addSourcePackage(34, mapOf("android/app/Activity.java" to "class Activity {}".toByteArray()))

        openSettingsPage("构建设置")
        waitForText(sdk.absolutePath)
        waitForText("可用于构建")
        waitForText("平台：34")
        waitForText("Build Tools：34.0.0")

        compose.open("获取列表")
        waitForText("Sources for Android 34")
        compose.open("安装")
        waitForText("Sources for Android 34 已安装")
        assertEquals("class Activity {}", File(sdk, "sources/android-34/android/app/Activity.java").readText())
        waitForText("重新安装")

        // A whole zip left in the cache by an install whose copy failed: the reinstall resumes at its end.
        File(compose.activity.filesDir, "sdk-downloads/sources_android-34.zip").writeBytes(sources.zip)
        File(sdk, "sources/android-34").deleteRecursively()
        compose.open("重新安装")
        compose.waitForState { File(sdk, "sources/android-34/android/app/Activity.java").isFile }
    }

    @Test
    fun theBuildPageOpensTheRuntimeSetupAndItsServiceReportsTheMissingExtension() {
        openSettingsPage("构建设置")
        compose.open("Android 构建环境")
        // The button starts RuntimeSetupActivity; that intent is reused below to build the screen.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(RuntimeSetupActivity::class.java.name, started.component?.className)

        // The service, bound to the setup screen as the system would bind it; an ARM64 device.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        val app = compose.activity.application
        val service = Robolectric.buildService(AndroidBuildRuntimeService::class.java).create().get()
        val binder = service.onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AndroidBuildRuntimeService::class.java), binder)
        val setup = Robolectric.buildActivity(RuntimeSetupActivity::class.java, started).setup().get()
        // The status view is a private field, read by reflection.
        val status = ReflectionHelpers.getField<TextView>(setup, "status")
        idleUntil { status.text.startsWith("尚未安装完整构建环境") }

        ReflectionHelpers.getField<Button>(setup, "installButton").performClick()
        idleUntil { status.text.startsWith("操作失败") }
        // With no extension installed, install fails with this exact two-line text.
        assertEquals("操作失败\n请先在扩展商店下载安装 Java Android 开发环境", status.text.toString())

        // Cancel, clean and remove, as the setup screen's Messenger protocol sends them.
        val replies = CopyOnWriteArrayList<Pair<Int, String?>>()
        val replyTo = Messenger(Handler(Looper.getMainLooper()) { replies += it.what to it.data.getString("message"); true })
        // Each request carries only its `what` code and the Messenger for replies.
        fun request(what: Int) = Messenger(binder).send(Message.obtain(null, what).apply { this.replyTo = replyTo })
        val environment = BuildEnvironment(app)
        // A stale cache file, so the clean request has something to remove.
        File(environment.gradleUserHome, "caches/stale.bin").apply { parentFile!!.mkdirs(); writeText("x") }

        // Each reply is taken out once checked, so the next wait sees only the next reply.
        request(4)
        idleUntil { replies.isNotEmpty() }
        assertEquals(105 to "构建任务已取消", replies.removeAt(0))
        request(5)
        idleUntil { replies.isNotEmpty() }
        assertEquals(103 to "Gradle 缓存已清理", replies.removeAt(0))
        assertFalse(File(environment.gradleUserHome, "caches").exists())
        request(6)
        idleUntil { replies.isNotEmpty() }
        assertEquals(103 to "完整 Android 构建环境已卸载", replies.removeAt(0))
        // Uninstalling keeps the environment's root folder.
        assertTrue(environment.root.isDirectory)
        assertFalse(File(environment.gradleUserHome, "caches").exists())
    }

    /**
     * Service replies are delivered through the main looper, so it is idled in 20 ms steps until
     * the condition holds; after 20 s `check` throws "timed out".
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
