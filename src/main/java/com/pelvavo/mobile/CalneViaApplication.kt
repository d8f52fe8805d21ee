/*
 * Installs a process-wide uncaught-exception handler at app start that logs each crash's thread
 * name and stack trace to StudioLog under the "crash" scope. It then defers to the handler that
 * was installed before, or ends the process if none existed.
 */
package com.pelvavo.mobile

import com.mirono.LuaApplication
import com.pelvavo.mobile.data.StudioLog

class CalneViaApplication : LuaApplication() {
    override fun onCreate() {
        super.onCreate()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                StudioLog.append(
                    "SYSTEM",
                    "uncaught-crash thread=${thread.name}\n${throwable.stackTraceToString()}",
                    scope = "crash",
                )
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                // No earlier handler to delegate to: terminate the process ourselves
                android.os.Process.killProcess(android.os.Process.myPid())
                kotlin.system.exitProcess(10)
            }
        }
    }
}
