/*
 * Requests root by running `id` through a su binary and turns the outcome into a RootAccessStatus.
 * Only the granted flag is saved, in private shared preferences, so isGranted can report the last
 * result without starting a process. Each call to request overwrites that flag, so a timeout or
 * denial clears an earlier grant. request blocks the calling thread for up to eight seconds.
 */
package com.pelvavo.mobile.data

import android.content.Context
import java.util.concurrent.TimeUnit

object RootAccessManager {
    private const val PREFERENCES = "calnevia_root_access"
    private const val KEY_GRANTED = "granted"

    /**
     * Tried in order; the bare "su" is found through the process PATH.
     */
    private val ROOT_COMMANDS = listOf(
        "su",
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/data/adb/magisk/su",
    )

    fun isGranted(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_GRANTED, false)

    fun request(context: Context): RootAccessStatus {
        // The lazy sequence stops at the first command whose process starts, so a su that starts
        // and then denies access ends the search. Start failures are swallowed and move on to the
        // next path.
        val process = ROOT_COMMANDS.asSequence()
            .mapNotNull { command ->
                runCatching {
                    ProcessBuilder(command, "-c", "id")
                        .redirectErrorStream(true)
                        .start()
                }.getOrNull()
            }
            .firstOrNull()
            ?: return RootAccessStatus(
                granted = false,
                available = false,
                detail = "设备未发现可用的 Root 管理器",
            ).also { saveResult(context, it) }

        // An interrupted wait counts as not completed, so it is reported as a timeout.
        val completed = runCatching { process.waitFor(8, TimeUnit.SECONDS) }.getOrDefault(false)
        if (!completed) {
            process.destroy()
            return RootAccessStatus(
                granted = false,
                available = true,
                detail = "Root 授权请求超时",
            ).also { saveResult(context, it) }
        }

        // A read failure yields an empty string, which gives the generic denial message.
        val output = runCatching {
            process.inputStream.bufferedReader().use { it.readText() }.trim()
        }.getOrDefault("")
        // Root is granted only if `id` reports uid 0
        val granted = process.exitValue() == 0 && output.contains(Regex("uid=0(?:\\(|\\s|$)"))
        return RootAccessStatus(
            granted = granted,
            available = true,
            detail = when {
                granted -> "Root 权限已获得"
                output.isNotBlank() -> "Root 请求未通过：$output"
                else -> "Root 请求未通过，请在 Root 管理器中确认授权"
            },
        ).also { saveResult(context, it) }
    }

    /**
     * apply commits asynchronously, so a read right after this may still see the old value.
     */
    private fun saveResult(context: Context, status: RootAccessStatus) {
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GRANTED, status.granted)
            .apply()
    }
}
