/*
 * Shows a build's progress in a foreground notification, then replaces it with a result
 * notification when the build ends. Callers use the companion functions begin, update, complete
 * and fail. Each one packs an action and extras into an Intent and starts the service, and
 * onStartCommand reads them back. Start and update re-post the progress notification under one
 * shared id. Complete and failure promote the service once, drop foreground, post a tap-to-dismiss
 * result under the same id and stop the service. A finished APK that exists as a file gets an
 * install tap action; otherwise the tap opens the main activity.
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
import androidx.core.content.FileProvider
import com.pelvavo.mobile.MainActivity
import com.pelvavo.mobile.data.ApkInstallPreparer
import com.pelvavo.mobile.data.StudioLog
import java.io.File

class ApkBuildForegroundService : Service() {
    /**
     * The channel is created each time the service is created; creating a channel whose id already
     * exists does not add a second one.
     */
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "APK 构建任务", NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示 CalneVia Studio 的本地 APK 构建进度"
            }
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a blank name falls back to a default project label.
        val projectName = intent?.getStringExtra(EXTRA_PROJECT_NAME).orEmpty().ifBlank { "项目" }
        when (intent?.action) {
            ACTION_START, ACTION_UPDATE -> {
                // Clamped to 0..100 so the progress bar always receives a valid value.
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0).coerceIn(0, 100)
                val stage = intent.getStringExtra(EXTRA_STAGE).orEmpty().ifBlank { "正在准备构建" }
                // The same id is used on every call, so this meets the foreground-start
                // requirement and also updates the visible notification in place.
                startForeground(
                    NOTIFICATION_ID,
                    progressNotification(projectName, progress, stage)
                )
            }

            ACTION_COMPLETE -> {
                val apk = intent.getStringExtra(EXTRA_APK_PATH)
                    ?.let(::File)
                // This instance may have been started only for this request, so it must enter the
                // foreground before it leaves.
                startForeground(NOTIFICATION_ID, progressNotification(projectName, 100, "APK 构建完成"))
                // Removes the ongoing notification so the result posted below under the same id
                // can be dismissed.
                stopForeground(STOP_FOREGROUND_REMOVE)
                getSystemService(NotificationManager::class.java).notify(
                    NOTIFICATION_ID,
                    resultNotification(
                        title = "$projectName 构建完成",
                        message = apk?.name ?: "点击返回 CalneVia Studio",
                        apk = apk?.takeIf(File::isFile),
                        failed = false
                    )
                )
                // Stopping by startId has no effect if a newer start request has already arrived.
                stopSelf(startId)
                return START_NOT_STICKY
            }

            ACTION_FAILURE -> {
                val error = intent.getStringExtra(EXTRA_ERROR)
                    .orEmpty()
                    .ifBlank { "APK 构建失败" }
                // Same promote-then-remove sequence as the completion branch.
                startForeground(NOTIFICATION_ID, progressNotification(projectName, 0, "构建失败"))
                stopForeground(STOP_FOREGROUND_REMOVE)
                getSystemService(NotificationManager::class.java).notify(
                    NOTIFICATION_ID,
                    resultNotification("$projectName 构建失败", error, null, true)
                )
                stopSelf(startId)
                return START_NOT_STICKY
            }

            else -> {
                stopSelf(startId)
                return START_NOT_STICKY
            }
        }
        // Reached only after a start or update request.
        return START_NOT_STICKY
    }

    private fun progressNotification(
        projectName: String,
        progress: Int,
        stage: String
    ): Notification {
        return builder()
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在构建 $projectName")
            .setContentText(stage)
            .setContentIntent(studioPendingIntent())
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, false)
            .build()
    }

    private fun resultNotification(
        title: String,
        message: String,
        apk: File?,
        failed: Boolean
    ): Notification {
        val builder = builder()
            .setSmallIcon(
                if (failed) android.R.drawable.stat_notify_error else android.R.drawable.stat_sys_download_done
            )
            .setContentTitle(title)
            .setContentText(message)
        // installPendingIntent falls back to the studio intent on its own if anything fails.
        val intent = apk?.let(::installPendingIntent) ?: studioPendingIntent()
        return builder
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
    }

    @Suppress("DEPRECATION")
    private fun builder(): Notification.Builder = Notification.Builder(this, CHANNEL_ID)

    private fun studioPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 here and 1 for the installer keep the two PendingIntents distinct.
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun installPendingIntent(apk: File): PendingIntent {
        return runCatching {
                // The file returned by ApkInstallPreparer.prepare, not the raw artifact, is what
                // gets shared through the FileProvider.
                val preparedApk = ApkInstallPreparer.prepare(this, apk)
                val uri = FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    preparedApk
                )
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Throwing here inside runCatching sends a device without an APK installer to the
                // logged fallback below.
                if (intent.resolveActivity(packageManager) == null) {
                    error("系统没有可用的 APK 安装器")
                }
                PendingIntent.getActivity(
                    this,
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            .getOrElse { error ->
                StudioLog.append(
                    "RUN",
                    "apk-notification-installer-fallback apk=${apk.absolutePath}\n" +
                        error.stackTraceToString(),
                    scope = "apk-installer"
                )
                // Any failure in preparing, sharing or resolving leaves the notification opening
                // the studio instead.
                studioPendingIntent()
            }
    }

    companion object {
        private const val CHANNEL_ID = "calnevia_apk_build"
        /**
         * One id for both progress and result, so the result replaces the progress notification.
         */
        private const val NOTIFICATION_ID = 4301
        private const val ACTION_START = "com.pelvavo.mobile.build.START"
        private const val ACTION_UPDATE = "com.pelvavo.mobile.build.UPDATE"
        private const val ACTION_COMPLETE = "com.pelvavo.mobile.build.COMPLETE"
        private const val ACTION_FAILURE = "com.pelvavo.mobile.build.FAILURE"
        private const val EXTRA_PROJECT_NAME = "project_name"
        private const val EXTRA_PROGRESS = "progress"
        private const val EXTRA_STAGE = "stage"
        private const val EXTRA_APK_PATH = "apk_path"
        private const val EXTRA_ERROR = "error"

        fun begin(context: Context, projectName: String) {
            // The bar starts at a fixed 2 percent with the default stage text.
            dispatch(context, ACTION_START, projectName, progress = 2, stage = "正在准备构建")
        }

        fun update(context: Context, projectName: String, progress: Float, stage: String) {
            dispatch(
                context = context,
                action = ACTION_UPDATE,
                projectName = projectName,
                progress = (progress.coerceIn(0f, 1f) * 100).toInt(),
                stage = stage
            )
        }

        fun complete(context: Context, projectName: String, apk: File) {
            dispatch(
                context = context,
                action = ACTION_COMPLETE,
                projectName = projectName,
                apk = apk
            )
        }

        fun fail(context: Context, projectName: String, failure: Throwable) {
            dispatch(
                context = context,
                action = ACTION_FAILURE,
                projectName = projectName,
                error = failure.message ?: "APK 构建失败"
            )
        }

        private fun dispatch(
            context: Context,
            action: String,
            projectName: String,
            progress: Int = 0,
            stage: String = "",
            apk: File? = null,
            error: String = ""
        ) {
            // Every extra is always written; unused ones carry the defaults, and a missing apk
            // writes a null path.
            val intent = Intent(context, ApkBuildForegroundService::class.java)
                .setAction(action)
                .putExtra(EXTRA_PROJECT_NAME, projectName)
                .putExtra(EXTRA_PROGRESS, progress)
                .putExtra(EXTRA_STAGE, stage)
                .putExtra(EXTRA_APK_PATH, apk?.absolutePath)
                .putExtra(EXTRA_ERROR, error)
            // A service started this way must call startForeground promptly, which is why all four
            // action branches call it.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
