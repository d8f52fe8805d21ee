/*
 * Checks that the APK's first signing certificate, hashed with SHA-256 into lowercase hex, matches
 * a digest stored under a manifest meta-data key. Only activities whose intent data uses the
 * scheme constant are checked. verifyOrThrow checks once and throws SecurityException on a
 * mismatch. monitor starts a Monitor whose MonitorTask repeats the check until stop.
 */
package com.mirono;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Compares the APK signing certificate digest with the digest stored in manifest metadata.
 */
public final class RuntimeIntegrityGuard {
    public static final String PROTECTED_SCHEME = "calnevia-runtime";
    private static final String SIGNING_DIGEST_META =
            "calnevia.protection.signing_sha256";

    private RuntimeIntegrityGuard() {
    }

    /**
     * Only activities launched with the protected scheme are checked.
     */
    public static boolean isProtectedActivity(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && intent.getData() != null
                && PROTECTED_SCHEME.equals(intent.getData().getScheme());
    }

    public static void verifyOrThrow(Context context) {
        String violation = detectViolation(context);
        if (violation != null) {
            throw new SecurityException("CalneVia runtime integrity check failed: "
                    + violation);
        }
    }

    public static Monitor monitor(Activity activity) {
        return new Monitor(activity);
    }

    static String detectViolation(Context context) {
        String expected = expectedSigningDigest(context);
        // Null means a pass. Missing meta-data or a failed lookup counts as a mismatch, and case
        // is ignored, so uppercase hex in the manifest also matches.
        return expected != null && expected.equalsIgnoreCase(currentSigningDigest(context))
                ? null : "APK signature mismatch";
    }

    private static String expectedSigningDigest(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData != null
                    ? info.metaData.getString(SIGNING_DIGEST_META)
                    : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String currentSigningDigest(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signatures;
            // API 28 and up reads the APK content signers from SigningInfo, while older releases
            // read the signatures field. Either way only the first signer is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = manager.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
                if (signatures == null || signatures.length == 0) {
                    return "";
                }
                signatures = new Signature[]{signatures[0]};
            } else {
                PackageInfo packageInfo = manager.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
                if (signatures == null || signatures.length == 0) {
                    return "";
                }
                signatures = new Signature[]{signatures[0]};
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(hash.length * 2);
            // Masking with 0xff stops sign extension, so every byte prints as exactly two hex
            // digits.
            for (byte b : hash) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Holds the activity weakly so pending checks do not keep a destroyed activity alive. The
     * first check runs 1500 ms after creation.
     */
    public static final class Monitor {
        final WeakReference<Activity> activity;
        final Handler handler = new Handler(Looper.getMainLooper());
        volatile boolean running = true;

        private Monitor(Activity activity) {
            this.activity = new WeakReference<>(activity);
            handler.postDelayed(new MonitorTask(this), 1500L);
        }

        public void stop() {
            running = false;
            // Removes every pending callback on this handler, so no further scheduled check runs.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
