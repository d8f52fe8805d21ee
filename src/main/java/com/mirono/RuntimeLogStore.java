/*
 * Keeps one rotating text log per runtime session, where each event is written as prefixed lines
 * tagged with a timestamp, the entry's project directory and a category. startSession picks the
 * log file and project path and, from API 30, reports the previous abnormal process exit once;
 * append and appendCrash add later events. All writes go through writeEvent under one static lock,
 * which appends to the file and trims it once it passes 2 MiB.
 */
package com.mirono;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RuntimeLogStore {
    /**
     * Guards appLog, projectPath and file writes, and every path into writeEvent holds it. It is
     * reentrant, so appendCrash and appendPreviousExit can call append while already holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * Null until a session starts with logging enabled or ensureAppLog resolves it lazily; write
     * ignores a null target.
     */
    private static File appLog;
    /**
     * Null when the entry lies outside both known project roots, and writeEvent then omits the
     * project tag.
     */
    private static String projectPath;

    private RuntimeLogStore() {
    }

    public static void startSession(Context context, String entry) {
        synchronized (LOCK) {
            // The project path is kept even with logging off, so if an event is later logged while
            // enabled, ensureAppLog supplies the file and its lines still carry the project.
            if (!RuntimeLogSettings.isEnabled()) {
                appLog = null;
                projectPath = resolveProjectPath(context, entry);
                return;
            }
            // Captured before any file work, so the exit-recency window is measured from session
            // start.
            long startedAt = System.currentTimeMillis();
            appLog = resolveUnifiedLog(context);
            projectPath = resolveProjectPath(context, entry);
            writeEvent("SESSION", "CalneVia Studio runtime log\n"
                    + "started=" + timestamp("yyyy-MM-dd HH:mm:ss.SSS") + "\n"
                    + "entry=" + entry + "\n\n");
            // getHistoricalProcessExitReasons only exists from API 30.
            if (Build.VERSION.SDK_INT >= 30) {
                appendPreviousExit(context, startedAt);
            }
        }
    }

    private static void appendPreviousExit(Context context, long startedAt) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return;
            String processName = currentProcessName(context);
            android.app.ApplicationExitInfo latest = null;
            // Asks for up to 10 records for every pid (0). The first record for this process that
            // falls within the last day and is judged abnormal is taken.
            for (android.app.ApplicationExitInfo candidate
                    : activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10)) {
                if (processName.equals(candidate.getProcessName())
                        && isRecentExit(candidate.getTimestamp(), startedAt)
                        && isAbnormalExit(candidate)) {
                    latest = candidate;
                    break;
                }
            }
            if (latest == null) return;
            SharedPreferences preferences = context.getSharedPreferences(
                    "calnevia_runtime_diagnostics", Context.MODE_PRIVATE);
            long exitTime = latest.getTimestamp();
            // Keyed by a hash of the process name, so each process keeps its own high-water mark.
            // An exit with the same or an older timestamp was already reported by an earlier
            // session and is skipped.
            String lastReportedKey = "last_reported_exit_" + Integer.toHexString(processName.hashCode());
            if (exitTime <= preferences.getLong(lastReportedKey, 0L)) return;
            // The mark is stored before the message is built, so a failure below does not cause
            // the same exit to be reported again.
            preferences.edit().putLong(lastReportedKey, exitTime).apply();

            StringBuilder message = new StringBuilder();
            message.append("previous_exit_time=")
                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(exitTime)))
                    .append("\nprevious_exit_reason=").append(exitReasonName(latest.getReason()))
                    .append('(').append(latest.getReason()).append(')')
                    .append("\nprevious_exit_process=").append(latest.getProcessName())
                    .append("\nprevious_exit_status=").append(latest.getStatus())
                    .append("\nprevious_exit_importance=").append(latest.getImportance());
            String description = latest.getDescription();
            if (description != null && !description.isEmpty()) {
                message.append("\nprevious_exit_description=").append(description);
            }
            // Empty when the record has no trace or reading it fails, and the trace section is
            // then left out.
            String trace = readExitTrace(latest);
            if (!trace.isEmpty()) {
                message.append("\nprevious_exit_trace:\n").append(trace);
            }
            append(context, "PREVIOUS_EXIT", message.toString());
        } catch (Throwable throwable) {
            append(context, "DIAGNOSTIC", "Exit history read failed: " + throwable);
        }
    }

    /**
     * From API 28 the real process name is used, so separate processes of one package are told
     * apart; earlier levels fall back to the package name.
     */
    private static String currentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            String processName = Application.getProcessName();
            if (processName != null && !processName.isEmpty()) return processName;
        }
        return context.getPackageName();
    }

    private static boolean isAbnormalExit(android.app.ApplicationExitInfo info) {
        int reason = info.getReason();
        // Low-memory kills of cached (importance >= 400) processes are routine
        if (reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY
                && info.getImportance() >= 400) {
            return false;
        }
        // Every listed reason counts as abnormal, and any reason not listed returns false.
        return reason == android.app.ApplicationExitInfo.REASON_SIGNALED
                || reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY
                || reason == android.app.ApplicationExitInfo.REASON_CRASH
                || reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == android.app.ApplicationExitInfo.REASON_ANR
                || reason == android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                || reason == android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                || reason == android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED
                || reason == android.app.ApplicationExitInfo.REASON_OTHER;
    }

    /**
     * Gives labels for the log line next to the raw code. An unmapped code prints UNKNOWN, with
     * the number still shown in parentheses.
     */
    private static String exitReasonName(int reason) {
        switch (reason) {
            case 2: return "SIGNALED";
            case 3: return "LOW_MEMORY";
            case 4: return "JAVA_CRASH";
            case 5: return "NATIVE_CRASH";
            case 6: return "ANR";
            case 7: return "INITIALIZATION_FAILURE";
            case 9: return "EXCESSIVE_RESOURCE_USAGE";
            case 12: return "DEPENDENCY_DIED";
            case 13: return "OTHER";
            default: return "UNKNOWN";
        }
    }

    private static String readExitTrace(android.app.ApplicationExitInfo info) {
        try (InputStream input = info.getTraceInputStream()) {
            if (input == null) return "";
            // Reads at most 64 KiB, and each read asks only for what is left under the cap, so
            // total never exceeds it.
            final int maxBytes = 64 * 1024;
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int total = 0;
            while (total < maxBytes) {
                int count = input.read(buffer, 0, Math.min(buffer.length, maxBytes - total));
                if (count < 0) break;
                output.write(buffer, 0, count);
                total += count;
            }
            // Truncation is reported only when the cap was hit exactly and one more byte can still
            // be read, so a trace of exactly 64 KiB counts as complete.
            boolean truncated = total == maxBytes && input.read() >= 0;
            return decodeExitTrace(output.toByteArray(), truncated);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Counts NUL and control bytes other than newline, carriage return and tab. Example: 1000
     * bytes with 21 such bytes gives 2100 > 2000 and is treated as binary; with 20 it gives 2000,
     * which is not greater, so it is decoded as UTF-8.
     */
    static String decodeExitTrace(byte[] bytes, boolean truncated) {
        if (bytes.length == 0) return "";
        int suspiciousBytes = 0;
        for (byte value : bytes) {
            int Unit = value & 0xFF;
            if (Unit == 0 || (Unit < 0x20 && Unit != '\n' && Unit != '\r' && Unit != '\t')) {
                suspiciousBytes++;
            }
        }
        // More than 2% control bytes: treat as a binary tombstone and only report known markers
        if (suspiciousBytes * 100 > bytes.length * 2) {
            // ISO-8859-1 maps each byte to one char, so the ASCII markers are found whatever
            // binary data surrounds them.
            String content = new String(bytes, StandardCharsets.ISO_8859_1);
            String[] markers = {"SIGSEGV", "SEGV_MAPERR", "SEGV_ACCERR",
                    "null pointer dereference", "SIGABRT", "Abort message",
                    "OutOfMemoryError", "ANR"};
            StringBuilder found = new StringBuilder();
            for (String marker : markers) {
                if (content.contains(marker)) {
                    if (found.length() > 0) found.append(", ");
                    found.append(marker);
                }
            }
            return "binary tombstone omitted; captured_bytes=" + bytes.length
                    + "; truncated=" + truncated
                    + (found.length() > 0 ? "; markers=" + found : "");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Builds the header followed by up to 16 frames of the calling thread. Frames from Thread and
     * this class are skipped, so the list starts at the caller.
     */
    static String currentStackTrace(String header) {
        StringBuilder builder = new StringBuilder(header);
        int count = 0;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (className.equals(Thread.class.getName()) || className.equals(RuntimeLogStore.class.getName())) continue;
            builder.append("\n  at ").append(element);
            if (++count >= 16) break;
        }
        return builder.toString();
    }

    /**
     * True when any frame on the current thread's stack belongs to a class whose name contains
     * Activity$RequestFinishCallback.
     */
    static boolean isSystemBackNavigation() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().contains("Activity$RequestFinishCallback")) {
                return true;
            }
        }
        return false;
    }

    /**
     * String.valueOf turns a null message into "null" rather than failing.
     */
    public static void append(Context context, String category, String message) {
        synchronized (LOCK) {
            if (!RuntimeLogSettings.isEnabled()) return;
            ensureAppLog(context);
            writeEvent(category, String.valueOf(message));
        }
    }

    public static void appendCrash(Context context, Thread thread, Throwable throwable) {
        synchronized (LOCK) {
            if (!RuntimeLogSettings.isEnabled()) return;
            ensureAppLog(context);
            // Reenters the lock to write the header line, then writes the stack trace as a second
            // event under the same category.
            append(context, "CRASH", "Uncaught exception on " + thread.getName());
            writeEvent("CRASH", throwableText(throwable));
        }
    }

    /**
     * Returns the project directory for an entry file, or null for an empty entry, a path outside
     * both roots or any error. Under the app files directory the entry's parent is used; under the
     * external projects root the loop climbs to the directory just beneath the root. Example:
     * root/Demo/src/main.lua yields root/Demo, while an entry directly in the root climbs past it
     * to null and falls back to the root itself.
     */
    private static String resolveProjectPath(Context context, String entry) {
        if (entry == null || entry.isEmpty()) return null;
        try {
            File entryFile = new File(entry).getCanonicalFile();
            File defaultRoot = context.getFilesDir().getCanonicalFile();
            if (isInside(defaultRoot, entryFile)) return entryFile.getParentFile().getCanonicalPath();
            File externalRoot = new File(Environment.getExternalStorageDirectory(),
                    "CalneVia Studio/Projects").getCanonicalFile();
            if (isInside(externalRoot, entryFile)) {
                File file = entryFile.getParentFile();
                while (file != null && !externalRoot.equals(file.getParentFile())) {
                    file = file.getParentFile();
                }
                return file != null ? file.getCanonicalPath() : entryFile.getParentFile().getCanonicalPath();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Requires a separator after the directory path, so a sibling such as Projects2, or the
     * directory itself, does not count as inside. Callers pass canonical files so the prefixes
     * compare alike.
     */
    private static boolean isInside(File directory, File file) {
        return file.getPath().startsWith(directory.getPath() + File.separator);
    }

    private static void ensureAppLog(Context context) {
        if (appLog == null) appLog = resolveUnifiedLog(context);
    }

    private static String throwableText(Throwable throwable) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the writer flushes it before the bytes are read below; reading inside the block
        // could return an incomplete trace.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8))) {
            throwable.printStackTrace(writer);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Prefers the shared external Logs directory when it exists or can be created, and otherwise
     * falls back to a file under the app's private files directory.
     */
    private static File resolveUnifiedLog(Context context) {
        File external = new File(
                Environment.getExternalStorageDirectory(), "CalneVia Studio/Logs/calnevia.log");
        File parent = external.getParentFile();
        if (parent != null && (parent.isDirectory() || parent.mkdirs())) {
            return external;
        }
        return new File(context.getFilesDir(), "runtime-logs/calnevia.log");
    }

    private static void writeEvent(String category, String message) {
        if (!RuntimeLogSettings.isEnabled()) return;
        // A ']' in the path becomes ')' so the bracketed field is not closed early.
        String project = projectPath == null ? "" : " [project=" + projectPath.replace(']', ')') + "]";
        String prefix = "[" + timestamp("yyyy-MM-dd HH:mm:ss.SSS") + "] [RUN]" + project
            + " [scope=lua-runtime] [" + category + "] ";
        // Line endings are normalized so each line of the message, including stack traces, gets
        // its own prefix. Splitting with -1 keeps trailing empty lines.
        String normalized = String.valueOf(message).replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder event = new StringBuilder();
        for (String line : normalized.split("\n", -1)) {
            event.append(prefix).append(line).append('\n');
        }
        write(appLog, event.toString(), true);
        // Callers reach here holding LOCK, so trimming cannot interleave with another write.
        trimIfNeeded(appLog);
    }

    /**
     * Once the file exceeds 2 MiB it is rewritten with only its last 1.5 MiB; for example, a 2.5
     * MiB file skips its first 1 MiB. The possibly partial first line of the kept tail is dropped,
     * so the file starts on a whole line.
     */
    private static void trimIfNeeded(File file) {
        final long maximumBytes = 2 * 1024 * 1024;
        if (file == null || file.length() <= maximumBytes) return;
        try (InputStream input = new FileInputStream(file)) {
            long toSkip = Math.max(0, file.length() - 3 * 512 * 1024L);
            // skip may consume fewer bytes than asked, so it loops until the full offset is used
            // up.
            while (toSkip > 0) {
                toSkip -= input.skip(toSkip);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
            String content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            int firstLine = content.indexOf('\n');
            write(file, firstLine >= 0 ? content.substring(firstLine + 1) : content, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With append true the text is added to the file, and with false it replaces it. Missing
     * parent directories are created, and write failures are swallowed so logging never throws to
     * callers.
     */
    private static void write(File target, String text, boolean append) {
        if (target == null) return;
        File directory = target.getParentFile();
        if (directory == null || directory.isDirectory() || directory.mkdirs()) {
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(target, append), StandardCharsets.UTF_8)) {
                writer.write(text);
            } catch (Throwable ignored) {
            }
        }
    }

    private static String timestamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * True only when the exit happened no later than startedAt and at most 24 hours before it.
     * Example: an exit 1 hour earlier gives an age of 3,600,000 ms, within 86,400,000; an exit
     * stamped after startedAt gives a negative age and false.
     */
    static boolean isRecentExit(long exitTimestamp, long startedAt) {
        final long maxAgeMillis = 24L * 60L * 60L * 1000L;
        long age = startedAt - exitTimestamp;
        return age >= 0 && age <= maxAgeMillis;
    }
}
