/*
 * Detects a stalled main thread: a daemon thread posts a heartbeat to the main looper every 2
 * seconds and compares its age with an 8-second threshold. start and stop toggle the volatile
 * running flag shared with the worker. A stall is logged once with the main thread's stack, and
 * the report flag resets when heartbeats resume.
 */
package com.mirono;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class RuntimeWatchdog {
    private static final long HEARTBEAT_INTERVAL_MS = 2000L;
    private static final long BLOCKED_THRESHOLD_MS = 8000L;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private volatile long lastHeartbeat = SystemClock.uptimeMillis();
    /**
     * Limits each stall to a single report, and is cleared only after a fresh heartbeat.
     */
    private volatile boolean blockedReported;
    private Thread worker;

    RuntimeWatchdog(Context context) {
        this.context = context.getApplicationContext();
    }

    void start() {
        if (running) return;
        running = true;
        worker = new Thread(this::monitorMainThread, "CalneVia-Runtime-Watchdog");
        worker.setDaemon(true);
        worker.start();
    }

    void stop() {
        running = false;
        Thread thread = worker;
        // Interrupting wakes the sleep, so the worker returns at once instead of waiting out the
        // interval.
        if (thread != null) thread.interrupt();
        worker = null;
    }

    private void monitorMainThread() {
        while (running) {
            mainHandler.post(() -> lastHeartbeat = SystemClock.uptimeMillis());
            try {
                Thread.sleep(HEARTBEAT_INTERVAL_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            // Example: if the main thread blocks, lastHeartbeat stops advancing, and after about
            // four intervals stalledFor reaches 8000 ms.
            long stalledFor = SystemClock.uptimeMillis() - lastHeartbeat;
            if (stalledFor >= BLOCKED_THRESHOLD_MS && !blockedReported) {
                StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
                // Stacks inside window relayout calls are skipped without setting blockedReported,
                // so the stall is checked again on the next interval.
                if (!shouldReportBlockedStack(stack)) {
                    continue;
                }
                blockedReported = true;
                RuntimeLogStore.append(context, "ANR_WATCHDOG",
                        "Main thread blocked for " + stalledFor + " ms\n" + stackText(stack));
            } else if (stalledFor < BLOCKED_THRESHOLD_MS) {
                blockedReported = false;
            }
        }
    }

    /**
     * Returns false when any frame is IWindowSession relayout or ViewRootImpl.relayoutWindow, so
     * those blocked stacks are never reported.
     */
    static boolean shouldReportBlockedStack(StackTraceElement[] stack) {
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            String methodName = element.getMethodName();
            if ("android.view.IWindowSession$Stub$Proxy".equals(className) && "relayout".equals(methodName)) {
                return false;
            }
            if ("android.view.ViewRootImpl".equals(className) && "relayoutWindow".equals(methodName)) {
                return false;
            }
        }
        return true;
    }

    private static String stackText(StackTraceElement[] stack) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : stack) {
            builder.append("    at ").append(element).append('\n');
        }
        return builder.toString();
    }
}
