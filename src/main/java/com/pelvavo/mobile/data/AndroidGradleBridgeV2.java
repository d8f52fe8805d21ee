/*
 * Runs an Android Gradle build for a project directory on the device. build() makes sure the
 * bundled build environment is installed, sets executable bits and writes missing SDK metadata,
 * then inspects the project's toolchain requirements. It then temporarily rewrites project files
 * (the Gradle wrapper, root and app build scripts, bundled jars, Java sources, res PNGs and the
 * manifest) to fit the locally installed SDK, build tools and plugin versions. Each project-file
 * rewrite records a ProjectFileBackup, which build() writes back or deletes in a finally block
 * once GradleBuildRunner returns or throws. Progress goes through a ProgressReporter that never
 * moves backward, and diagnostics go to a BuildLog.
 */
package com.pelvavo.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.calnevia.runtime.gradle.AndroidBuildEnvironmentActivator;
import com.calnevia.runtime.gradle.BuildEnvironment;
import com.calnevia.runtime.gradle.GradleBuildRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

import kotlin.Unit;

public final class AndroidGradleBridgeV2 {
    /**
     * Callback for build progress; values passed through ProgressReporter are clamped to 0..1 and
     * never decrease.
     */
    public interface ProgressListener {
        void onProgress(float value, String message);
    }

    /**
     * Eight-byte PNG file signature; resource files are compared against it to tell real PNGs from
     * disguised ones, and decodePngDataUri uses it to accept a decoded payload.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    /**
     * Upper bound on the summed IDAT payload that isValidPng will buffer, 64 MiB; larger images
     * are treated as invalid rather than copied.
     */
    private static final int MAX_PNG_COMPRESSED_BYTES = 64 * 1024 * 1024;
    /**
     * Upper bound on decompressed image data that isValidPng will inflate, 256 MiB, so a small
     * compressed stream cannot expand without limit during the check.
     */
    private static final long MAX_PNG_INFLATED_BYTES = 256L * 1024L * 1024L;
    // 1x1 transparent PNG used as a placeholder for unusable resources.
    private static final byte[] TRANSPARENT_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4"
                    + "nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII=");

    /**
     * Highest compileSdk that selectCompileSdk prefers; higher installed platforms are used only
     * when none at or below this value exist.
     */
    private static final int BUNDLED_MAX_COMPILE_SDK = 34;
    /**
     * Highest build-tools major version preferred by selectBuildToolsVersion, with the same
     * fallback rule as the compile SDK cap.
     */
    private static final int BUNDLED_MAX_BUILD_TOOLS_MAJOR = 34;
    /**
     * App modules whose targetSdk is positive and below this value get targetSdk raised to the
     * chosen compileSdk, but only when that compileSdk is at least this value.
     */
    private static final int MIN_RELEASE_TARGET_SDK = 33;

    /**
     * Android Gradle Plugin version used when the project declares none, or declares one that
     * selectAgpVersion does not keep.
     */
    private static final String MOBILE_AGP_VERSION = "8.2.2";
    /**
     * Distribution base URL written into the wrapper when the domestic_mirror preference is on,
     * which is the default; otherwise the public Gradle distributions URL is used.
     */
    private static final String GRADLE_DOMESTIC_MIRROR = "https://mirrors.huaweicloud.com/gradle/";

    /**
     * Diagnostic sink that tags every line with JAVA_GRADLE and the project path; file only
     * exposes where StudioLog writes, so build() can print that location.
     */
    private static final class BuildLog {
        private final File file = StudioLog.file();
        private final String projectPath;

        BuildLog(Context context) { this(context, null); }

        /**
         * projectPath stays null when no project is given, and lines are then appended without a
         * project.
         */
        BuildLog(Context context, File projectDir) {
            projectPath = projectDir == null ? null : projectDir.getAbsolutePath();
        }

        void line(String message) {
            StudioLog.append("JAVA_GRADLE", message, projectPath, null);
        }

        /**
         * Writes one summary line for a tool binary: path, regular-file flag, executable flag,
         * octal permission bits, size and the ELF machine/class from readElfHeader, e.g.
         * java=/x/bin/java, exists=true, executable=true, mode=755, bytes=...,
         * elf=AArch64/class-2.
         */
        void fileInfo(String label, File target) {
            if (target == null) {
                line(label + "=<missing>");
                return;
            }
            line(label + '=' + target.getAbsolutePath()
                    + ", exists=" + target.isFile()
                    + ", executable=" + target.canExecute()
                    + ", mode=" + fileMode(target)
                    + ", bytes=" + target.length()
                    + ", elf=" + readElfHeader(target));
        }

        /**
         * Logs the throwable's toString first, then its full stack trace. printStackTrace writes
         * into an in-memory Writer, so the whole trace ends up in a single appended entry.
         */
        void exception(Throwable error) {
            line("BUILD_EXCEPTION=" + error);
            StringBuilder trace = new StringBuilder();
            PrintWriter writer = new PrintWriter(new Writer() {
                @Override public void write(char[] cbuf, int off, int len) { trace.append(cbuf, off, len); }
                @Override public void flush() {}
                @Override public void close() {}
            });
            error.printStackTrace(writer);
            writer.flush();
            line(trace.toString());
        }

        /**
         * Holds nothing to release because each line goes straight through StudioLog; build()
         * still calls it from its outer finally.
         */
        void close() {
        }
    }

    /**
     * Per-tree counters from chmodTree: regular files visited, chmod failures, and whether a path
     * did not exist.
     */
    private static final class PermissionStats {
        int files;
        int failures;
        boolean missing;

        /**
         * Adds the counts and ORs the missing flag, so one absent child marks the whole aggregate
         * as missing.
         */
        void merge(PermissionStats other) {
            files += other.files;
            failures += other.failures;
            missing |= other.missing;
        }
    }

    /**
     * Snapshot of one project file taken before it is rewritten. bytes holds the prior content, or
     * null when the build creates the file, in which case restoreProjectFiles deletes it instead
     * of rewriting it.
     */
    private static final class ProjectFileBackup {
        final File file;
        final byte[] bytes;

        ProjectFileBackup(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }
    }

    /**
     * No instances; every entry point is static.
     */
    private AndroidGradleBridgeV2() {
    }

    /**
     * Serialises progress updates and keeps them monotonic, because the installer, Gradle progress
     * and log-line callbacks each report their own fractions.
     */
    private static final class ProgressReporter {
        private final ProgressListener listener;
        private float lastFraction;

        ProgressReporter(ProgressListener listener) { this.listener = listener; }

        /**
         * Clamps to 0..1 and keeps the maximum seen. report(0.5) followed by report(0.3) still
         * delivers 0.5, but with the newer message, so the text updates even when the number does
         * not.
         */
        synchronized void report(float fraction, String message) {
            lastFraction = Math.max(lastFraction, Math.max(0f, Math.min(1f, fraction)));
            listener.onProgress(lastFraction, message);
        }
    }

    /**
     * Defaults to a release build.
     */
    public static File build(Context context, File project, ProgressListener listener) {
        return build(context, project, "release", listener);
    }

    /**
     * Any buildType other than debug (case-insensitive), including null, is treated as release.
     * The result is the output File reported by GradleBuildRunner, and every failure surfaces as
     * an IllegalStateException.
     */
    public static File build(Context context, File project, String buildType, ProgressListener listener) {
        Context appContext = context.getApplicationContext();
        String normalizedBuildType = "debug".equalsIgnoreCase(buildType) ? "debug" : "release";
        BuildLog log = new BuildLog(appContext, project);
        BuildEnvironment environment = new BuildEnvironment(appContext);
        ProgressReporter progress = new ProgressReporter(listener);
        log.line("CalneVia Java build started");
        log.line("project=" + project.getAbsolutePath());
        log.line("variant=" + normalizedBuildType);
        log.line("sdk=" + Build.VERSION.SDK_INT + ", abi=" + supportedAbis());
        log.line("environment=" + environment.getRoot().getAbsolutePath());
        BuildToolchainResolver.GradleSelection gradleSelection = null;
        List<ProjectFileBackup> mutatedProjectFiles = new ArrayList<>();
        ProjectFileBackup wrapperBackup = null;
        try {
            // Installing the extension payload maps installer fractions into 0.02..0.20 of the
            // overall bar, e.g. installer 0.5 becomes 0.11. The readiness check is repeated
            // afterwards because the install can still leave the environment incomplete.
            if (!environment.isReady()) {
                log.line("environment not ready; installing extension payload");
                new AndroidBuildEnvironmentActivator(appContext).install(p -> {
                    progress.report(Math.max(0f, Math.min(1f, p.getFraction())) * 0.18f + 0.02f,
                            p.getStage());
                    return Unit.INSTANCE;
                });
            }
            if (!environment.isReady()) throw new IllegalStateException(
                    "Android Gradle environment is incomplete");
            // Permissions and platform-tools metadata are repaired on every run before any tool is
            // probed, so the fileInfo lines below show the repaired state.
            repairExecutablePermissions(environment, log);
            repairSdkPackageMetadata(environment.getSdk(), log);
            log.fileInfo("java", environment.getJava());
            log.fileInfo("jspawnhelper", new File(environment.getJavaHome(), "lib/jspawnhelper"));
            log.fileInfo("aapt2", environment.aapt2());
            Map<String, String> environmentVariables = environment.processEnvironment();
            log.line("JAVA_HOME=" + environmentVariables.get("JAVA_HOME"));
            log.line("ANDROID_HOME=" + environmentVariables.get("ANDROID_HOME"));
            log.line("LD_LIBRARY_PATH=" + environmentVariables.get("LD_LIBRARY_PATH"));
            log.line("PATH=" + environmentVariables.get("PATH"));
            log.line("diagnostic_log=" + log.file.getAbsolutePath());

            // Requirements parsed from the project drive the preflight: logRequirements throws in
            // offline mode when Maven coordinates that are not bundled are missing from the Gradle
            // user home.
            BuildToolchainResolver.Requirements requirements = BuildToolchainResolver.inspect(project);
            // When the preferences were never written, offline defaults to true, domestic_mirror
            // to true and parallel to false.
            boolean offline = offlineMode(appContext);
            logRequirements(requirements, environment, log, offline);
            SharedPreferences buildPreferences = appContext.getSharedPreferences("calnevia_build_settings", Context.MODE_PRIVATE);
            boolean parallelBuild = buildPreferences.getBoolean("parallel", false);
            boolean useDomesticMirror = buildPreferences.getBoolean("domestic_mirror", true);
            log.line("build_preferences=offline_mode:" + offline
                    + ",parallel:" + parallelBuild + ",domestic_mirror:" + useDomesticMirror);
            // Picks a Gradle version from those installed under the Gradle home; a null version
            // means the project's own wrapper is used unchanged.
            gradleSelection = BuildToolchainResolver.selectGradle(requirements,
                    BuildToolchainResolver.localGradleVersions(environment.getGradleHome()), offline);
            log.line("gradle_selection=" + (gradleSelection.version == null
                    ? "<project-wrapper>" : gradleSelection.version)
                    + ", exact=" + gradleSelection.exactProjectVersion
                    + ", compatible=" + gradleSelection.compatible
                    + ", reason=" + gradleSelection.reason);
            // A project without a declared AGP gets MOBILE_AGP_VERSION; otherwise selectAgpVersion
            // decides whether the declared version can stay.
            String selectedAgpVersion = requirements.agpVersion == null || requirements.agpVersion.isEmpty()
                    ? MOBILE_AGP_VERSION : selectAgpVersion(requirements.agpVersion, gradleSelection);
            // Located or created before the build scripts are rewritten, because
            // normalizeDebugKeystore points storeFile at this path; a null result leaves the
            // scripts' keystore references untouched.
            File debugKeystore = ensureDebugKeystore(appContext, environment, log);
            // The plugin marker artifact matters only when the plugins DSL is in use; a
            // buildscript classpath needs only the com.android.tools.build:gradle artifact.
            boolean agpArtifactCached = BuildToolchainResolver.isMavenCoordinateCached(
                    environment.getGradleUserHome(), "com.android.tools.build", "gradle",
                    selectedAgpVersion);
            boolean agpPluginCached = BuildToolchainResolver.isMavenCoordinateCached(
                    environment.getGradleUserHome(), "com.android.application",
                    "com.android.application.gradle.plugin", selectedAgpVersion);
            boolean projectUsesPluginAlias = usesAndroidPluginDsl(project);
            log.line("agp_cache=artifact:" + agpArtifactCached
                    + ",plugin_marker:" + agpPluginCached
                    + ",plugin_dsl:" + projectUsesPluginAlias);
            // Fails before any project file is rewritten, so there is nothing to restore. The
            // message starts with the offline prefix and therefore passes through the outer catch
            // unchanged.
            if (offline && (!agpArtifactCached
                    || (projectUsesPluginAlias && !agpPluginCached))) {
                throw new IllegalStateException("离线构建缺少 Android Gradle Plugin "
                        + selectedAgpVersion + " 的完整缓存。可切换在线构建补齐项目依赖，"
                        + "成功一次后再使用离线构建。");
            }
            // Project files are rewritten from here on. Each helper returns backups for what it
            // changed, in this order: wrapper, AGP and SDK values, bundled jars, Java annotations,
            // resources, manifest.
            wrapperBackup = prepareGradleWrapper(project, gradleSelection,
                    offline, useDomesticMirror, log);
            Collections.addAll(mutatedProjectFiles, normalizeSdkVersions(project,
                    environment.getSdk(), log, selectedAgpVersion, debugKeystore, requirements).toArray(new ProjectFileBackup[0]));
            Collections.addAll(mutatedProjectFiles, prepareBundledDependencies(appContext, project, requirements, log).toArray(new ProjectFileBackup[0]));
            Collections.addAll(mutatedProjectFiles, prepareJavaSourceCompatibility(project, log).toArray(new ProjectFileBackup[0]));
            Collections.addAll(mutatedProjectFiles, prepareAndroidResourceCompatibility(project, log).toArray(new ProjectFileBackup[0]));
            Collections.addAll(mutatedProjectFiles, prepareManifestCompatibility(project, log).toArray(new ProjectFileBackup[0]));

            // The inner finally replays every recorded backup whether the Gradle run returns or
            // throws, before the outer catch logs the error.
            try {
                GradleBuildRunner runner = new GradleBuildRunner(environment);
                // Existing APKs for this variant get the current time as their modification time
                // before the run starts.
                refreshExistingApkTimestamps(project, normalizedBuildType, log);
                // Checked inside the inner try, so the rewritten files are still restored by the
                // finally below; this message also carries the offline prefix.
                if (offline && !gradleSelection.compatible) {
                    throw new IllegalStateException("离线构建需要本地已验证的 Gradle 版本；当前项目无法匹配。请切换在线模式或先安装兼容环境。");
                }
                // The fourth argument is 2 when parallel is on and 1 otherwise; the first three
                // pass the variant and the offline and parallel flags.
                GradleBuildRunner.Options options = new GradleBuildRunner.Options(
                        normalizedBuildType, offline, parallelBuild, parallelBuild ? 2 : 1, 1536);
                // Gradle progress is mapped into 0.22..0.95, e.g. 0.5 becomes 0.585. Each output
                // line is logged verbatim and reports 0.62 with a classified status text, which
                // moves the bar forward only while it is still below 0.62.
                GradleBuildRunner.Result result = runner.build(project, options,
                        (value, message) -> {
                            log.line("[progress] " + value + ' ' + message);
                            progress.report(0.22f + Math.max(0f, Math.min(1f, value)) * 0.73f,
                                    message);
                            return Unit.INSTANCE;
                        }, line -> {
                            log.line(line);
                            progress.report(0.62f, BuildLogClassifier.progressText(line));
                            return Unit.INSTANCE;
                        });
                log.line("build_output=" + result.getOutput().getAbsolutePath());
                log.line("CalneVia Java build completed");
                progress.report(1f, "Gradle 构建完成");
                return result.getOutput();
            } finally {
                // Normalisation backups are replayed in recorded order; the wrapper backup is held
                // separately and restored last.
                restoreProjectFiles(mutatedProjectFiles, log);
                if (wrapperBackup != null) {
                    restoreProjectFiles(Collections.singletonList(wrapperBackup), log);
                }
            }
        } catch (Throwable error) {
            log.exception(error);
            String message = error.getMessage();
            if (message != null && message.startsWith("离线构建")) {
                throw new IllegalStateException(message, error);
            }
            throw new IllegalStateException("Gradle 构建失败，详细信息已写入构建日志。", error);
        } finally {
            // Runs on both success and failure.
            log.close();
        }
    }

    /**
     * True when a top-level build script contains both com.android.application and plugins
     * anywhere in its text; the two strings need not sit in the same statement. Missing or
     * unreadable files count as empty.
     */
    private static boolean usesAndroidPluginDsl(File project) {
        for (File file : new File[]{
                new File(project, "build.gradle"),
                new File(project, "build.gradle.kts")}) {
            String source = readSilently(file);
            if (source.contains("com.android.application") && source.contains("plugins")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string on any IOException, including a missing file, so callers can
     * pattern-match without handling errors.
     */
    private static String readSilently(File file) {
        try {
            return readText(file);
        } catch (IOException error) {
            return "";
        }
    }

    /**
     * Comma-joined SUPPORTED_ABIS for the log, e.g. arm64-v8a,armeabi-v7a; falls back to the
     * single legacy CPU_ABI when the array is null.
     */
    private static String supportedAbis() {
        if (Build.SUPPORTED_ABIS != null) {
            StringBuilder list = new StringBuilder();
            for (String abi : Build.SUPPORTED_ABIS) {
                if (list.length() > 0) list.append(',');
                list.append(abi);
            }
            return list.toString();
        }
        return Build.CPU_ABI;
    }

    /**
     * Offline building is the default until the setting is written.
     */
    private static boolean offlineMode(Context context) {
        return context.getSharedPreferences("calnevia_build_settings", Context.MODE_PRIVATE)
                .getBoolean("offline", true);
    }

    /**
     * Logs what BuildToolchainResolver found, then runs a Maven preflight. Missing coordinates
     * that this class ships as jars (see isBundledDependency) go on their own log line and never
     * block the build. Any other missing coordinate fails the build only in offline mode; online
     * it is only logged.
     */
    private static void logRequirements(BuildToolchainResolver.Requirements requirements,
                                        BuildEnvironment environment, BuildLog log,
                                        boolean offline) {
        log.line("project_gradle=" + valueOrUnknown(requirements.gradleVersion));
        log.line("project_agp=" + valueOrUnknown(requirements.agpVersion));
        log.line("project_kotlin=" + valueOrUnknown(requirements.kotlinVersion));
        // Zero or negative numbers mean the project did not specify the value.
        log.line("project_compile_sdk=" + (requirements.compileSdk > 0 ? requirements.compileSdk : "<unspecified>"));
        log.line("project_build_tools=" + valueOrUnknown(requirements.buildToolsVersion));
        log.line("project_java_version=" + (requirements.javaVersion > 0 ? requirements.javaVersion : "<unspecified>"));
        log.line("project_features=kapt:" + requirements.usesKapt + ",ksp:" + requirements.usesKsp
                + ",ndk:" + requirements.usesNdk + ",cmake:" + requirements.usesCmake
                + ",aidl:" + requirements.usesAidl + ",jni:" + requirements.usesJni);
        log.line("project_local_libraries=" + requirements.localLibraries);
        log.line("project_repositories=" + requirements.repositories);
        log.line("project_dependencies=" + requirements.dependencies.size());
        log.line("local_gradle_versions=" + BuildToolchainResolver.localGradleVersions(
                environment.getGradleHome()));
        List<String> missing = BuildToolchainResolver.missingMavenDependencies(
                requirements, environment.getGradleUserHome());
        List<String> bundledMissing = new ArrayList<>();
        // removeIf both filters the list and collects the removed entries into bundledMissing.
        missing.removeIf(dependency -> {
            boolean bundled = isBundledDependency(dependency);
            if (bundled) bundledMissing.add(dependency);
            return bundled;
        });
        if (!bundledMissing.isEmpty()) {
            log.line("maven_preflight_bundled=" + bundledMissing);
        }
        if (missing.isEmpty()) {
            log.line("maven_preflight=all_coordinates_present_or_not_indexed");
        } else {
            log.line("maven_preflight_missing=" + missing);
            if (offline) {
                throw new IllegalStateException("离线构建缺少 Maven 依赖："
                        + String.join(", ", missing)
                        + "。请先切换在线构建成功一次，或把依赖缓存放入 Gradle 缓存后重试。");
            }
        }
    }

    /**
     * Null, empty and whitespace-only values are all shown as <unspecified>.
     */
    private static String valueOrUnknown(String value) {
        return value == null || value.trim().isEmpty() ? "<unspecified>" : value;
    }

    /**
     * Keeps any 8.2.x version. It also keeps a version that merely starts with 8.2 (e.g. 8.2 or
     * 8.20) when Gradle 8.13 was selected. Anything else, such as 7.4.2 or 8.5.0, becomes 8.2.2.
     */
    private static String selectAgpVersion(String detected,
                                           BuildToolchainResolver.GradleSelection gradleSelection) {
        if (detected != null && detected.startsWith("8.2.")) return detected;
        if (gradleSelection != null && "8.13".equals(gradleSelection.version)
                && detected != null && detected.startsWith("8.2")) {
            return detected;
        }
        return MOBILE_AGP_VERSION;
    }

    /**
     * Rewrites gradle-wrapper.properties for the selected Gradle version and returns a backup only
     * when the content actually changed. With no selected version or no wrapper file, nothing
     * changes. A compatible selection is rewritten for the local embedded distribution only when
     * it is 8.13; other compatible versions are left to download. An incompatible selection stays
     * untouched offline; online it gets a download URL and a 300000 ms timeout. IOExceptions are
     * logged and give null.
     */
    private static ProjectFileBackup prepareGradleWrapper(File project,
                                                          BuildToolchainResolver.GradleSelection selection,
                                                          boolean offline, boolean domesticMirror,
                                                          BuildLog log) {
        if (selection == null || selection.version == null) {
            log.line("gradle_wrapper_mode=project_wrapper_or_download");
            return null;
        }
        File wrapper = new File(project, "gradle/wrapper/gradle-wrapper.properties");
        if (!wrapper.isFile()) {
            log.line("gradle_wrapper=missing");
            return null;
        }
        if (selection.compatible) {
            if (!"8.13".equals(selection.version)) {
                log.line("gradle_wrapper_mode=download_required_for_" + selection.version);
                return null;
            }
            try {
                // The raw bytes are kept for the backup, so restoration writes back exactly what
                // was on disk rather than a re-encoded string.
                byte[] raw = Files.readAllBytes(wrapper.toPath());
                String original = new String(raw, StandardCharsets.UTF_8);
                String rewritten = BuildToolchainResolver.rewriteWrapper(original, selection.version);
                if (!rewritten.equals(original)) {
                    writeText(wrapper, rewritten);
                    log.line("gradle_wrapper_mode=local_embedded_" + selection.version);
                    log.line("gradle_wrapper_original=" + wrapperGradleVersion(original));
                    return new ProjectFileBackup(wrapper, raw);
                }
                log.line("gradle_wrapper_mode=local_embedded_" + selection.version);
            } catch (IOException error) {
                log.line("gradle_wrapper_prepare_failed=" + error);
            }
            return null;
        }
        if (offline) {
            log.line("gradle_wrapper_mode=offline_missing_" + selection.version);
            return null;
        }
        try {
            byte[] raw = Files.readAllBytes(wrapper.toPath());
            String original = new String(raw, StandardCharsets.UTF_8);
            // The same version is requested from either source; only the base URL differs.
            String source = domesticMirror ? GRADLE_DOMESTIC_MIRROR
                    : "https://services.gradle.org/distributions/";
            String rewritten = BuildToolchainResolver.rewriteWrapperDownload(
                    original, selection.version, source, 300_000);
            if (!rewritten.equals(original)) {
                writeText(wrapper, rewritten);
            }
            log.line("gradle_wrapper_mode=download_" + selection.version);
            log.line("gradle_download_source=" + source);
            log.line("gradle_download_timeout_ms=300000");
            // A null return means nothing was written, so there is nothing to restore.
            return rewritten.equals(original) ? null
                    : new ProjectFileBackup(wrapper, raw);
        } catch (IOException error) {
            log.line("gradle_wrapper_prepare_failed=" + error);
        }
        return null;
    }

    /**
     * Extracts the version from the distribution file name, e.g. ...gradle-8.13-bin.zip gives
     * 8.13; returns <unknown> when no -bin or -all zip name is present.
     */
    private static String wrapperGradleVersion(String properties) {
        Matcher matcher = Pattern.compile("gradle-([0-9][0-9.]*)-(?:bin|all)\\.zip")
                .matcher(properties);
        return matcher.find() ? matcher.group(1) : "<unknown>";
    }

    /**
     * Sets mode 0755 on every regular file under the JDK bin, the prefix bin, SDK platform-tools
     * and build-tools, plus the single jspawnhelper file; each target produces one summary log
     * line.
     */
    private static void repairExecutablePermissions(BuildEnvironment environment, BuildLog log) {
        repairPermissionTree("java_bin", new File(environment.getJavaHome(), "bin"), log);
        repairPermissionFile("jspawnhelper",
                new File(environment.getJavaHome(), "lib/jspawnhelper"), log);
        repairPermissionTree("prefix_bin", new File(environment.getPrefix(), "bin"), log);
        repairPermissionTree("sdk_platform_tools", new File(environment.getSdk(), "platform-tools"), log);
        repairPermissionTree("sdk_build_tools", new File(environment.getSdk(), "build-tools"), log);
    }

    /**
     * Stamps the reusable APK outputs of this variant with one shared current time.
     */
    private static void refreshExistingApkTimestamps(File project, String buildType, BuildLog log) {
        touchApkOutputs(project, buildType, System.currentTimeMillis(), log);
    }

    /**
     * Walks the tree depth-first, skipping .gradle and .git directories. It touches files ending
     * in .apk (any case) whose slash-normalised path contains /build/outputs/apk/<buildType>/,
     * e.g. app/build/outputs/apk/release/app-release.apk for release. Only successful
     * setLastModified calls are logged.
     */
    private static void touchApkOutputs(File directory, String buildType, long timestamp,
                                        BuildLog log) {
        if (directory == null || !directory.isDirectory()
                || ".gradle".equals(directory.getName())
                || ".git".equals(directory.getName())) return;
        File[] entries = directory.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isDirectory()) {
                touchApkOutputs(entry, buildType, timestamp, log);
            } else if (entry.isFile()
                    && entry.getName().toLowerCase(Locale.ROOT).endsWith(".apk")
                    && entry.getAbsolutePath().replace(File.separatorChar, '/')
                    .contains("/build/outputs/apk/" + buildType + "/")) {
                if (entry.setLastModified(timestamp)) {
                    log.line("reused_apk_output=" + entry.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Creates source.properties and package.xml in platform-tools only when each is missing, both
     * declaring revision 35.0.2; existing files are never overwritten. Nothing happens when
     * platform-tools is absent, and write failures are logged rather than thrown.
     */
    private static void repairSdkPackageMetadata(File sdk, BuildLog log) {
        File platformTools = new File(sdk, "platform-tools");
        if (!platformTools.isDirectory()) return;
        File source = new File(platformTools, "source.properties");
        File packageXml = new File(platformTools, "package.xml");
        try {
            if (!source.isFile()) {
                writeText(source, "Pkg.Desc=Android SDK Platform-Tools\nPkg.Revision=35.0.2\n");
                log.line("created_sdk_metadata=" + source.getAbsolutePath());
            }
            if (!packageXml.isFile()) {
                writeText(packageXml, "<?xml version=\"1.0\" encoding=\"UTF-8\" "
                        + "standalone=\"yes\"?>\n<repository xmlns=\""
                        + "http://schemas.android.com/repository/android/generic/01\">\n"
                        + "  <localPackage path=\"platform-tools\" obsolete=\"false\">\n"
                        + "    <type-details xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                        + "xsi:type=\"genericDetailsType\"/>\n"
                        + "    <revision><major>35</major><minor>0</minor><micro>2</micro>"
                        + "</revision>\n"
                        + "    <display-name>Android SDK Platform-Tools</display-name>\n"
                        + "  </localPackage>\n"
                        + "</repository>\n");
                log.line("created_sdk_metadata=" + packageXml.getAbsolutePath());
            }
        } catch (IOException error) {
            log.line("sdk_metadata_repair_failed=" + error);
        }
    }

    /**
     * Logs one aggregate line per root, e.g. permissions_repaired=java_bin, files=12, failures=0,
     * missing=false.
     */
    private static void repairPermissionTree(String label, File root, BuildLog log) {
        PermissionStats aggregate = chmodTree(root, log);
        log.line("permissions_repaired=" + label
                + ", files=" + aggregate.files
                + ", failures=" + aggregate.failures
                + ", missing=" + aggregate.missing);
    }

    /**
     * A missing or non-regular file is reported as missing with zero counts instead of failing.
     */
    private static void repairPermissionFile(String label, File executable, BuildLog log) {
        if (executable == null || !executable.isFile()) {
            log.line("permissions_repaired=" + label + ", files=0, failures=0, missing=true");
            return;
        }
        log.line("permissions_repaired=" + label + ", files=1, failures="
                + (chmod(executable, log) ? 0 : 1) + ", missing=false");
    }

    /**
     * Recurses through directories and counts only regular files; directories keep their own mode.
     * A nonexistent path yields missing=true, and a directory whose listFiles returns null
     * contributes nothing.
     */
    private static PermissionStats chmodTree(File path, BuildLog log) {
        PermissionStats aggregate = new PermissionStats();
        if (path == null || !path.exists()) {
            aggregate.missing = true;
            return aggregate;
        }
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) aggregate.merge(chmodTree(child, log));
            }
        } else {
            aggregate.files = 1;
            if (!chmod(path, log)) aggregate.failures = 1;
        }
        return aggregate;
    }

    /**
     * Sets rwxr-xr-x (octal 0755) through the platform Os call. Returns false for non-files and on
     * ErrnoException, and logs the latter.
     */
    private static boolean chmod(File file, BuildLog log) {
        if (!file.isFile()) return false;
        try {
            android.system.Os.chmod(file.getAbsolutePath(), 0755);
            return true;
        } catch (android.system.ErrnoException error) {
            log.line("chmod_failed=" + file.getAbsolutePath() + ": " + error);
            return false;
        }
    }

    /**
     * Adapts build scripts to what the local SDK offers. Root scripts only get their AGP version
     * rewritten. App module scripts get build-tools, compileSdk, targetSdk, namespace, debug
     * keystore path and, when AIDL is used, the aidl build feature. Each file is read once, all
     * rewrites are chained on the string, and a backup of the original is recorded only when the
     * final text differs. Per-file IOExceptions are logged and that file is skipped.
     */
    private static List<ProjectFileBackup> normalizeSdkVersions(File project, File sdk, BuildLog log,
                                                String selectedAgpVersion, File debugKeystore,
                                                BuildToolchainResolver.Requirements requirements) {
        List<ProjectFileBackup> mutatedFiles = new ArrayList<>();
        File buildTools = new File(sdk, "build-tools");
        File platforms = new File(sdk, "platforms");
        // Both lists are sorted ascending by major version; platform entries are bare API numbers
        // such as 34 and count only when android.jar looks usable.
        List<String> buildToolVersions = versionDirectories(buildTools, false);
        List<String> platformVersions = versionDirectories(platforms, true);
        log.line("installed_build_tools=" + buildToolVersions);
        log.line("installed_platforms=" + platformVersions);
        String selectedBuildTools = selectBuildToolsVersion(buildTools, buildToolVersions,
                requirements.buildToolsVersion, requirements.usesAidl);
        int selectedCompileSdk = selectCompileSdk(platformVersions);
        log.line("selected_build_tools=" + (selectedBuildTools == null ? "<none>" : selectedBuildTools));
        log.line("selected_compile_sdk="
                + (selectedCompileSdk == 0 ? "<none>" : selectedCompileSdk));

        for (File gradleFile : new File[]{
                new File(project, "build.gradle"), new File(project, "build.gradle.kts")}) {
            if (!gradleFile.isFile()) continue;
            try {
                String original = readText(gradleFile);
                String rewritten = normalizeAndroidGradlePlugin(original, selectedAgpVersion);
                // Logged from the original text, so the log shows what the project asked for
                // rather than the rewritten value.
                logRequestedAgp(original, gradleFile, log);
                if (!rewritten.equals(original)) {
                    mutatedFiles.add(new ProjectFileBackup(gradleFile,
                            original.getBytes(StandardCharsets.UTF_8)));
                    writeText(gradleFile, rewritten);
                    log.line("normalized_agp=" + gradleFile.getAbsolutePath()
                            + " version=" + selectedAgpVersion);
                }
            } catch (IOException error) {
                log.line("agp_normalization_failed=" + gradleFile.getAbsolutePath() + ": " + error);
            }
        }
        File appDir = new File(project, "app");
        for (File gradleFile : new File[]{
                new File(appDir, "build.gradle"), new File(appDir, "build.gradle.kts")}) {
            if (!gradleFile.isFile()) continue;
            try {
                String original = readText(gradleFile);
                // The requested compileSdk is kept only when that platform is installed. With
                // platforms [30, 33, 34], a request for 33 stays 33, while 35 or no request
                // becomes the selected 34.
                int requestedCompileSdk = requestedSdkNumber(original);
                int appCompileSdk = requestedCompileSdk > 0
                        && platformVersions.contains(Integer.toString(requestedCompileSdk))
                            ? requestedCompileSdk : selectedCompileSdk;
                int requestedTargetSdk = requestedTargetSdkNumber(original);
                // Example: compileSdk 33, targetSdk 30, selected 34. Because targetSdk 30 is below
                // 33 and 33 is below 34, compileSdk becomes 34, and targetSdk is then raised to 34
                // as well.
                if (requestedTargetSdk > 0 && requestedTargetSdk < MIN_RELEASE_TARGET_SDK
                        && selectedCompileSdk >= MIN_RELEASE_TARGET_SDK
                        && appCompileSdk < selectedCompileSdk) {
                    // A raised targetSdk also needs the newest selected compileSdk.
                    appCompileSdk = selectedCompileSdk;
                }
                boolean kotlinDsl = gradleFile.getName().endsWith(".kts");
                String rewritten = selectedBuildTools == null ? original
                        : normalizeBuildToolsVersion(original, selectedBuildTools, kotlinDsl);
                // Both property spellings are rewritten because a script may use either; the digit
                // required right after the name keeps compileSdk from matching inside
                // compileSdkVersion.
                if (appCompileSdk > 0 && requestedCompileSdk != appCompileSdk) {
                    rewritten = rewriteSdkNumber(rewritten, "compileSdk", appCompileSdk);
                    rewritten = rewriteSdkNumber(rewritten, "compileSdkVersion", appCompileSdk);
                }
                // Raised only when targetSdk is positive and below MIN_RELEASE_TARGET_SDK and the
                // final compileSdk is at least that value; targetSdk then equals compileSdk.
                if (requestedTargetSdk > 0 && requestedTargetSdk < MIN_RELEASE_TARGET_SDK
                        && appCompileSdk >= MIN_RELEASE_TARGET_SDK) {
                    rewritten = rewriteSdkNumber(rewritten, "targetSdk", appCompileSdk);
                    rewritten = rewriteSdkNumber(rewritten, "targetSdkVersion", appCompileSdk);
                    log.line("normalized_target_sdk=" + requestedTargetSdk + "->"
                            + appCompileSdk + " file=" + gradleFile.getAbsolutePath());
                }
                // A namespace is inserted only when the script has no quoted namespace value. The
                // value comes from inferNamespace, and it is logged only when insertion changed
                // the text.
                String namespace = inferNamespace(project, rewritten);
                if (namespace != null && !containsNamespace(rewritten)) {
                    String withNamespace = insertNamespace(rewritten, namespace, kotlinDsl);
                    if (!withNamespace.equals(rewritten)) {
                        rewritten = withNamespace;
                        log.line("normalized_namespace=" + gradleFile.getAbsolutePath()
                                + " namespace=" + namespace);
                    }
                }
                // Runs even without a keystore; normalizeDebugKeystore returns the text unchanged
                // for a null keystore or when debug.keystore is not mentioned.
                rewritten = normalizeDebugKeystore(rewritten, debugKeystore);
                if (requirements.usesAidl) {
                    rewritten = enableAndroidBuildFeature(rewritten, "aidl", kotlinDsl);
                }
                logRequestedSdk(original, gradleFile, log);
                if (!rewritten.equals(original)) {
                    mutatedFiles.add(new ProjectFileBackup(gradleFile,
                            original.getBytes(StandardCharsets.UTF_8)));
                    writeText(gradleFile, rewritten);
                    log.line("normalized=" + gradleFile.getAbsolutePath());
                }
            } catch (IOException error) {
                log.line("sdk_normalization_failed=" + gradleFile.getAbsolutePath() + ": " + error);
            }
        }
        return mutatedFiles;
    }

    /**
     * Sets a buildFeatures flag in Groovy (aidl true) or Kotlin (aidl = true) syntax. If a
     * buildFeatures block exists, the first line after its opening brace that consists of the
     * feature and true/false is replaced; otherwise the assignment is added right after the brace.
     * Without such a block, a new one is inserted after the android { line. Without android {, the
     * text is returned unchanged.
     */
    private static String enableAndroidBuildFeature(String source, String feature, boolean kotlinDsl) {
        Matcher block = Pattern.compile("(?m)^([ \\t]*)buildFeatures\\s*\\{").matcher(source);
        String assignment = kotlinDsl ? feature + " = true" : feature + " true";
        if (block.find()) {
            Matcher existing = Pattern.compile("(?m)^\\s*" + Pattern.quote(feature)
                    + "\\s*(?:=\\s*)?(?:true|false)\\s*$").matcher(source.substring(block.end()));
            if (existing.find()) {
                int start = block.end() + existing.start();
                int end = block.end() + existing.end();
                return source.substring(0, start) + block.group(1) + "    " + assignment
                        + source.substring(end);
            }
            return source.substring(0, block.end()) + System.lineSeparator()
                    + block.group(1) + "    " + assignment + source.substring(block.end());
        }
        // The new block is indented four spaces deeper than android {, and its flag eight spaces
        // deeper.
        Matcher android = Pattern.compile("(?m)^([ \\t]*)android\\s*\\{").matcher(source);
        if (!android.find()) return source;
        String indent = android.group(1) + "    ";
        String insertion = System.lineSeparator() + indent + "buildFeatures {"
                + System.lineSeparator() + indent + "    " + assignment
                + System.lineSeparator() + indent + "}";
        return source.substring(0, android.end()) + insertion + source.substring(android.end());
    }

    /**
     * Detects namespace followed by an opening quote, with or without =, e.g. namespace 'a.b' or
     * namespace = "a.b"; a namespace set from a variable is not detected.
     */
    private static boolean containsNamespace(String source) {
        return Pattern.compile("\\bnamespace\\s*(?:=\\s*)?[\\\"']").matcher(source).find();
    }

    /**
     * Tries, in order: applicationId in the app script, then package= in
     * app/src/main/AndroidManifest.xml, then the first package declaration under
     * app/src/main/java, then app/src/main/kotlin. Returns null when none is found. Only quoted or
     * declared identifiers made of letters, digits, underscores and dots are accepted.
     */
    private static String inferNamespace(File project, String appGradle) {
        Matcher applicationId = Pattern.compile("\\bapplicationId\\s*(?:=\\s*)?[\\\"']([A-Za-z_][A-Za-z0-9_.]*)[\\\"']").matcher(appGradle);
        if (applicationId.find()) return applicationId.group(1);
        File manifest = new File(project, "app/src/main/AndroidManifest.xml");
        String manifestSource = readSilently(manifest);
        Matcher packageMatcher = Pattern.compile("\\bpackage\\s*=\\s*[\\\"']([A-Za-z_][A-Za-z0-9_.]*)[\\\"']").matcher(manifestSource);
        if (packageMatcher.find()) return packageMatcher.group(1);

        for (File source : new File[]{
                new File(project, "app/src/main/java"), new File(project, "app/src/main/kotlin")}) {
            String found = firstPackageDeclaration(source);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search in directory listing order, which the file system decides, so when there
     * are several packages any one of them may be returned.
     */
    private static String firstPackageDeclaration(File directory) {
        if (!directory.isDirectory()) return null;
        File[] files = directory.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (file.isDirectory()) {
                String nested = firstPackageDeclaration(file);
                if (nested != null) return nested;
            } else if (file.isFile() && (file.getName().endsWith(".java") || file.getName().endsWith(".kt"))) {
                // The trailing semicolon is optional, so Kotlin files match too.
                Matcher matcher = Pattern.compile("(?m)^\\s*package\\s+([A-Za-z_][A-Za-z0-9_.]*)\\s*;?")
                        .matcher(readSilently(file));
                if (matcher.find()) return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Inserts the namespace statement on the line after android {. For example, Groovy '  android
     * {' becomes '  android {', a newline, then '      namespace ...'. The replaceAll keeps the
     * line's leading whitespace and swaps the android { part for four spaces. Otherwise the
     * statement goes on the same line after an inline android {; with neither, the text is
     * unchanged.
     */
    private static String insertNamespace(String source, String namespace, boolean kotlinDsl) {
        Matcher android = Pattern.compile("(?m)^([ \\t]*android[ \\t]*\\{)").matcher(source);
        String statement = kotlinDsl ? "namespace = \"" + namespace + "\"" : "namespace '" + namespace + "'";
        if (android.find()) {
            String indent = android.group(1);
            String insertion = indent + System.lineSeparator()
                    + indent.replaceAll("[^ \\t].*$", "    ") + statement;
            return source.substring(0, android.start()) + insertion + source.substring(android.end());
        }
        Matcher inlineAndroid = Pattern.compile("\\bandroid\\s*\\{").matcher(source);
        if (inlineAndroid.find()) {
            return source.substring(0, inlineAndroid.end()) + " " + statement + " "
                    + source.substring(inlineAndroid.end());
        }
        return source;
    }

    /**
     * Rewrites only lines that contain both storeFile and debug.keystore. The text between the
     * first ( after the file call and the line's last ) becomes the quoted absolute keystore path
     * with forward slashes, e.g. storeFile file('debug.keystore') becomes storeFile
     * file("<absolute path>"). Lines without that shape are left alone.
     */
    private static String normalizeDebugKeystore(String source, File keystore) {
        if (keystore == null || !source.contains("debug.keystore")) return source;
        String target = keystore.getAbsolutePath().replace('\\', '/');
        // The -1 limit keeps trailing empty lines so the join restores the same line count; lines
        // are rejoined with the platform separator only when something changed.
        String[] lines = source.split("\\R", -1);
        boolean changed = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (!line.contains("storeFile") || !line.contains("debug.keystore")) continue;
            int fileName = line.indexOf("file", line.indexOf("storeFile"));
            int start = fileName < 0 ? -1 : line.indexOf('(', fileName + 4);
            int end = line.lastIndexOf(')');
            if (start < 0 || end <= start) continue;
            lines[i] = line.substring(0, start + 1) + "\"" + target + "\"" + line.substring(end);
            changed = true;
        }
        return changed ? String.join(System.lineSeparator(), lines) : source;
    }

    /**
     * Handles the two jars shipped in the app assets. Their implementation declarations are
     * removed from the Groovy app/build.gradle only, not from Kotlin DSL scripts. Each jar is then
     * copied into app/libs as artifact-version.jar, e.g. okhttp-3.14.9.jar, unless a non-empty
     * copy already exists. okio is also installed whenever okhttp is required. Copied jars are
     * recorded with null bytes so restoration deletes them; pre-existing jars stay in place.
     */
    private static List<ProjectFileBackup> prepareBundledDependencies(Context context, File project,
                                              BuildToolchainResolver.Requirements requirements,
                                              BuildLog log) {
        List<ProjectFileBackup> mutatedFiles = new ArrayList<>();
        File libs = new File(new File(project, "app"), "libs");
        String[] dependencies = {
                "com.squareup.okhttp3:okhttp:3.14.9",
                "com.squareup.okio:okio:1.17.2"
        };
        File build = new File(new File(project, "app"), "build.gradle");
        if (build.isFile()) {
            try {
                String source = readText(build);
                String patched = source;
                for (String dependency : dependencies) {
                    if (!requirements.dependencies.contains(dependency)) continue;
                    String escaped = Pattern.quote(dependency);
                    // Removes whole lines of the form implementation 'group:artifact:version'
                    // (single or double quotes) together with their line break; declarations
                    // written in other shapes, such as with parentheses, are kept.
                    patched = patched.replaceAll("(?m)^\\s*implementation\\s*[\\\"']"
                            + escaped + "[\\\"']\\s*$\\R?", "");
                }
                if (!patched.equals(source)) {
                    mutatedFiles.add(new ProjectFileBackup(build, source.getBytes(StandardCharsets.UTF_8)));
                    writeText(build, patched);
                    log.line("bundled_dependency_declarations_removed="
                            + build.getAbsolutePath());
                }
            } catch (IOException error) {
                log.line("bundled_dependency_declarations_failed=" + error);
            }
        }
        for (String dependency : dependencies) {
            if (!requirements.dependencies.contains(dependency)
                    && !(("com.squareup.okio:okio:1.17.2".equals(dependency))
                    && requirements.dependencies.contains("com.squareup.okhttp3:okhttp:3.14.9"))) continue;
            // split with limit 3 yields group, artifact and version.
            String[] parts = dependency.split(":", 3);
            String fileName = parts[1] + "-" + parts[2] + ".jar";
            File output = new File(libs, fileName);
            if (output.isFile() && output.length() > 0L) {
                log.line("bundled_dependency=already_present:" + output.getAbsolutePath());
                continue;
            }
            try {
                InputStream input = context.getAssets().open("build-dependencies/" + fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[65536];
                    // The whole asset is buffered before the backup entry is added and the file is
                    // written, so a failed read leaves neither a backup nor a partial jar.
                    for (int count; (count = input.read(buffer)) >= 0; ) bytes.write(buffer, 0, count);
                    mutatedFiles.add(new ProjectFileBackup(output, null));
                    writeBytes(output, bytes.toByteArray());
                    log.line("bundled_dependency=installed:" + dependency);
                } finally {
                    input.close();
                }
            } catch (IOException error) {
                log.line("bundled_dependency_failed=" + dependency + ':' + error);
            }
        }
        return mutatedFiles;
    }

    /**
     * Matches only the exact coordinates handled by prepareBundledDependencies; other versions of
     * the same libraries are not treated as bundled.
     */
    private static boolean isBundledDependency(String dependency) {
        return "com.squareup.okhttp3:okhttp:3.14.9".equals(dependency)
                || "com.squareup.okio:okio:1.17.2".equals(dependency);
    }

    /**
     * Strips android.annotation NonNull/Nullable usage from Java sources under app/src/main/java.
     */
    private static List<ProjectFileBackup> prepareJavaSourceCompatibility(File project, BuildLog log) {
        List<ProjectFileBackup> backups = new ArrayList<>();
        rewriteLegacyPlatformAnnotations(new File(project, "app/src/main/java"), backups, log);
        return backups;
    }

    /**
     * Normalises files under app/src/main/res that carry a .png name.
     */
    private static List<ProjectFileBackup> prepareAndroidResourceCompatibility(File project,
                                                                                BuildLog log) {
        List<ProjectFileBackup> backups = new ArrayList<>();
        repairDisguisedPngResources(new File(project, "app/src/main/res"), backups, log);
        return backups;
    }

    /**
     * Adds android:exported to manifest components that have intent filters; returns one backup
     * when the manifest changed.
     */
    private static List<ProjectFileBackup> prepareManifestCompatibility(File project,
                                                                        BuildLog log) {
        List<ProjectFileBackup> backups = new ArrayList<>();
        File manifest = new File(project, "app/src/main/AndroidManifest.xml");
        if (!manifest.isFile()) return backups;
        try {
            byte[] raw = Files.readAllBytes(manifest.toPath());
            String original = new String(raw, StandardCharsets.UTF_8);
            String updated = addMissingExportedAttributes(original);
            if (!updated.equals(original)) {
                backups.add(new ProjectFileBackup(manifest, raw));
                writeText(manifest, updated);
                log.line("normalized_manifest_exported=" + manifest.getAbsolutePath());
            }
        } catch (IOException error) {
            log.line("manifest_normalization_failed=" + manifest.getAbsolutePath()
                    + ": " + error);
        }
        return backups;
    }

    /**
     * Matches activity, activity-alias, service and receiver elements that have a closing tag,
     * case-insensitively. Group 2 is the attributes, group 3 the > (the lookbehind rejects a
     * self-closing />), and group 4 the body up to the matching close tag. When the body contains
     * an intent-filter and the attributes lack android:exported, android:exported="true" is
     * appended. Self-closing elements, providers and components already marked exported are copied
     * unchanged.
     */
    private static String addMissingExportedAttributes(String manifest) {
        Matcher component = Pattern.compile(
                        "(?is)<(activity|activity-alias|service|receiver)\\b([^>]*)((?<!/)>)(.*?</\\1\\s*>)")
                .matcher(manifest);
        StringBuffer output = new StringBuffer();
        while (component.find()) {
            String attributes = component.group(2);
            String body = component.group(4);
            boolean hasFilter = body.toLowerCase(Locale.ROOT).contains("<intent-filter");
            boolean hasExported = Pattern.compile("(?i)\\bandroid:exported\\s*=")
                    .matcher(attributes).find();
            String replacement = component.group(0);
            if (hasFilter && !hasExported) {
                replacement = "<" + component.group(1) + attributes
                        + " android:exported=\"true\"" + component.group(3)
                        + body;
            }
            // quoteReplacement keeps $ and backslashes in the manifest text from being read as
            // group references.
            component.appendReplacement(output, Matcher.quoteReplacement(replacement));
        }
        component.appendTail(output);
        return output.toString();
    }

    /**
     * Recursively inspects files named *.png, except nine-patch *.9.png. A valid PNG stays as it
     * is, and a PNG with broken structure becomes the transparent placeholder. Base64 PNG text is
     * decoded in place. JPEG, WebP and XML-like content moves to the same stem with a matching
     * extension, and SVG is first turned into a vector drawable. Anything else, or a move that
     * cannot happen, falls back to the placeholder. Each change records backups so build() can
     * undo it.
     */
    private static void repairDisguisedPngResources(File path, List<ProjectFileBackup> backups,
                                                    BuildLog log) {
        if (path == null || !path.exists()) return;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children)
                    repairDisguisedPngResources(child, backups, log);
            }
            return;
        }
        String name = path.getName().toLowerCase(Locale.ROOT);
        // Names are lowercased for the extension checks, so IMAGE.PNG is included.
        if (!name.endsWith(".png") || name.endsWith(".9.png")) return;
        byte[] raw;
        try {
            raw = Files.readAllBytes(path.toPath());
        } catch (IOException error) {
            log.line("resource_probe_failed=" + path.getAbsolutePath() + ": " + error);
            return;
        }
        if (hasPrefix(raw, PNG_SIGNATURE)) {
            if (!isValidPng(raw)) {
                backups.add(new ProjectFileBackup(path, raw));
                try {
                    // Replace the damaged PNG with a 1 px transparent placeholder; the original is kept for restoration.
                    writeBytes(path, TRANSPARENT_PNG);
                    log.line("normalized_resource=corrupt_png file=" + path.getAbsolutePath());
                } catch (IOException error) {
                    log.line("resource_normalization_failed=" + path.getAbsolutePath() + ": " + error);
                }
            }
            return;
        }
        byte[] pngPayload = decodePngDataUri(raw);
        if (pngPayload != null) {
            backups.add(new ProjectFileBackup(path, raw));
            try {
                writeBytes(path, pngPayload);
                log.line("normalized_resource=base64_png file=" + path.getAbsolutePath());
            } catch (IOException error) {
                log.line("resource_normalization_failed=" + path.getAbsolutePath() + ": " + error);
            }
            return;
        }
        String extension = null;
        byte[] replacement = raw;
        if (isJpeg(raw)) {
            extension = ".jpg";
        } else if (isWebp(raw)) {
            extension = ".webp";
        } else {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("<?xml") || text.startsWith("<vector") || text.startsWith("<selector")
                    || text.startsWith("<shape") || text.startsWith("<layer-list") || text.startsWith("<animated-")) {
                extension = ".xml";
            } else if (text.startsWith("<svg") || text.contains("<svg")) {
                extension = ".xml";
                replacement = svgToAndroidVector(text).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (extension != null) {
            // Drops the four-character .png suffix from the original name, e.g. icon.PNG gives
            // icon, which then becomes icon.jpg.
            String stem = path.getName().substring(0, path.getName().length() - 4);
            File replacementFile = new File(path.getParentFile(), stem + extension);
            // When a file with the target name already exists, no move is attempted and the code
            // falls through to the placeholder.
            if (!replacementFile.exists()) {
                // The original is recorded with its bytes and the new file with null, so
                // restoration recreates the .png and deletes the added file.
                backups.add(new ProjectFileBackup(path, raw));
                backups.add(new ProjectFileBackup(replacementFile, null));
                try {
                    writeBytes(replacementFile, replacement);
                    // If the original cannot be deleted, the new file is removed again and the
                    // placeholder path below runs, recording another backup of the same original.
                    if (!path.delete()) throw new IOException("cannot remove temporary source name");
                    log.line("normalized_resource=" + extension.substring(1) + " file=" + path.getAbsolutePath());
                    return;
                } catch (IOException error) {
                    log.line("resource_rename_failed=" + path.getAbsolutePath() + ": " + error);
                    runCatchingDelete(replacementFile);
                }
            }
        }
        // Reached for unrecognised content and for moves that failed or were blocked; the original
        // bytes are backed up before the placeholder overwrites them.
        backups.add(new ProjectFileBackup(path, raw));
        try {
            writeBytes(path, TRANSPARENT_PNG);
            log.line("normalized_resource=placeholder_png file=" + path.getAbsolutePath());
        } catch (IOException error) {
            log.line("resource_normalization_failed=" + path.getAbsolutePath() + ": " + error);
        }
    }

    /**
     * Best-effort delete used after a failed move; its result and any exception are ignored.
     */
    private static void runCatchingDelete(File file) {
        try {
            if (file != null) file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * False for null input or input shorter than the prefix; otherwise compares byte by byte.
     */
    private static boolean hasPrefix(byte[] raw, byte[] prefix) {
        if (raw == null || raw.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (raw[i] != prefix[i]) return false;
        return true;
    }

    /**
     * Walks the chunk list after the signature. Each chunk is a 4-byte big-endian length, a 4-byte
     * type, the data and a CRC-32 over type plus data. The PNG is valid only when every CRC
     * matches, an IHDR of length 13 and an empty IEND were seen, and IEND ends at the last byte.
     * The IDAT data must also be non-empty and within 64 MiB, and inflate to between 1 byte and
     * 256 MiB. Any exception means invalid.
     */
    private static boolean isValidPng(byte[] raw) {
        if (!hasPrefix(raw, PNG_SIGNATURE)) return false;
        int offset = PNG_SIGNATURE.length;
        boolean ihdr = false;
        boolean iend = false;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try {
            // 12 bytes is the smallest possible chunk: length, type and CRC with empty data.
            while (offset + 12 <= raw.length) {
                long longLength = readUnsignedInt(raw, offset);
                // A length above Integer.MAX_VALUE cannot index the array.
                if (longLength > Integer.MAX_VALUE) return false;
                int chunkLength = (int) longLength;
                int type = offset + 4;
                int data = offset + 8;
                int crc = data + chunkLength;
                // Rejects chunks whose data plus CRC would run past the end, e.g. a declared
                // length of 100 when only 50 bytes remain.
                if (chunkLength < 0 || crc + 4 > raw.length) return false;
                CRC32 checksum = new CRC32();
                checksum.update(raw, type, chunkLength + 4);
                if (checksum.getValue() != readUnsignedInt(raw, crc)) return false;
                String chunkType = new String(raw, type, 4, StandardCharsets.US_ASCII);
                // A later IHDR overwrites the flag, so only the last one's length counts.
                if ("IHDR".equals(chunkType)) ihdr = chunkLength == 13;
                if ("IDAT".equals(chunkType)) {
                    if (compressed.size() + chunkLength > MAX_PNG_COMPRESSED_BYTES) return false;
                    compressed.write(raw, data, chunkLength);
                }
                if ("IEND".equals(chunkType)) {
                    // Stopping at IEND means any trailing bytes leave offset short of raw.length,
                    // which the check after the loop rejects.
                    iend = chunkLength == 0;
                    offset = crc + 4;
                    break;
                }
                offset = crc + 4;
            }
        } catch (Throwable error) {
            return false;
        }
        // offset must equal raw.length, so a file that ends mid-chunk or never reaches IEND fails
        // here.
        if (!ihdr || !iend || compressed.size() == 0 || offset != raw.length) return false;
        try {
            // The IDAT payloads are concatenated and inflated as one zlib stream; only the
            // inflated size is checked, not the pixel layout.
            InflaterInputStream inflate = new InflaterInputStream(new ByteArrayInputStream(compressed.toByteArray()));
            byte[] buffer = new byte[8192];
            long total = 0L;
            for (int count; (count = inflate.read(buffer)) >= 0; ) {
                total += count;
                if (total > MAX_PNG_INFLATED_BYTES) return false;
            }
            inflate.close();
            return total > 0L;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Big-endian 32-bit read as a non-negative long, e.g. bytes 00 00 00 0D give 13 and FF FF FF
     * FF give 4294967295.
     */
    private static long readUnsignedInt(byte[] raw, int offset) {
        return ((long) (raw[offset] & 0xff) << 24)
                | ((long) (raw[offset + 1] & 0xff) << 16)
                | ((long) (raw[offset + 2] & 0xff) << 8)
                | (long) (raw[offset + 3] & 0xff);
    }

    /**
     * JPEG start-of-image marker FF D8, followed by the FF of the next marker.
     */
    private static boolean isJpeg(byte[] raw) {
        return raw.length >= 3 && (raw[0] & 0xff) == 0xff
                && (raw[1] & 0xff) == 0xd8 && (raw[2] & 0xff) == 0xff;
    }

    /**
     * A RIFF container whose form type at bytes 8..11 is WEBP; the size field at bytes 4..7 is not
     * checked.
     */
    private static boolean isWebp(byte[] raw) {
        return raw.length >= 12 && raw[0] == 'R' && raw[1] == 'I'
                && raw[2] == 'F' && raw[3] == 'F' && raw[8] == 'W'
                && raw[9] == 'E' && raw[10] == 'B' && raw[11] == 'P';
    }

    /** Decodes base64 PNG text or a PNG data URL; returns null when the content is neither. */
    private static byte[] decodePngDataUri(byte[] raw) {
        // For a data URL the payload is everything after the first comma. The MIME decoder ignores
        // line breaks inside the text, and the result is kept only if it starts with the PNG
        // signature.
        String text = new String(raw, StandardCharsets.US_ASCII).trim();
        int comma = text.indexOf(',');
        String payload;
        if (text.startsWith("data:image/png;base64,") && comma >= 0) {
            payload = text.substring(comma + 1);
        } else if (text.startsWith("iVBOR")) {
            payload = text;
        } else {
            return null;
        }
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(payload);
            return hasPrefix(decoded, PNG_SIGNATURE) ? decoded : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Builds a minimal vector drawable from SVG text. The viewport comes from the third and fourth
     * viewBox numbers (viewBox 0 0 48 32 gives 48.0 by 32.0), defaulting to 24 by 24 when the
     * viewBox is missing, malformed or non-numeric. Each <path> with a d attribute becomes one
     * path; a missing, empty or currentColor fill becomes #FF000000, and none becomes #00000000.
     * Only path elements are read, and the drawable size is always 24dp.
     */
    private static String svgToAndroidVector(String svg) {
        String viewBox = firstGroup(svg, "(?is)\\bviewBox\\s*=\\s*[\"']([^\"']+)[\"']");
        float width = 24f;
        float height = 24f;
        if (viewBox != null) {
            String[] parts = viewBox.trim().split("[ ,]+");
            if (parts.length == 4) {
                try { width = Float.parseFloat(parts[2]); height = Float.parseFloat(parts[3]); }
                catch (NumberFormatException ignored) {}
            }
        }
        StringBuilder paths = new StringBuilder();
        Matcher matcher = Pattern.compile("(?is)<path\\b([^>]*)/?>").matcher(svg);
        while (matcher.find()) {
            String attrs = matcher.group(1);
            String data = firstGroup(attrs, "(?is)\\bd\\s*=\\s*[\"']([^\"']+)[\"']");
            if (data == null || data.trim().isEmpty()) continue;
            String fill = firstGroup(attrs, "(?is)\\bfill\\s*=\\s*[\"']([^\"']+)[\"']");
            if (fill == null || fill.trim().isEmpty() || "currentColor".equalsIgnoreCase(fill.trim())) fill = "#FF000000";
            if ("none".equalsIgnoreCase(fill.trim())) fill = "#00000000";
            paths.append("    <path android:fillColor=\"").append(xmlEscape(fill.trim()))
                    .append("\" android:pathData=\"").append(xmlEscape(data.trim())).append("\" />\n");
        }
        // With no usable path, one transparent rectangle over the whole viewport is emitted so the
        // vector still contains a path, e.g. M0,0h24.0v24.0h-24.0z.
        if (paths.length() == 0) paths.append("    <path android:fillColor=\"#00000000\" android:pathData=\"M0,0h")
                .append(width).append("v").append(height).append("h-").append(width).append("z\" />\n");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:width=\"24dp\" android:height=\"24dp\"\n"
                + "    android:viewportWidth=\"" + width + "\" android:viewportHeight=\"" + height + "\">\n"
                + paths + "</vector>\n";
    }

    /**
     * Returns group 1 of the first match, or null.
     */
    private static String firstGroup(String source, String expression) {
        Matcher matcher = Pattern.compile(expression).matcher(source);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped twice; apostrophes are
     * left as they are because the output uses double-quoted attributes.
     */
    private static String xmlEscape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void rewriteLegacyPlatformAnnotations(File path,
                                                          List<ProjectFileBackup> backups,
                                                          BuildLog log) {
        if (path == null || !path.exists()) return;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children == null) return;
            for (File child : children) rewriteLegacyPlatformAnnotations(child, backups, log);
            return;
        }
        if (!path.getName().endsWith(".java")) return;
        try {
            byte[] raw = Files.readAllBytes(path.toPath());
            String original = new String(raw, StandardCharsets.UTF_8);
            if (!original.contains("android.annotation.NonNull")
                    && !original.contains("android.annotation.Nullable")) return;
            String updated = original
                    .replaceAll("(?m)^\\s*import\\s+android\\.annotation\\."
                            + "(?:NonNull|Nullable)\\s*;\\s*\\R?", "")
                    .replaceAll("@(NonNull|Nullable)\\s+", "");
            if (!updated.equals(original)) {
                backups.add(new ProjectFileBackup(path, raw));
                writeText(path, updated);
                log.line("java_source_compatibility=platform_annotations:"
                        + path.getAbsolutePath());
            }
        } catch (IOException error) {
            log.line("java_source_compatibility_failed=" + path.getAbsolutePath()
                    + ':' + error);
        }
    }

    /**
     * Returns a debug keystore at build/.android/debug.keystore under the app's files directory.
     * It tries an existing non-empty file first, then a copy of the build-keystore asset, then
     * generation with the bundled keytool. Null means none could be produced. The file persists
     * across builds and is not part of the project backups.
     */
    private static File ensureDebugKeystore(Context context, BuildEnvironment environment,
                                            BuildLog log) {
        File keystore = new File(context.getFilesDir(), "build/.android/debug.keystore");
        if (keystore.isFile() && keystore.length() > 0L) {
            log.line("debug_keystore=ready:" + keystore.getAbsolutePath());
            return keystore;
        }
        try (InputStream asset = context.getAssets().open("build-keystore/debug.keystore")) {
            keystore.getParentFile().mkdirs();
            // The asset copy overwrites any empty file left by an earlier attempt.
            try (OutputStream output = new FileOutputStream(keystore, false)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = asset.read(buffer)) >= 0; ) output.write(buffer, 0, count);
            }
            if (keystore.isFile() && keystore.length() > 0L) {
                log.line("debug_keystore=asset:" + keystore.getAbsolutePath());
                return keystore;
            }
        } catch (IOException error) {
            log.line("debug_keystore_asset_failed=" + error.getMessage());
        }
        File keytool = new File(environment.getJavaHome(), "bin/keytool");
        if (!keytool.isFile()) {
            log.line("debug_keystore=missing_keytool:" + keytool.getAbsolutePath());
            return null;
        }
        keystore.getParentFile().mkdirs();
        try {
            // Generates an RSA key with the usual Android debug values: store and key password
            // android, alias AndroidDebugKey, validity 10000 days. -noprompt keeps keytool from
            // waiting for input.
            ProcessBuilder builder = new ProcessBuilder(keytool.getAbsolutePath(),
                    "-genkeypair", "-keystore", keystore.getAbsolutePath(),
                    "-storepass", "android", "-alias", "AndroidDebugKey",
                    "-keypass", "android",
                    "-dname", "CN=Android Debug,O=Android,C=US",
                    "-keyalg", "RSA", "-validity", "10000", "-noprompt")
                    .redirectErrorStream(true);
            // keytool runs with the environment map from BuildEnvironment, the same one whose
            // JAVA_HOME, ANDROID_HOME, LD_LIBRARY_PATH and PATH entries build() logs.
            builder.environment().putAll(environment.processEnvironment());
            Process process = builder.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Output is drained fully before waitFor so a full pipe cannot stall the child; stderr
            // arrives here too because of redirectErrorStream.
            for (int count; (count = process.getInputStream().read(buffer)) >= 0;) {
                output.write(buffer, 0, count);
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            log.line("debug_keystore_create_exit=" + exitCode
                    + (text.trim().isEmpty() ? "" : ", output=" + text.trim()));
            // Success needs both exit code 0 and the keystore file present.
            return exitCode == 0 && keystore.isFile() ? keystore : null;
        } catch (Exception error) {
            log.line("debug_keystore_create_failed=" + error);
            return null;
        }
    }

    /**
     * Forces one AGP version in three textual forms. The first is the plugins DSL, id
     * 'com.android.application' version 'x' or id("...") version "...". The second is any other
     * com.android.application ... version 'x' form, and the third the classpath coordinate, e.g.
     * com.android.tools.build:gradle:7.4.2 becomes gradle:8.2.2. quoteReplacement keeps $ or \ in
     * the version from being read as replacement syntax.
     */
    private static String normalizeAndroidGradlePlugin(String source, String maximumVersion) {
        return source
                .replaceAll("(?m)(id\\s*(?:\\(\\s*)?[\\\"']com\\.android\\.application[\\\"']\\s*\\)?\\s+version\\s*[\\\"'])"
                        + "([^\\\"']+)([\\\"'])", "$1" + Matcher.quoteReplacement(maximumVersion) + "$3")
                .replaceAll("(?m)(com\\.android\\.application[\\\"')]*\\s+version\\s*[\\\"'])([^\\\"']+)([\\\"'])",
                "$1" + Matcher.quoteReplacement(maximumVersion) + "$3")
                .replaceAll("(?m)(com\\.android\\.tools\\.build:gradle:)([^\\\"'\\s]+)",
                "$1" + Matcher.quoteReplacement(maximumVersion));
    }

    /**
     * Replaces the number after every literal occurrence of the property, with or without =, e.g.
     * rewriteSdkNumber("targetSdk 30", "targetSdk", 34) gives targetSdk 34; values taken from
     * variables are not matched.
     */
    private static String rewriteSdkNumber(String source, String property, int version) {
        return source.replaceAll("(?m)(\\b" + Pattern.quote(property) + "\\s*(?:=\\s*)?)"
                + "(\\d+)", "$1" + version);
    }

    /**
     * First compileSdk or compileSdkVersion literal in the text, or 0 when none is present.
     */
    private static int requestedSdkNumber(String source) {
        Matcher matcher = Pattern.compile("\\bcompileSdk(?:Version)?\\s*(?:=\\s*)?(\\d+)").matcher(source);
        return matcher.find() ? parseVersion(matcher.group(1)) : 0;
    }

    private static int requestedTargetSdkNumber(String source) {
        Matcher matcher = Pattern.compile("\\btargetSdk(?:Version)?\\s*(?:=\\s*)?(\\d+)").matcher(source);
        return matcher.find() ? parseVersion(matcher.group(1)) : 0;
    }

    /**
     * Every literal buildToolsVersion is replaced and requoted for the DSL: double quotes for
     * .kts, single quotes for Groovy. Without one, the statement goes on the line after a
     * line-leading android {, indented four spaces beyond it, or else right after an inline
     * android {. Without android {, the text is unchanged.
     */
    private static String normalizeBuildToolsVersion(String source, String replacement,
                                                     boolean kotlinDsl) {
        Matcher matcher = Pattern.compile("(?m)(\\bbuildToolsVersion\\s*(?:=\\s*)?)"
                + "[\\\"']([^\\\"']+)[\\\"']").matcher(source);
        if (matcher.find()) {
            String quote = kotlinDsl ? "\"" : "'";
            return matcher.replaceAll("$1" + Matcher.quoteReplacement(
                    quote + replacement + quote));
        }
        Matcher android = Pattern.compile("(?m)^([ \\t]*android[ \\t]*\\{)").matcher(source);
        if (!android.find()) {
            Matcher inlineAndroid = Pattern.compile("\\bandroid\\s*\\{").matcher(source);
            if (!inlineAndroid.find()) return source;
            return source.substring(0, inlineAndroid.end()) + " " + (kotlinDsl
                    ? "buildToolsVersion = \"" + replacement + "\""
                    : "buildToolsVersion '" + replacement + "'")
                    + " " + source.substring(inlineAndroid.end());
        }
        String prefix = android.group(1);
        int indentEnd = 0;
        // Counts the leading spaces and tabs of the matched line, e.g. '    android {' gives an
        // indent of four spaces.
        while (indentEnd < prefix.length()
                && (prefix.charAt(indentEnd) == ' ' || prefix.charAt(indentEnd) == '\t')) {
            indentEnd++;
        }
        String indent = prefix.substring(0, indentEnd);
        String statement = kotlinDsl
                ? "buildToolsVersion = \"" + replacement + "\""
                : "buildToolsVersion '" + replacement + "'";
        // quoteReplacement keeps the inserted text literal, and replaceFirst changes only the
        // first android { match.
        return android.replaceFirst(Matcher.quoteReplacement(prefix + System.lineSeparator()
                + indent + "    " + statement + System.lineSeparator()));
    }

    /**
     * Logs the project's own build-tools and compileSdk requests from the unmodified script; a
     * missing buildToolsVersion is reported as the implicit AGP default.
     */
    private static void logRequestedSdk(String source, File file, BuildLog log) {
        Matcher build = Pattern.compile("\\bbuildToolsVersion\\s*(?:=\\s*)?"
                + "[\\\"']([^\\\"']+)[\\\"']").matcher(source);
        if (build.find()) {
            log.line("requested_build_tools=" + build.group(1) + " file=" + file.getName());
        } else {
            log.line("requested_build_tools=<implicit AGP default> file=" + file.getName());
        }
        Matcher compile = Pattern.compile("\\bcompileSdk(?:Version)?\\s*(?:=\\s*)?(\\d+)").matcher(source);
        if (compile.find()) {
            log.line("requested_compile_sdk=" + compile.group(1) + " file=" + file.getName());
        }
    }

    /**
     * Prefers a plugins-DSL version over a classpath coordinate, and logs nothing when neither
     * appears.
     */
    private static void logRequestedAgp(String source, File file, BuildLog log) {
        Matcher plugin = Pattern.compile("com\\.android\\.application[\\\"')]*\\s+version\\s*"
                + "[\\\"']([^\\\"']+)[\\\"']").matcher(source);
        Matcher classpath = Pattern.compile("com\\.android\\.tools\\.build:gradle:([^\\\"'\\s]+)")
                .matcher(source);
        if (plugin.find()) {
            log.line("requested_agp=" + plugin.group(1) + " file=" + file.getName());
        } else if (classpath.find()) {
            log.line("requested_agp=" + classpath.group(1) + " file=" + file.getName());
        }
    }


    /**
     * Lists installed versions. For build-tools, these are directory names of two to four
     * dot-separated numbers such as 34.0.0. For platforms, they are android-N directories with a
     * usable android.jar, returned as N. Sorting compares only the major number and is stable, so
     * 34.0.0 and 34.0.4 keep the order listFiles gave them. A missing directory yields an empty
     * list.
     */
    private static List<String> versionDirectories(File directory, boolean platform) {
        List<String> result = new ArrayList<>();
        File[] children = directory.listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (!child.isDirectory()) continue;
            String name = child.getName();
            if (platform ? name.matches("android-\\d+")
                    && isUsableAndroidJar(new File(child, "android.jar"))
                    : name.matches("\\d+(?:\\.\\d+){1,3}")) {
                result.add(platform ? name.substring("android-".length()) : name);
            }
        }
        Collections.sort(result, new Comparator<String>() {
            @Override public int compare(String left, String right) {
                return Integer.compare(parseVersion(left), parseVersion(right));
            }
        });
        return result;
    }

    /**
     * Parses the part before the first dot, e.g. 34.0.0 gives 34 and 33 gives 33; non-numeric
     * input gives 0.
     */
    private static int parseVersion(String version) {
        int dot = version.indexOf('.');
        String major = dot >= 0 ? version.substring(0, dot) : version;
        try { return Integer.parseInt(major); } catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Highest platform at or below 34, else the highest installed, else 0 for an empty list; e.g.
     * [33, 35] gives 33 and [35] gives 35.
     */
    private static int selectCompileSdk(List<String> versions) {
        int highest = 0;
        int highestBundled = 0;
        for (String version : versions) {
            int number = parseVersion(version);
            highest = Math.max(highest, number);
            if (number <= BUNDLED_MAX_COMPILE_SDK) {
                highestBundled = Math.max(highestBundled, number);
            }
        }
        return highestBundled > 0 ? highestBundled : highest;
    }

    /**
     * Keeps the requested version when it is installed and usable. Otherwise it walks the
     * ascending list and takes the last usable version with major at most 34. Failing that, it
     * takes the last usable version of any major, then the last listed one even if unusable. Null
     * comes back only when nothing is installed. Usable means aapt2, and aidl when required, are
     * ELF binaries.
     */
    private static String selectBuildToolsVersion(File buildTools, List<String> versions,
                                                  String requested, boolean requiresAidl) {
        if (requested != null && versions.contains(requested)
                && isUsableMobileBuildTools(new File(buildTools, requested), requiresAidl)) {
            return requested;
        }
        String highestBundled = null;
        String highest = null;
        // Prefer the newest usable build-tools within the bundled major version.
        for (String version : versions) {
            if (!isUsableMobileBuildTools(new File(buildTools, version), requiresAidl)) continue;
            if (parseVersion(version) <= BUNDLED_MAX_BUILD_TOOLS_MAJOR) highestBundled = version;
            highest = version;
        }
        if (highestBundled != null) return highestBundled;
        if (highest != null) return highest;
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    private static boolean isUsableMobileBuildTools(File buildTools, boolean requiresAidl) {
        if (!isElfFile(new File(buildTools, "aapt2"))) return false;
        return !requiresAidl || isElfFile(new File(buildTools, "aidl"));
    }


    /**
     * Checks the four-byte ELF magic 0x7F 'E' 'L' 'F'; files shorter than four bytes, or
     * unreadable ones, count as not ELF.
     */
    private static boolean isElfFile(File binary) {
        if (!binary.isFile() || binary.length() < 4L) return false;
        try (FileInputStream input = new FileInputStream(binary)) {
            return input.read() == 0x7f
                    && input.read() == 'E'
                    && input.read() == 'L'
                    && input.read() == 'F';
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * An android.jar counts as usable when it is at least 1024 bytes and opens as a zip containing
     * a java/lang/Object.class entry.
     */
    private static boolean isUsableAndroidJar(File jar) {
        if (!jar.isFile() || jar.length() < 1024L) return false;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar)) {
            return zip.getEntry("java/lang/Object.class") != null;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Reads up to the length reported when the file is opened and decodes it as UTF-8; if the file
     * shrinks during the read, only the bytes actually read are decoded.
     */
    private static String readText(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count <= 0) break;
                offset += count;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        }
    }

    /**
     * Truncates and overwrites; unlike writeBytes, it does not create parent directories.
     */
    private static void writeText(File file, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates missing parent directories first, e.g. app/libs for a bundled jar.
     */
    private static void writeBytes(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(bytes);
        }
    }

    /**
     * Replays backups in list order: null bytes delete the file, otherwise the saved bytes are
     * written back. Errors are logged per file and do not stop the remaining restores.
     */
    private static void restoreProjectFiles(List<ProjectFileBackup> backups, BuildLog log) {
        for (ProjectFileBackup backup : backups) {
            try {
                if (backup.bytes == null) {
                    backup.file.delete();
                    log.line("removed_temporary=" + backup.file.getAbsolutePath());
                    continue;
                }
                writeBytes(backup.file, backup.bytes);
                log.line("restored=" + backup.file.getAbsolutePath());
            } catch (IOException error) {
                log.line("restore_failed=" + backup.file.getAbsolutePath()
                        + ": " + error);
            }
        }
    }

    /**
     * Reads the first 20 header bytes and reports machine and class, e.g. AArch64/class-2.
     * e_machine sits at bytes 18–19 and is read little-endian; 183, 62 and 40 are the standard ELF
     * codes for AArch64, x86-64 and ARM. Byte 4 is the ELF class, 1 for 32-bit and 2 for 64-bit. A
     * first read shorter than 20 bytes gives short.
     */
    private static String readElfHeader(File binary) {
        try (FileInputStream input = new FileInputStream(binary)) {
            byte[] header = new byte[20];
            if (input.read(header) < header.length) return "short";
            if (header[0] != 0x7f || header[1] != 'E'
                    || header[2] != 'L' || header[3] != 'F') return "not-elf";
            int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
            String architecture = machine == 183 ? "AArch64"
                    : (machine == 62 ? "x86_64"
                    : (machine == 40 ? "ARM" : "machine-" + machine));
            return architecture + "/class-" + (header[4] & 0xff);
        } catch (IOException error) {
            return "read-error";
        }
    }

    /**
     * Permission bits including setuid, setgid and sticky, printed in octal, e.g. 755; unknown
     * when stat fails.
     */
    private static String fileMode(File file) {
        try {
            return Integer.toOctalString(
                    android.system.Os.stat(file.getAbsolutePath()).st_mode & 07777);
        } catch (android.system.ErrnoException error) {
            return "unknown";
        }
    }
}
