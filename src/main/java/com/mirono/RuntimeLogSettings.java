/*
 * Stores the logging setting as a marker file in a logs folder under external storage. Logging
 * counts as enabled unless that file exists. setEnabled creates or deletes the file under a lock
 * and returns false when the folder or file cannot be created or the file cannot be deleted.
 */
package com.mirono;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Persists the logging preference as a marker file in shared storage.
 */
public final class RuntimeLogSettings {
    private static final Object LOCK = new Object();
    private static final String DISABLED_MARKER = ".logging-disabled";

    private RuntimeLogSettings() {
    }

    public static boolean isEnabled() {
        return !disabledMarker().isFile();
    }

    public static boolean setEnabled(boolean enabled) {
        synchronized (LOCK) {
            File marker = disabledMarker();
            if (enabled) {
                // With no marker present, enabling succeeds without touching storage.
                return !marker.exists() || marker.delete();
            }
            File directory = marker.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            // The content is informational only; isEnabled checks whether the file exists.
            try (FileOutputStream stream = new FileOutputStream(marker, false)) {
                stream.write("disabled\n".getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                return false;
            }
            return true;
        }
    }

    static File disabledMarker() {
        return new File(Environment.getExternalStorageDirectory(),
                "CalneVia Studio/Logs/" + DISABLED_MARKER);
    }
}
