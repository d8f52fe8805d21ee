/*
 * Runs a bound Android service that takes Messenger requests from allowed callers, runs at most
 * one long job at a time on a background thread, and sends progress, log, completion, error and
 * cancel replies back. handleMessage decodes the request code on the main looper and passes work
 * to runExclusive. runExclusive claims the busy flag, records the caller's reply Messenger as
 * taskClient and moves the service to the foreground. Progress and log replies default to
 * taskClient, so they reach whoever started the current job. Cancellation comes either as a
 * request or as the notification's cancel action through onStartCommand.
 */
package com.calnevia.runtime.gradle

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class AndroidBuildRuntimeService : Service() {
    private lateinit var environment: BuildEnvironment
    private lateinit var builder: GradleBuildRunner
    /**
     * A single thread means submitted jobs run strictly one after another, even when busy is
     * cleared early by a cancel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Only the caller that flips this from false to true starts a job; any other caller gets an
     * error reply.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Written on the main thread and read on the executor thread, so these fields are volatile;
     * taskNumber counts started jobs so a finishing job can tell whether it is still the latest.
     */
    @Volatile private var task: Future<*>? = null
    @Volatile private var taskClient: Messenger? = null
    @Volatile private var taskNumber = 0

    /**
     * Requests are handled on the main looper, so handleMessage, runExclusive and cancelActiveTask
     * run one at a time on the main thread.
     */
    private val incoming = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            handleMessage(message)
        },
    )

    override fun onCreate() {
        super.onCreate()
        // Created before any bind can deliver a message, so handleMessage can rely on these
        // lateinit fields.
        environment = BuildEnvironment(this)
        builder = GradleBuildRunner(environment)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Android 构建任务", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onBind(intent: Intent?): IBinder = incoming.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the cancel action does anything here; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent?.action == ACTION_CANCEL) cancelActiveTask(null)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops the running build, interrupts the current job and drops queued ones before the
        // service goes away.
        builder.cancel()
        task?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }

    // Requests: 1 status, 2 install, 3 build, 4 cancel, 5 clean cache, 6 remove environment.
    // Replies: 100 status, 101 progress, 102 log, 103 complete, 104 error, 105 canceled.
    private fun handleMessage(message: Message): Boolean {
        // Messages from any other uid are consumed with no reply; returning true marks them as
        // handled.
        if (!isStudioOrSelf(message.sendingUid)) return true
        val reply = message.replyTo
        when (message.what) {
            1 -> sendStatus(reply)
            2 -> runExclusive("正在安装构建环境", reply) {
                // Uses a fresh installer over this service's environment and forwards each step as
                // a progress reply.
                BuildEnvironmentInstaller(environment).install { progress ->
                    sendProgress(progress.fraction, progress.stage, progress.detail)
                }
                send(103, Bundle().apply {
                    putString("message", "完整 Android 构建环境安装完成")
                })
            }
            3 -> {
                // A missing path becomes File(""); a missing worker count falls back to 2, a
                // missing heap to 1536 MB, and missing booleans read as false.
                val project = File(message.data.getString("project_path").orEmpty())
                val options = GradleBuildRunner.Options(
                    variant = message.data.getString("variant").orEmpty(),
                    offline = message.data.getBoolean("offline"),
                    parallel = message.data.getBoolean("parallel"),
                    maxWorkers = message.data.getInt("max_workers", 2),
                    maxHeapMb = message.data.getInt("max_heap_mb", 1536),
                )
                runExclusive("正在构建 ${project.name}", reply) {
                    // The check runs inside the job, so a missing all-files permission comes back
                    // as an error reply rather than being thrown on the main thread.
                    checkStoragePermission()
                    val result = builder.build(
                        project = project,
                        options = options,
                        onProgress = { progress, stage -> sendProgress(progress.toFloat(), stage) },
                        onLog = { line ->
                            send(102, Bundle().apply {
                                putString("message", line)
                            })
                        },
                    )
                    send(103, Bundle().apply {
                        putString("output_path", result.output.absolutePath)
                        putString("message", "${result.task} 构建完成")
                    })
                }
            }
            4 -> cancelActiveTask(reply)
            5 -> runExclusive("正在清理 Gradle 缓存", reply) {
                // Only the caches subdirectory of the Gradle user home is deleted; the rest of it
                // stays.
                File(environment.gradleUserHome, "caches").deleteRecursively()
                send(103, Bundle().apply {
                    putString("message", "Gradle 缓存已清理")
                })
            }
            6 -> runExclusive("正在卸载构建环境", reply) {
                environment.removeInstalledEnvironment()
                send(103, Bundle().apply {
                    putString("message", "完整 Android 构建环境已卸载")
                })
            }
            else -> return false
        }
        // Known request codes return true here; unknown codes return false above so the Handler
        // sees them as unhandled.
        return true
    }

    private fun runExclusive(title: String, reply: Messenger?, block: () -> Unit) {
        if (!busy.compareAndSet(false, true)) {
            sendError("已有构建或环境任务正在运行", reply)
            return
        }
        taskClient = reply
        // Captured for this job and compared once the block ends.
        val number = ++taskNumber
        // Starts with progress 0, which shows an indeterminate bar until the first progress
        // update.
        startForeground(NOTIFICATION_ID, notification(title, "正在准备", 0))
        task = executor.submit {
            // An InterruptedException becomes a canceled reply (105), and any other throwable
            // becomes an error reply with its message or class name. Both go to the captured
            // reply, so they still reach this job's caller after taskClient changes.
            runCatching(block).onFailure { error ->
                if (error is InterruptedException) {
                    send(105, Bundle().apply {
                        putString("message", "任务已取消")
                    }, reply)
                } else {
                    sendError(error.message ?: error.javaClass.simpleName, reply)
                }
            }
            // The reset runs after both success and failure, so the next request can claim busy. A
            // task canceled and already followed by a newer one leaves that one's state alone.
            if (number == taskNumber) {
                busy.set(false)
                taskClient = null
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
    }

    /**
     * Version strings are filled in only when the environment is ready, or when the java file
     * exists for the Java entry; otherwise they are empty.
     */
    private fun sendStatus(reply: Messenger?) {
        send(100, Bundle().apply {
            putInt("protocol_version", 1)
            putBoolean("ready", environment.isReady())
            putBoolean("busy", busy.get())
            putString("java_version", if (environment.java.isFile) "17.0.20" else "")
            putString("gradle_version", if (environment.isReady()) "8.13" else "")
            putString("sdk_version", if (environment.isReady()) "34 / 35 / 36" else "")
            putLong("installed_bytes", environment.installedBytes())
        }, reply)
    }

    private fun cancelActiveTask(reply: Messenger?) {
        // Read before anything changes so the canceled reply reaches the job's owner.
        val client = taskClient
        builder.cancel()
        task?.cancel(true)
        // Cleared at once so a new request is accepted; the executor still starts it only after
        // the interrupted job returns.
        busy.set(false)
        val canceled = Bundle().apply {
            putString("message", "构建任务已取消")
        }
        send(105, canceled, client)
        // The requester is notified separately only when it is not the job owner, compared by
        // reference; with no job, client is null and that send does nothing.
        if (reply !== client) {
            send(105, canceled, reply)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun sendProgress(progress: Float, stage: String, detail: String = "") {
        // For example, 0.456 becomes 45; values outside 0 to 1 are clamped, giving 0 or 100.
        val percent = (progress.coerceIn(0f, 1f) * 100).toInt()
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            notification("CalneVia Android 构建", detail.ifBlank { stage }, percent),
        )
        send(101, Bundle().apply {
            putInt("progress", percent)
            putString("stage", stage)
            putString("message", detail)
        })
    }

    private fun sendError(message: String, client: Messenger? = taskClient) {
        send(104, Bundle().apply {
            putString("message", message)
        }, client)
    }

    private fun send(kind: Int, data: Bundle, client: Messenger? = taskClient) {
        // Delivery failures, such as a client process that has gone away, are swallowed so they
        // cannot fail the job; a null client sends nothing.
        runCatching {
            client?.send(Message.obtain(null, kind).apply { this.data = data })
        }
    }

    private fun checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            throw IllegalStateException("请先授予 CalneVia Studio 所有文件访问权限")
        }
    }

    private fun isStudioOrSelf(uid: Int): Boolean {
        // Uid 0 and negative uids are rejected before lookup; a uid may map to several packages,
        // and a match on any one of them is enough.
        if (uid <= 0) return false
        return packageManager.getPackagesForUid(uid).orEmpty().any {
            it == STUDIO_PACKAGE || it == packageName
        }
    }

    private fun notification(title: String, text: String, progress: Int): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, progress <= 0)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, RuntimeSetupActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "取消",
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, AndroidBuildRuntimeService::class.java).setAction(ACTION_CANCEL),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    private companion object {
        const val CHANNEL_ID = "calnevia_android_build_runtime"
        const val NOTIFICATION_ID = 6201
        const val ACTION_CANCEL = "com.calnevia.runtime.gradle.CANCEL"
        const val STUDIO_PACKAGE = "com.pelvavo.mobile"
    }
}
