package com.pelvavo.mobile

import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.runtime.DebianRuntime
import com.pelvavo.stubs.AndroidKeyStoreStandIn
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The device state that the tests start from: the workspace access granted, and, for the jobs
 * behind the terminal set-up gate, what a finished set-up leaves on the device (its preferences,
 * its marker file and the Debian runtime's files), with the Android Keystore's stand-in installed.
 */
object DeviceState {
    fun grantWorkspaceAccess() = setWorkspaceAccess(AppOpsManager.MODE_ALLOWED)

    /** The all-files access that MainActivity checks, as the system settings screen sets it. */
    fun setWorkspaceAccess(mode: Int, context: Context = ApplicationProvider.getApplicationContext()) =
        context.getSystemService(AppOpsManager::class.java)!!
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)

    /** What every start needs from the host: the app's uid known to the package manager, an external volume, the keystore, a fresh view-model factory. */
    fun prepareDevice(context: Context = ApplicationProvider.getApplicationContext()) {
        shadowOf(context.packageManager).setPackagesForUid(context.applicationInfo.uid, context.packageName)
        ShadowEnvironment.addExternalDir("sdcard")
        AndroidKeyStoreStandIn.register()
        // Lifecycle's factory caches the first test's Application; each start gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    fun finishTerminalSetUp(context: Context = ApplicationProvider.getApplicationContext()) {
        context.getSharedPreferences("calnevia_terminal_initialization", Context.MODE_PRIVATE).edit()
            .putBoolean("initialized", true).putString("mode", "DEBIAN").commit()
        touch(File(context.noBackupFilesDir, "terminal-runtime/.calnevia-terminal-ready"))
        val bin = DebianRuntime.binDirectory(context)
        val rootfs = DebianRuntime.rootfs(context)
        listOf(bin.resolve("proot"), bin.resolve("loader"), rootfs.resolve("usr/bin/env"), rootfs.resolve("bin/bash"))
            .forEach(::touch)
    }

    /** Sets the device state up before `launch` (a compose rule) starts the activity. */
    fun around(launch: TestRule, access: Boolean = true, setUp: Boolean = true): TestRule =
        RuleChain.outerRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    prepareDevice()
                    setWorkspaceAccess(if (access) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
                    if (setUp) finishTerminalSetUp()
                    base.evaluate()
                }
            }
        }.around(launch)

    /** compose.waitUntil, with the main looper running what background work posts to it meanwhile. */
    fun ComposeTestRule.waitLooping(timeout: Long = 15_000, condition: () -> Boolean) =
        waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun touch(file: File) {
        file.parentFile?.mkdirs()
        file.writeText("")
    }
}
