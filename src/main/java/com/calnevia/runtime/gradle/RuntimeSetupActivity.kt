/*
 * Runs the setup screen for a local build environment and talks to AndroidBuildRuntimeService over
 * Messenger IPC. onStart binds the service, and onServiceConnected stores its Messenger and asks
 * for status with request type 1. The buttons send requests 2, 4 and 6. Replies reach a Messenger
 * on the main looper, which rewrites the status text, the progress bar and the button states;
 * after completion or cancellation it asks for status again. onStop unbinds and clears the
 * service, so any send after that fails and shows the reason in the status view.
 */
package com.calnevia.runtime.gradle

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * The view fields are lateinit and built in onCreate, and the reply handler touches them, which is
 * safe only because replies come after binding in onStart.
 */
class RuntimeSetupActivity : Activity() {
    private var service: Messenger? = null
    /**
     * Holds the return value of bindService, so onStop unbinds only after a bind that succeeded.
     */
    private var bound = false
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var permissionButton: Button
    private lateinit var installButton: Button
    private lateinit var cancelButton: Button
    private lateinit var removeButton: Button

    // Replies from the build service: 100 status, 101 progress, 103 completed, 104 failed, 105 cancelled.
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        when (message.what) {
            // A progress reply carries a percentage for the 0..100 bar and a stage line, plus an
            // optional detail line when it isn't blank. While a task runs, install stays disabled
            // and cancel stays shown.
            101 -> {
                progress.progress = message.data.getInt("progress")
                status.text = buildString {
                    append(message.data.getString("stage").orEmpty())
                    message.data.getString("message")?.takeIf { it.isNotBlank() }?.let { append("\n").append(it) }
                }
                installButton.isEnabled = false
                cancelButton.visibility = View.VISIBLE
            }
            // Forces the bar full and then sends request 1, so the ready panel from the next
            // status reply replaces the completion text.
            103 -> {
                progress.progress = 100
                status.text = message.data.getString("message")
                installButton.isEnabled = true
                cancelButton.visibility = View.GONE
                requestStatus()
            }
            // A failure keeps the bar where it stopped and doesn't re-request status.
            104 -> {
                status.text = "操作失败\n${message.data.getString("message").orEmpty()}"
                installButton.isEnabled = true
                cancelButton.visibility = View.GONE
            }
            105 -> {
                // Falls back to a default text when the message is missing or blank.
                status.text = message.data.getString("message").orEmpty().ifBlank { "任务已取消" }
                installButton.isEnabled = true
                cancelButton.visibility = View.GONE
                requestStatus()
            }
            // The ready flag picks between the version summary and the install hint. The busy flag
            // disables both install and remove, so a second task can't be started mid-run. For
            // example, 1,530,000,000 installed bytes shows as "1.53 GB".
            100 -> {
                val ready = message.data.getBoolean("ready")
                val bytes = message.data.getLong("installed_bytes")
                status.text = if (ready) {
                    "环境已就绪\nJDK ${message.data.getString("java_version")} · Gradle ${message.data.getString("gradle_version")} · SDK ${message.data.getString("sdk_version")}\n已使用 ${bytes.formatBytes()}"
                } else {
                    "尚未安装完整构建环境\n需要约 1.5 GB 可用空间，建议使用 Wi-Fi。"
                }
                installButton.text = if (ready) "重新检查环境" else "安装完整构建环境"
                installButton.isEnabled = !message.data.getBoolean("busy")
                removeButton.visibility = if (ready) View.VISIBLE else View.GONE
                removeButton.isEnabled = !message.data.getBoolean("busy")
            }
        }
        // Returning true marks the message as handled for the Handler callback.
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = Messenger(binder); bound = true; requestStatus()
        }
        // Leaves bound as it was, so onStop still calls unbindService. Clearing service makes
        // later sends fail with a visible message.
        override fun onServiceDisconnected(name: ComponentName) {
            service = null; status.text = "构建服务连接已断开"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#F7F8FC")
        window.navigationBarColor = Color.parseColor("#F7F8FC")
        // Light bar flags switch the system icons to dark ones so they stay visible on the light
        // background colour set above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(28))
        }
        root.addView(TextView(this).apply {
            text = "CalneVia Android 构建环境"
            setTextColor(Color.parseColor("#171A24"))
            textSize = 25f
        })
        root.addView(TextView(this).apply {
            text = "CalneVia Studio ${runtimeVersionName()} · Java / Kotlin Gradle"
            setTextColor(Color.parseColor("#6B7180"))
            textSize = 14f
            setPadding(0, dp(8), 0, dp(26))
        })
        status = TextView(this).apply {
            text = "正在连接构建服务"
            setTextColor(Color.parseColor("#303442"))
            textSize = 16f
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(18), dp(18), dp(18), dp(18))
            setBackgroundColor(Color.WHITE)
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(status, LinearLayout.LayoutParams(-1, -2))
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The max of 100 matches the percentage values sent in progress replies.
            max = 100; this.progress = 0
        }
        root.addView(progress, LinearLayout.LayoutParams(-1, dp(8)).apply { topMargin = dp(18) })

        // Requests to the build service: 2 install, 4 cancel, 6 remove.
        permissionButton = actionButton("授予项目目录访问权限") { openStorageSettings() }
        root.addView(permissionButton, buttonParams())
        installButton = actionButton("安装完整构建环境") { send(2) }
        root.addView(installButton, buttonParams())
        cancelButton = actionButton("取消当前任务") { send(4) }.apply {
            visibility = View.GONE
        }
        root.addView(cancelButton, buttonParams())
        removeButton = actionButton("卸载完整构建环境") { send(6) }.apply {
            visibility = View.GONE
        }
        root.addView(removeButton, buttonParams())

        root.addView(TextView(this).apply {
            text = "包含 OpenJDK 17、Gradle 8.13、Android SDK 34/35/36 和 ARM64 Build Tools。构建过程完全在本机完成。"
            setTextColor(Color.parseColor("#737989"))
            textSize = 13f
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(24), 0, 0)
        })
        setContentView(ScrollView(this).apply { addView(root) })
        // Notification permission is a runtime permission only on API 33 and above; it is asked
        // under request code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    override fun onStart() {
        super.onStart()
        refreshPermission()
        // BIND_AUTO_CREATE starts the service if it isn't already running.
        bound = bindService(Intent(this, AndroidBuildRuntimeService::class.java), connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
    }

    /**
     * Re-checks on resume so the button updates after returning from the settings screen.
     */
    override fun onResume() { super.onResume(); refreshPermission() }
    override fun onStop() {
        // runCatching absorbs the exception unbindService throws when the connection is not
        // registered.
        if (bound) runCatching { unbindService(connection) }
        bound = false; service = null
        super.onStop()
    }

    private fun requestStatus() = send(1)
    /**
     * The request type becomes Message.what, and replyTo routes the answers to the main-thread
     * handler. A missing service or a failed send writes the reason into the status view instead
     * of throwing.
     */
    private fun send(type: Int) {
        runCatching {
            val active = service ?: error("构建服务尚未连接")
            val message = Message.obtain(null, type)
            message.replyTo = replies
            active.send(message)
        }.onFailure { status.text = it.message ?: "无法连接构建服务" }
    }

    private fun openStorageSettings() {
        // Below API 30 this does nothing, and refreshPermission already treats access as granted
        // there, so the button is disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    .setData(Uri.parse("package:$packageName")))
            }.onFailure {
                // If the per-app settings screen can't be opened, it falls back to the general
                // all-files access list.
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        }
    }

    private fun refreshPermission() {
        // All-files access only exists from API 30 on, so older versions count as granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
        permissionButton.text = if (granted) "项目目录权限已授予" else "授予项目目录访问权限"
        permissionButton.isEnabled = !granted
    }

    private fun actionButton(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 15f
        setOnClickListener { action() }
    }
    private fun buttonParams() = LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(14) }
    /**
     * Converts dp to pixels and rounds to the nearest pixel. With density 2.75, dp(24) is 66 +
     * 0.5, which truncates to 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Uses decimal units with the default locale's number format. 2,500,000 gives "2.5 MB", and
     * 999,999 stays "999999 B".
     */
    private fun Long.formatBytes(): String = when {
        this >= 1_000_000_000 -> "%.2f GB".format(this / 1_000_000_000.0)
        this >= 1_000_000 -> "%.1f MB".format(this / 1_000_000.0)
        else -> "${this} B"
    }

    /**
     * Falls back to a fixed label when versionName is null or blank.
     */
    private fun runtimeVersionName(): String =
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().ifBlank { "1.0.1" }
}
