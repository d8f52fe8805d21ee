/*
 * Runs extension downloads and installs as a foreground service, with at most three running at
 * once on a fixed thread pool. Callers send install, resume, pause or cancel intents through the
 * companion helpers, and onStartCommand routes them to startInstall or stopActive. Each install
 * runs as a FutureTask that reports progress to ExtensionInstallStateStore, a per-extension
 * notification and a log file. The tasks and requestedStops maps are shared with the worker
 * threads: a pause or cancel writes the wanted status into requestedStops before cancelling, so
 * the worker's catch block records PAUSED or CANCELLED instead of FAILED. The service stops itself
 * once tasks is empty.
 */
package com.pelvavo.mobile.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.pelvavo.mobile.MainActivity
import com.pelvavo.mobile.data.ExtensionDownloadProgress
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.model.StudioExtension
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference

class ExtensionInstallService : Service() {
    /**
     * Tasks beyond MAX_CONCURRENT_DOWNLOADS wait in the pool's queue; stopActive casts this to
     * ThreadPoolExecutor to pull such queued tasks back out.
     */
    private val executor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS)
    private val tasks = ConcurrentHashMap<String, FutureTask<Unit>>()
    /**
     * Per-extension holder that the worker reads after an exception; null means no stop was asked
     * for, so the error counts as a failure.
     */
    private val requestedStops = ConcurrentHashMap<String, AtomicReference<ExtensionInstallStatus?>>()

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "扩展下载与安装", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Install and resume take the same path, and an id with a task still running is
            // ignored there.
            ACTION_INSTALL, ACTION_RESUME -> startInstall(intent.getStringExtra(EXTRA_EXTENSION_ID).orEmpty())
            ACTION_PAUSE, ACTION_CANCEL -> {
                // The service was started with startForegroundService, so it calls startForeground
                // here too, even when it only stops work and may stop itself right after.
                startForegroundSummary()
                val extensionId = intent.getStringExtra(EXTRA_EXTENSION_ID).orEmpty()
                if (extensionId.isNotBlank()) {
                    stopActive(
                        extensionId,
                        if (intent.action == ACTION_PAUSE) ExtensionInstallStatus.PAUSED else ExtensionInstallStatus.CANCELLED,
                        delete = intent.action == ACTION_CANCEL,
                    )
                }
                stopIfIdle()
            }
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Passing no extensionId gives a summary with no pause or cancel buttons, and a null total
     * gives an indeterminate bar.
     */
    private fun startForegroundSummary() =
        startForeground(NOTIFICATION_ID, notification("扩展下载", "同时下载中", 0L, null))

    private fun stopIfIdle() {
        if (tasks.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // cancel(true) interrupts running workers; their finally blocks still try to clean up
        // while the pool is shut down.
        tasks.values.forEach { it.cancel(true) }
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun startInstall(extensionId: String) {
        if (extensionId.isBlank()) return
        // A second request for an id whose task has not finished is dropped, so one extension
        // never runs twice.
        if (tasks[extensionId]?.isDone == false) return
        val extension: StudioExtension = runCatching {
            // first throws when the catalog has no matching id; getOrElse turns that into a FAILED
            // snapshot and returns before any task is made.
            ExtensionRepository(this).catalog().first { it.id == extensionId }
        }.getOrElse { error ->
            update(extensionId, ExtensionInstallStatus.FAILED, "找不到扩展", error = error.message)
            // startForeground must be called before stopIfIdle, because the start came through
            // startForegroundService.
            startForegroundSummary()
            stopIfIdle()
            return
        }
        val stopRequest = AtomicReference<ExtensionInstallStatus?>(null)
        requestedStops[extensionId] = stopRequest
        val log = ExtensionInstallLogger(extensionId)
        update(extensionId, ExtensionInstallStatus.WAITING, "准备下载", logPath = log.file.absolutePath)
        startForegroundSummary()
        // lateinit lets the task body refer to itself, so the finally block removes only this
        // exact task and not a newer one queued for the same id.
        lateinit var task: FutureTask<Unit>
        task = FutureTask<Unit> {
            try {
                log.line("SYSTEM", "Installing ${extension.id} ${extension.version}")
                val installed = ExtensionRepository(this).downloadAndInstall(extension) { progress ->
                    val status = statusFor(progress)
                    log.line("PROGRESS", "${progress.stage} ${progress.downloadedBytes}/${progress.totalBytes ?: -1L}")
                    update(
                        extensionId,
                        status,
                        progress.stage,
                        progress.downloadedBytes,
                        progress.totalBytes,
                        logPath = log.file.absolutePath,
                    )
                    getSystemService(NotificationManager::class.java).notify(
                        notificationId(extensionId),
                        notification(
                            extension.name,
                            progress.stage,
                            progress.downloadedBytes,
                            progress.totalBytes,
                            extensionId,
                        ),
                    )
                }
                log.line("SYSTEM", "Installed ${installed.id} ${installed.version}")
                update(extensionId, ExtensionInstallStatus.COMPLETED, "安装完成", logPath = log.file.absolutePath)
                showTerminalNotification(extension.name, "安装完成")
            } catch (error: Throwable) {
                // stopActive sets this before cancel(true), so an interrupt caused by pause or
                // cancel is reported with that status.
                val requested = stopRequest.get()
                val status = requested ?: ExtensionInstallStatus.FAILED
                val message = when (status) {
                    ExtensionInstallStatus.PAUSED -> "已暂停，可继续下载"
                    ExtensionInstallStatus.CANCELLED -> "已取消"
                    else -> "安装失败"
                }
                log.line(if (status == ExtensionInstallStatus.FAILED) "ERROR" else "SYSTEM", error.stackTraceToString())
                update(
                    extensionId,
                    status,
                    message,
                    error = error.message,
                    logPath = log.file.absolutePath,
                )
                // Only failures get a lasting notice; pause and cancel end quietly.
                if (status == ExtensionInstallStatus.FAILED) {
                    showTerminalNotification(extension.name, message)
                }
            } finally {
                log.close()
                // The two-argument remove deletes the entry only if it still holds this task's own
                // objects.
                requestedStops.remove(extensionId, stopRequest)
                tasks.remove(extensionId, task)
                // This removes the ongoing progress notification, which was posted under this
                // extension's id.
                getSystemService(NotificationManager::class.java).cancel(notificationId(extensionId))
                stopIfIdle()
            }
        }
        tasks[extensionId] = task
        executor.execute(task)
    }

    private fun stopActive(extensionId: String, status: ExtensionInstallStatus, delete: Boolean) {
        // Returns early only when no task is running and the store has no snapshot for the id; a
        // stored snapshot alone still lets the status be written.
        if (tasks[extensionId]?.isDone != false && ExtensionInstallStateStore.current(this, extensionId) == null) return
        // getOrPut covers a stop that arrives while no holder is registered, such as after a
        // restart.
        requestedStops.getOrPut(extensionId) { AtomicReference<ExtensionInstallStatus?>(null) }.set(status)
        // Only cancel throws away the partial file; pause keeps it.
        if (delete) ExtensionRepository(this).discardPartialDownload(extensionId)
        val task = tasks[extensionId]
        // A task still waiting in the queue is removed; its run and finally block would never
        // execute, so its tasks entry is cleared here instead.
        if (task != null && (executor as ThreadPoolExecutor).remove(task)) tasks.remove(extensionId, task)
        task?.cancel(true)
        // The status is written at once, without waiting for the worker; a running worker's catch
        // block then writes the same status again.
        update(extensionId, status, if (status == ExtensionInstallStatus.PAUSED) "已暂停，可继续下载" else "已取消")
        getSystemService(NotificationManager::class.java).cancel(notificationId(extensionId))
    }

    /**
     * Maps stage text to a status by substring: text containing 校验 maps to VERIFYING, text
     * containing any of 安装, 解压 or 自检 maps to INSTALLING, and anything else counts as DOWNLOADING.
     */
    private fun statusFor(progress: ExtensionDownloadProgress): ExtensionInstallStatus =
        when {
            progress.stage.contains("校验") -> ExtensionInstallStatus.VERIFYING
            progress.stage.contains("安装") || progress.stage.contains("解压") || progress.stage.contains("自检") ->
                ExtensionInstallStatus.INSTALLING
            else -> ExtensionInstallStatus.DOWNLOADING
        }

    /**
     * Omitted bytes and log path default to the store's current snapshot for this extension, so
     * the last recorded progress is carried forward.
     */
    private fun update(
        extensionId: String,
        status: ExtensionInstallStatus,
        stage: String,
        downloaded: Long = ExtensionInstallStateStore.current(this, extensionId)?.downloadedBytes ?: 0L,
        total: Long? = ExtensionInstallStateStore.current(this, extensionId)?.totalBytes,
        error: String? = null,
        logPath: String? = ExtensionInstallStateStore.current(this, extensionId)?.logPath,
    ) {
        // The snapshot's updatedAt is stamped now, by its constructor default.
        ExtensionInstallStateStore.update(
            this,
            ExtensionInstallSnapshot(extensionId, status, stage, downloaded, total, error, logPath),
        )
    }

    private fun notification(
        name: String,
        stage: String,
        downloaded: Long,
        total: Long?,
        extensionId: String? = null,
    ): Notification {
        // A total of zero or below is treated as unknown, which also prevents dividing by zero.
        val safeTotal = total?.takeIf { it > 0L }
        // For example, 512 of 2048 bytes gives 51200 / 2048 = 25 percent, and the result is
        // clamped to 0..100.
        val percent = safeTotal?.let { ((downloaded * 100L) / it).toInt().coerceIn(0, 100) }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(name)
            .setContentText(stage)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, percent ?: 0, percent == null)
            .setContentIntent(openStudioIntent())
            .apply {
                // Pause and cancel use request codes hash and hash + 1, so each extension gets its
                // own PendingIntents, and FLAG_UPDATE_CURRENT refreshes their extras.
                if (extensionId != null) {
                    addAction(
                        android.R.drawable.ic_media_pause,
                        "暂停",
                        serviceIntent(ACTION_PAUSE, extensionId.hashCode(), extensionId),
                    )
                    addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "取消",
                        serviceIntent(ACTION_CANCEL, extensionId.hashCode() + 1, extensionId),
                    )
                }
            }
            .build()
    }

    /**
     * Masking with 0x3ff keeps the id in 7400..8423, even for a negative hash: -1 gives 7400 +
     * 1023 = 8423, and 1025 gives 7400 + 1 = 7401.
     */
    private fun notificationId(extensionId: String) = 7400 + (extensionId.hashCode() and 0x3ff)

    /**
     * Every final notice shares id 7301, so a newer one replaces the previous one.
     */
    private fun showTerminalNotification(name: String, stage: String) {
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID + 1,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(name)
                .setContentText(stage)
                .setAutoCancel(true)
                .setContentIntent(openStudioIntent())
                .build(),
        )
    }

    private fun openStudioIntent(): PendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun serviceIntent(action: String, requestCode: Int, extensionId: String): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, ExtensionInstallService::class.java)
                .setAction(action)
                .putExtra(EXTRA_EXTENSION_ID, extensionId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    companion object {
        private const val CHANNEL_ID = "calnevia_extension_installs"
        private const val NOTIFICATION_ID = 7300
        private const val MAX_CONCURRENT_DOWNLOADS = 3
        private const val ACTION_INSTALL = "com.calnevia.extension.INSTALL"
        private const val ACTION_RESUME = "com.calnevia.extension.RESUME"
        private const val ACTION_PAUSE = "com.calnevia.extension.PAUSE"
        private const val ACTION_CANCEL = "com.calnevia.extension.CANCEL"
        private const val EXTRA_EXTENSION_ID = "extension_id"

        fun install(context: Context, extensionId: String) =
            start(context, ACTION_INSTALL, extensionId)

        fun resume(context: Context, extensionId: String) =
            start(context, ACTION_RESUME, extensionId)

        fun pause(context: Context, extensionId: String) =
            start(context, ACTION_PAUSE, extensionId)

        fun cancel(context: Context, extensionId: String) =
            start(context, ACTION_CANCEL, extensionId)

        // The service is started as a foreground service, so it may run while the app is in the
        // background.
        private fun start(context: Context, action: String, extensionId: String?) {
            val intent = Intent(context, ExtensionInstallService::class.java).setAction(action)
            if (extensionId != null) intent.putExtra(EXTRA_EXTENSION_ID, extensionId)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
