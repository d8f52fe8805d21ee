/*
 * Launches a preview of a project's main.lua on the Lua activity base, installing the mobile
 * runtime before the base onCreate runs. Back always just finishes the screen. The companion's
 * intent builder carries the entry path and an optional auto-return delay that onCreate reads.
 */
package com.pelvavo.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.mirono.LuaActivityCompat
import com.pelvavo.mobile.runtime.MobileRuntimeInstaller
import java.io.File

/** 运行预览页面；应用内返回直接退出。 */
class MobilePreviewActivity : LuaActivityCompat() {
    override fun onCreate(savedInstanceState: Bundle?) {
        MobileRuntimeInstaller.install(this)
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })
        // 仅在 1~30 秒范围内的延时才自动返回
        val delayMillis = intent.getLongExtra(EXTRA_AUTO_RETURN_MILLIS, 0L).takeIf { it in 1_000L..30_000L }
        if (delayMillis != null) {
            // With 5_000 the screen finishes after five seconds, while 45_000 or the default 0
            // fall outside the range and schedule nothing. The isFinishing check skips finishing a
            // screen already closing.
            window.decorView.postDelayed({ if (!isFinishing) finish() }, delayMillis)
        }
    }

    companion object {
        private const val EXTRA_AUTO_RETURN_MILLIS = "calnevia.auto_return_millis"

        fun intent(context: Context, projectRoot: File, autoReturnAfterMillis: Long = 0L): Intent {
            val entry = File(projectRoot, "main.lua")
            // The entry file's absolute path becomes the URI path. The delay is passed on
            // unchecked, since onCreate enforces the range.
            return Intent(context, MobilePreviewActivity::class.java)
            .setData(Uri.Builder().scheme("calnevia-preview").path(entry.absolutePath).build())
            .putExtra("name", "")
            .putExtra(EXTRA_AUTO_RETURN_MILLIS, autoReturnAfterMillis)
        }
    }
}
