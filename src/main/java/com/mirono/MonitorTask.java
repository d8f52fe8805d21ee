/*
 * One repeating signature check for a Monitor on its main-thread handler. While the monitor runs
 * and the activity is alive and not finishing, it reposts itself every 1500 ms. On a mismatch it
 * logs, stops the monitor, finishes the task's activities and kills the process 100 ms later.
 */
package com.mirono;

import android.app.Activity;

class MonitorTask implements Runnable {
    final RuntimeIntegrityGuard.Monitor monitor;
    MonitorTask(RuntimeIntegrityGuard.Monitor monitor) {
        this.monitor = monitor;
    }
    @Override
    public void run() {
        Activity activity = monitor.activity.get();
        if (!monitor.running || activity == null
                || activity.isFinishing()) {
            return;
        }
        String violation = RuntimeIntegrityGuard
                .detectViolation(activity);
        if (violation != null) {
            RuntimeLogStore.append(activity, "SECURITY",
                    "Runtime blocked: " + violation);
            monitor.running = false;
            activity.finishAffinity();
            monitor.handler.postDelayed(() ->
                    android.os.Process.killProcess(
                            android.os.Process.myPid()), 100L);
            return;
        }
        monitor.handler.postDelayed(this, 1500L);
    }
}
