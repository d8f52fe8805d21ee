/*
 * Provisions and refreshes a private Flutter toolchain for building Android apps on the device
 * itself: the Flutter SDK, a JDK, Gradle and an Android SDK with ARM64 build tools, all under the
 * app's files directory. Each path resolver prefers an extension payload or the shared Android
 * build environment and falls back to a private directory below base(). ensureProvisioned checks
 * an in-process flag, then a marker file with a full self-check, and either only rewrites
 * wrappers, patches and env.sh or installs each missing component in a fixed order. commandSpec
 * and prepareProject depend on env.sh and the installed Gradle launcher, so they fail until
 * ensureProvisioned has completed.
 */
package com.pelvavo.mobile.runtime

import android.content.Context
import android.os.SystemClock
import com.pelvavo.mobile.data.BuildEnvironmentAccess
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.StudioLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

/**
 * Provisions the native Flutter toolchain (Flutter SDK, JDK, Gradle and the
 * Android SDK) used for Android-host builds, preferring the shared Java
 * Android build environment where it is available.
 */
object FlutterHostRuntime {
    /**
     * These versions appear in resolved paths, sdkmanager package names, marker text and log
     * lines, so changing one changes which directories the self-checks expect.
     */
    private const val GRADLE_VERSION = "9.1.0"
    private const val PLATFORM_VERSION = "36"
    private const val BUILD_TOOLS_VERSION = "35.0.1"

    /**
     * Compared byte for byte with the content of .host-ok; any change to this string sends every
     * existing install through the slower verify-and-refresh path once.
     */
    private const val PROVISION_MARKER = "flutter-host-v4\n"
    /**
     * Process-wide shortcut: once true, ensureProvisioned returns without touching the filesystem,
     * so files removed later are only noticed after the process restarts.
     */
    @Volatile private var processReady = false

    /**
     * Root of every private component, wrapper, marker and staging file; all other private paths
     * are resolved from here.
     */
    fun base(context: Context): File = context.filesDir.resolve("flutter-host")

    private fun tempDirectory(context: Context): File = base(context).resolve("tmp")

    /**
     * Creates the directory on demand and throws if it cannot be created; every caller that builds
     * JVM arguments or environments gets the directory created as a side effect.
     */
    private fun ensureTempDirectory(context: Context): File =
        tempDirectory(context).also { directory ->
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("无法创建 Flutter 临时目录：${directory.absolutePath}")
        }
    }
    /**
     * Used as HOME, user.home and the parent of the Gradle, Android and pub caches, so tool state
     * stays out of the real home directory.
     */
    private fun home(context: Context): File = base(context).resolve("home")
    /**
     * Holds the generated wrappers and busybox applets; writeEnvironment puts it first on PATH so
     * these names shadow anything else.
     */
    private fun bin(context: Context): File = base(context).resolve("bin")

    /**
     * Built on every call from the base arguments plus the private tmpdir and user.home; the same
     * string goes into the host gradle wrapper, the user gradle.properties and each project's
     * gradlew, keeping client and build JVMs consistent.
     */
    private fun gradleJvmArgs(context: Context): String =
        "$GRADLE_BASE_JVM_ARGS " +
            "-Djava.io.tmpdir=${ensureTempDirectory(context).absolutePath} " +
            "-Duser.home=${home(context).absolutePath}"

    /**
     * Null when the git extension payload is not installed or has no bin directory; callers either
     * fail a check or simply omit Git from PATH.
     */
    private fun gitBin(context: Context): File? =
        ExtensionRepository(context)
            .payloadDirectory("calnevia.tool.git")
            ?.resolve("bin")
            ?.takeIf(File::isDirectory)

    /**
     * Resolution order: the private flutter-sdk if it already has bin/flutter, then the flutter or
     * share/flutter-sdk folder of the Flutter payload, then the private path even when empty,
     * which is where installSdk then extracts a downloaded SDK.
     */
    private fun sdk(context: Context): File =
        base(context).resolve("flutter-sdk").takeIf { it.resolve("bin/flutter").isFile }
            ?: ExtensionRepository(context)
                .payloadDirectory("calnevia.runtime.flutter")
                ?.let { payload ->
                    listOf(
                        payload.resolve("flutter"),
                        payload.resolve("share/flutter-sdk")
                    ).firstOrNull { it.resolve("bin/flutter").isFile }
                }
            ?: base(context).resolve("flutter-sdk")

    /**
     * Exceptions from inspect are swallowed and a snapshot that is not ready counts as absent;
     * nothing is cached, so each resolver call inspects the environment again.
     */
    private fun sharedEnvironment(context: Context): BuildEnvironmentAccess.Snapshot? =
        runCatching { BuildEnvironmentAccess.inspect(context) }.getOrNull()?.takeIf { it.ready }

    // The shared Java Android environment supplies the JDK; the private path is
    // the fallback when that environment is not ready.
    private fun jdk(context: Context): File = sharedEnvironment(context)?.javaHome
        ?: base(context).resolve("jdk")

    // The Gradle 9.1.0 distribution from the shared environment, else a private copy.
    private fun gradleHome(context: Context): File = sharedEnvironment(context)?.gradleHome
        ?.listFiles()
        .orEmpty()
        .firstOrNull {
            // A child of the shared Gradle home qualifies when its name without a leading gradle-
            // equals the required version and it has bin/gradle, for example gradle-9.1.0;
            // otherwise the private gradle-9.1.0 directory is used and installGradle fills it.
            it.isDirectory &&
                it.name.removePrefix("gradle-") == GRADLE_VERSION &&
                it.resolve("bin/gradle").isFile
        }
        ?: base(context).resolve("gradle-$GRADLE_VERSION")

    // The Android SDK of the shared environment, else a private copy.
    private fun androidHome(context: Context): File = sharedEnvironment(context)?.sdk
        ?: base(context).resolve("android-sdk")

    // Prefers the shared environment's Bash, then Debian's, else the system shell.
    private fun hostBash(context: Context): File {
        // The shared candidate is null when the shared environment is not ready; the null-safe
        // filter below skips it.
        val candidates = listOf(
            sharedEnvironment(context)?.prefix?.resolve("bin/bash"),
            DebianRuntime.binDirectory(context).resolve("bash")
        )
        // The /system/bin/sh fallback is not Bash, so scripts routed through this path can still
        // fail when neither candidate exists.
        return candidates.firstOrNull { it?.isFile == true } ?: File("/system/bin/sh")
    }

    private fun hostBusybox(context: Context): File {
        // Same candidate order as hostBash; the toybox fallback stands in when no busybox is
        // installed.
        val candidates = listOf(
            sharedEnvironment(context)?.prefix?.resolve("bin/busybox"),
            DebianRuntime.binDirectory(context).resolve("busybox")
        )
        return candidates.firstOrNull { it?.isFile == true } ?: File("/system/bin/toybox")
    }

    /**
     * isProvisioned and componentStatus only test that this script exists; the wrappers themselves
     * never run it and start the launcher jar instead.
     */
    private fun gradleExecutable(context: Context): File =
        gradleHome(context).resolve("bin/gradle")

    /**
     * Picks the first gradle-launcher-*.jar in lib and throws when none is found, so anything that
     * writes a Gradle wrapper fails before Gradle is installed.
     */
    private fun gradleLauncher(context: Context): File =
        gradleHome(context).resolve("lib")
            .listFiles()
            .orEmpty()
            .firstOrNull {
                it.isFile && it.name.startsWith("gradle-launcher-") && it.extension == "jar"
            } ?: error("")

    // Highest installed build-tools directory containing aapt2; used for status reports.
    private fun buildToolsDirectory(context: Context): File? =
        androidHome(context).resolve("build-tools")
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.resolve("aapt2").isFile }
            .maxWithOrNull { left, right ->
                versionParts(left.name).compareTo(versionParts(right.name))
            }

    /**
     * The exact versioned directory that receives the ARM64 tools and feeds
     * aapt2FromMavenOverride, regardless of any other build-tools versions present.
     */
    private fun requiredBuildToolsDirectory(context: Context): File =
        androidHome(context).resolve("build-tools/$BUILD_TOOLS_VERSION")

    // Version of the ARM64 aapt2/aapt/zipalign/aidl binaries installed into the
    // required build-tools directory.
    private const val ARM_BUILD_TOOLS_VERSION = "35.0.2"

    /**
     * Written only after all four required tools pass the ARM64 check; changing either version
     * constant makes the stored marker stale and forces the tools to be fetched again.
     */
    private fun arm64ToolsMarkerContent(): String =
        "sdkBuildTools=$BUILD_TOOLS_VERSION\n" +
            "armTools=$ARM_BUILD_TOOLS_VERSION\n" +
            "abi=arm64-v8a\n"

    private fun arm64BuildToolsReady(context: Context): Boolean {
        val tools = requiredBuildToolsDirectory(context)
        // Both conditions are needed: the marker proves the expected tool release was installed,
        // and the ELF check catches binaries later replaced by sdkmanager or by hand.
        return tools.resolve(".calnevia-arm64-tools")
            .readTextOrNull() == arm64ToolsMarkerContent() &&
            listOf("aapt2", "aapt", "zipalign", "aidl").all { isArm64Elf(tools.resolve(it)) }
    }

    private fun versionParts(value: String): String = value.split(*charArrayOf())
        .joinToString(".") { part ->
            part.toIntOrNull()?.toString()?.padStart(8, '0') ?: part
        }

    /**
     * Looks in the Debian rootfs for the AArch64 glibc loader at the multiarch path first, then
     * the plain lib path, and throws when neither exists.
     */
    private fun glibcLoader(context: Context): File {
        val root = DebianRuntime.rootfs(context)
        return listOf(
            root.resolve("lib/aarch64-linux-gnu/ld-linux-aarch64.so.1"),
            root.resolve("lib/ld-linux-aarch64.so.1")
        ).firstOrNull { it.isFile }
            ?: error("Debian rootfs 缺少 glibc 加载器 ld-linux-aarch64.so.1")
    }

    /**
     * Yields an empty string when neither library directory exists; wrapElf passes it to the
     * loader unchanged.
     */
    private fun glibcLibraryPath(context: Context): String {
        val root = DebianRuntime.rootfs(context)
        return listOf(
            root.resolve("lib/aarch64-linux-gnu"),
            root.resolve("usr/lib/aarch64-linux-gnu")
        ).filter { it.isDirectory }.joinToString(":") { it.absolutePath }
    }

    // Full component self-check against the filesystem.
    fun isProvisioned(context: Context): Boolean {
        val android = androidHome(context)
        return sdk(context).resolve("bin/flutter").isFile &&
            (jdk(context).resolve("bin/java").isFile ||
                jdk(context).resolve("bin/java.real").isFile) &&
            gradleExecutable(context).isFile &&
            android.resolve("platforms/android-$PLATFORM_VERSION").isDirectory &&
            arm64BuildToolsReady(context) &&
            base(context).resolve("env.sh").isFile
    }

    /**
     * Takes the first GH_PROXY= line in the Flutter payload's mirrors.env, trims it and drops a
     * blank value, yielding a list of zero or one configured prefix.
     */
    private fun ghProxies(context: Context): List<String> {
        val element = ExtensionRepository(context)
            .payloadDirectory("calnevia.runtime.flutter")
            ?.resolve("share/flutter/mirrors.env")
            ?.takeIf { it.isFile }
            ?.readLines(Charsets.UTF_8)
            ?.firstNotNullOfOrNull {
                val trimmed = it.trim()
                if (trimmed.startsWith("GH_PROXY=")) trimmed.removePrefix("GH_PROXY=").trim(*charArrayOf())
                else null
            }
            .orEmpty()
            .takeIf(String::isNotBlank)
            .let(::listOfNotNull)
        // The configured prefix goes first, then a fixed list; distinct keeps the first
        // occurrence, so a configured prefix equal to a built-in one keeps its leading position.
        // Callers prepend each entry to a GitHub release URL.
        return (element + "https://gh-proxy.com/" + "https://ghfast.top/" +
            "https://ghproxy.net/" + "").distinct()
    }

    fun ensureProvisioned(context: Context, onProgress: (Float, String) -> Unit) {
        // Second and later calls in the same process skip every filesystem check.
        if (processReady) {
            onProgress(1f, "复用已就绪的 Flutter 构建环境")
            return
        }
        // Marker file that records a completed provisioning run for the current PROVISION_MARKER
        // text.
        val provisionMarker = base(context).resolve(".host-ok")

        // Fast path: the marker is trusted only together with the full self-check.
        if (provisionMarker.readTextOrNull() == PROVISION_MARKER && isProvisioned(context)) {
            processReady = true
            onProgress(1f, "复用已安装的 Flutter 构建环境")
            StudioLog.append(
                "BUILD",
                "flutter-host-fast-cache-hit",
                scope = "flutter"
            )
            return
        }

        // Activate the shared Android build environment before classifying the install.
        ensureAndroidBuildEnvironment(context, onProgress)

        ensureTempDirectory(context)
        // Reached when all components pass the self-check but the marker is missing or stale;
        // because isProvisioned requires env.sh, this branch only runs where an environment was
        // written before.
        if (isProvisioned(context)) {
            // Components are present: refresh wrappers, patches and environment only.
            ensureFlutterAndroidSdkLayout(androidHome(context))
            prepareHostBin(context, onProgress)
            prepareFlutterGitLauncher(context)
            prepareFlutterLauncher(context)
            prepareFlutterScriptLaunchers(context)
            patchFlutterGradlePluginForAndroidHost(context)
            writeEnvironment(context)
            // Written only after every refresh step succeeded; any exception above leaves the
            // marker untouched so the next call repeats the work.
            provisionMarker.writeText(PROVISION_MARKER)
            processReady = true
            StudioLog.append(
                "BUILD",
                "flutter-host-ready " +
                    "sdk=${sdk(context).absolutePath} gradle=$GRADLE_VERSION " +
                    "platform=android-$PLATFORM_VERSION buildTools=${requiredBuildToolsDirectory(context).name} " +
                    "marker=updated",
                scope = "flutter"
            )
            return
        }
        // Updated before each step so that a failure message and log line name the step that was
        // running when the exception was thrown.
        var stage = "准备工作目录"
        runCatching {
            onProgress(0.06f, "正在复用已安装的 Flutter 与 Android 开发环境")
            // Creates the private home and the cache directories later exported as
            // GRADLE_USER_HOME, ANDROID_USER_HOME and PUB_CACHE.
            base(context).mkdirs(); home(context).resolve(".gradle").mkdirs()
            home(context).resolve(".android").mkdirs()
            home(context).resolve(".pub-cache").mkdirs()
            ensureTempDirectory(context)
            val proxies = ghProxies(context)
            // Gradle must be installed before prepareHostBin, because writing the gradle wrapper
            // calls gradleLauncher, which throws while no launcher jar exists.
            stage = "Flutter SDK"; installSdk(context, proxies, onProgress)
            stage = "Gradle"; installGradle(context, onProgress)
            stage = "宿主命令包装"; prepareHostBin(context, onProgress)
            // Wrapping runs right after the JDK install so glibc-linked java and javac go through
            // the Debian loader before anything executes them.
            stage = "JDK 17"; installJdk(context, onProgress); wrapGlibcBinaries(context)
            // Second run: the java symlink in bin is only created when the JDK exists, which was
            // not yet the case on the first run.
            prepareHostBin(context, onProgress)
            stage = "Android SDK 36 / build-tools $BUILD_TOOLS_VERSION"
            installAndroidSdk(context, proxies, onProgress)
            stage = ""
            prepareFlutterGitLauncher(context)
            prepareFlutterLauncher(context); prepareFlutterScriptLaunchers(context)
            patchFlutterGradlePluginForAndroidHost(context)
            writeEnvironment(context)
            // The self-check runs after writeEnvironment because it requires env.sh; on failure
            // the message carries the per-component status string.
            check(isProvisioned(context)) { "初始化后自检失败：${componentStatus(context)}" }
            provisionMarker.writeText(PROVISION_MARKER)
            processReady = true
            val sdkPath = sdk(context).absolutePath
            // The extension version logged is the name of the payload directory's parent, or null
            // when the Flutter payload is absent.
            val extensionVersion = ExtensionRepository(context)
                .payloadDirectory("calnevia.runtime.flutter")?.parentFile?.name
            StudioLog.append("BUILD", "flutter-host-provisioned sdk=$sdkPath extension=$extensionVersion", scope = "flutter")
        }.onFailure { error ->
            val reason = error.message?.lineSequence()?.firstOrNull { it.isNotBlank() }
                ?.take(240) ?: error.javaClass.simpleName
            // Logged before rethrowing so the BUILD log holds the stage, the reason and the state
            // of every component at the moment of failure.
            val status = "stage=$stage; reason=$reason; ${componentStatus(context)}"
            StudioLog.append("BUILD", "flutter-provision-failed $status", scope = "flutter")
            // Rethrows with the original exception as cause; the getOrThrow after it only ever
            // returns on the success path.
            throw IllegalStateException("${stage}${reason}。请点击“查看日志”查看详细信息。", error)
        }.getOrThrow()
    }

    /**
     * Same component probes as isProvisioned but reported one by one, with the highest installed
     * build-tools directory, the required versions and the aapt2 presence instead of the ARM64
     * marker check.
     */
    private fun componentStatus(context: Context): String {
        val android = androidHome(context)
        return "sdk=${sdk(context).resolve("bin/flutter").isFile}; " +
            "jdk=${jdk(context).resolve("bin/java").isFile || jdk(context).resolve("bin/java.real").isFile}; " +
            "gradle=${gradleExecutable(context).isFile}; " +
            "platform=${android.resolve("platforms/android-$PLATFORM_VERSION").isDirectory}; " +
            "gradleVersion=$GRADLE_VERSION; " +
            "platformVersion=$PLATFORM_VERSION; " +
            "buildTools=${buildToolsDirectory(context)?.name ?: "missing"}; " +
            "requiredBuildTools=$BUILD_TOOLS_VERSION; " +
            "armTools=$ARM_BUILD_TOOLS_VERSION; " +
            "aapt2=${requiredBuildToolsDirectory(context).resolve("aapt2").isFile}; " +
            "env=${base(context).resolve("env.sh").isFile}"
    }

    /**
     * Public view of componentStatus for callers outside this object.
     */
    fun describe(context: Context): String = componentStatus(context)

    /**
     * Any failure from requirePayload is replaced by a new IllegalStateException without the
     * original cause.
     */
    fun requireGit(context: Context): File = runCatching {
        ExtensionRepository(context)
            .requirePayload("calnevia.tool.git", "payload/bin/git")
    }.getOrElse { throw IllegalStateException("") }

    /**
     * Installs the shared Android build environment from its extension payload unless it already
     * reports ready, then requires it to be ready afterwards.
     */
    private fun ensureAndroidBuildEnvironment(
        context: Context,
        onProgress: (Float, String) -> Unit
    ) {
        // An already ready shared environment is left untouched.
        if (sharedEnvironment(context) != null) return
        // The Android build environment extension payload is a prerequisite.
        ExtensionRepository(context)
            .requirePayload("calnevia.android.gradle.runtime", "payload/environment.tar.xz")
        // The whole activation is reported inside the 0.01 to 0.05 slice of the overall progress
        // bar.
        onProgress(0.01f, "正在激活扩展中的 Android 构建环境")
        BuildEnvironmentAccess.install(context) { fraction, message, detail ->
            val label = listOf(message, detail).filter(String::isNotBlank).joinToString("")
            // Maps the installer's fraction into that slice, e.g. fraction 0.5 gives 0.01 + 0.5 ×
            // 0.04 = 0.03; out-of-range fractions are clamped first.
            onProgress(0.01f + fraction.coerceIn(0f, 1f) * 0.04f, label)
        }
        // Guards against an installer that returns without error but leaves the environment not
        // ready.
        check(sharedEnvironment(context) != null) {
            "Android 开发环境激活后自检失败，请在扩展中重新安装 Java Android"
        }
    }

    /**
     * Returns a stateful formatter, one per download, that remembers the previous call's time and
     * byte count to estimate speed.
     */
    private fun progressText(label: String): (Long, Long?) -> String {
        var lastAt = 0L
        var lastBytes = 0L
        var bytesPerSecond = 0L
        return { done, total ->
            val now = SystemClock.elapsedRealtime()
            // The first call only records a baseline, because lastAt starts at zero; speed appears
            // from the second call on.
            if (lastAt > 0L) {
                val elapsed = now - lastAt
                if (elapsed > 0L) {
                    val current = (done - lastBytes) * 1000L / elapsed
                    // Exponential smoothing with weights 0.7 and 0.3: a previous 1,000,000 B/s and
                    // a new sample of 2,000,000 B/s give (7,000,000 + 6,000,000) / 10 = 1,300,000
                    // B/s.
                    bytesPerSecond = if (bytesPerSecond == 0L) current else (bytesPerSecond * 7 + current * 3) / 10
                }
            }
            lastAt = now
            lastBytes = done
            // Sizes are shown in whole MiB by integer division, e.g. 5,000,000 bytes shows as 4;
            // the total is omitted when unknown.
            val totalText = if (total != null && total > 0L) "/${total / 1_048_576}" + "" else ""
            // Speed is shown in whole KiB per second and omitted until an estimate exists.
            val speed = if (bytesPerSecond > 0L) " ${bytesPerSecond / 1024}" + "" else ""
            "$label ${done / 1_048_576}" + "" + totalText + speed
        }
    }

    /**
     * Downloads and extracts the Flutter SDK into the private directory unless sdk() already
     * resolves to an SDK with bin/flutter, for example one supplied by the Flutter payload.
     */
    private fun installSdk(context: Context, proxies: List<String>, onProgress: (Float, String) -> Unit) {
        val flutterRoot = sdk(context)
        if (flutterRoot.resolve("bin/flutter").isFile) return
        onProgress(0.12f, "")
        val downloads = base(context).resolve("stage")
        downloads.mkdirs()
        val archive = downloads.resolve("offline-sdk.tar.xz")
        // The .done file is written only after a download finishes, so an archive left by an
        // interrupted download is never reused.
        val verifiedArchive = downloads.resolve("offline-sdk.tar.xz.done")
        if (!archive.isFile || !verifiedArchive.isFile) {
            val label = progressText("下载 Flutter SDK")
            // Each proxy prefix is tried in turn against the same release URL;
            // downloadWithFallback stops at the first success.
            downloadWithFallback(
                proxies.map {
                    "$it" +
                        "https://github.com/sample-owner/flutter-engine/releases/latest/download/flutter-linux-arm64-offline-sdk.tar.xz"
                },
                archive
            ) { done, total ->
                val inner = if (total != null && total > 0L) {
                    (done.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                } else 0f
                // Download progress fills 0.12 to 0.30, e.g. half of the archive gives 0.12 + 0.5
                // × 0.18 = 0.21.
                onProgress(0.12f + inner * 0.18f, label(done, total))
            }
            verifiedArchive.writeText("")
        }
        onProgress(0.30f, "解包 Flutter SDK")
        // The extraction directory is wiped first so files from an earlier attempt cannot be found
        // by the search below.
        val extracted = downloads.resolve("offline-sdk").apply { deleteRecursively(); mkdirs() }
        // Busybox extraction is tried first; the Kotlin XZ extractor runs only when it reports
        // failure or is unavailable.
        if (!nativeExtractTarXz(context, archive, extracted)) {
            extractTarXz(archive, extracted) { count ->
                if (count % 1_000L == 0L) onProgress(0.31f, "解包 Flutter SDK（已处理 $count" + "")
            }
        }
        // Walks the whole extracted tree top-down and takes the first directory named flutter-sdk
        // that contains bin/flutter, so the archive's nesting depth does not matter.
        val root = extracted.walkTopDown().firstOrNull {
            it.isDirectory && it.name == "flutter-sdk" && File(it, "bin/flutter").isFile
        } ?: error("")
        // Rename moves the tree in one step; the recursive copy covers a rename that fails, such
        // as across filesystems.
        flutterRoot.deleteRecursively()
        if (!root.renameTo(flutterRoot) && !root.copyRecursively(flutterRoot, overwrite = true))
            error("")
        // Only the archive is removed; the .done file stays but is ignored once the archive is
        // gone.
        archive.delete()

        // The new SDK's Dart binaries and gen_snapshot tools may link against glibc, so they are
        // wrapped before any of them can run.
        wrapGlibcBinaries(context)
    }

    /**
     * Same download, extract and move pattern as installSdk for the JDK, skipped when java or an
     * already wrapped java.real exists.
     */
    private fun installJdk(context: Context, onProgress: (Float, String) -> Unit) {
        val javaRoot = jdk(context)
        if (javaRoot.resolve("bin/java").isFile || javaRoot.resolve("bin/java.real").isFile) return
        onProgress(0.40f, "下载 OpenJDK 17（linux-aarch64）")
        val downloads = base(context).resolve("stage")
        downloads.mkdirs(); val archive = downloads.resolve("")
        val label = progressText("")
        // Three fixed sources are tried in order; progress fills 0.40 to 0.50.
        downloadWithFallback(
            listOf(
                "https://corretto.aws/downloads/latest/amazon-corretto-17-aarch64-linux-jdk.tar.gz",
                "https://mirrors.tuna.tsinghua.edu.cn/Adoptium/17/jdk/aarch64/linux/" +
                    "OpenJDK17U-jdk_aarch64_linux_hotspot_17.0.13_11.tar.gz",
                "https://api.adoptium.net/v3/binary/latest/17/ga/linux/aarch64/jdk/hotspot/normal/eclipse"
            ),
            archive
        ) { done, total ->
            val inner = if (total != null && total > 0L) (done.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
            onProgress(0.40f + inner * 0.10f, label(done, total))
        }
        onProgress(0.50f, "")
        val extracted = downloads.resolve("jdk").apply { deleteRecursively(); mkdirs() }
        extractTarGz(archive, extracted) { count -> onProgress(0.51f, "解包 JDK（已处理 $count" + "") }
        // Only top-level directories are searched, so the archive must contain a single root
        // folder with bin/java.
        val root = extracted.listFiles().orEmpty().firstOrNull {
            it.isDirectory && it.resolve("bin/java").isFile
        } ?: error("")
        javaRoot.deleteRecursively()
        if (!root.renameTo(javaRoot) && !root.copyRecursively(javaRoot, overwrite = true)) error("")
        archive.delete()
    }

    /**
     * gradleHome may already point at a matching shared distribution, in which case nothing is
     * downloaded.
     */
    private fun installGradle(context: Context, onProgress: (Float, String) -> Unit) {
        val gradleRoot = gradleHome(context)
        if (gradleRoot.resolve("bin/gradle").isFile) return
        onProgress(0.56f, "下载 Gradle $GRADLE_VERSION")
        val downloads = base(context).resolve("stage")
        downloads.mkdirs(); val archive = downloads.resolve("gradle.zip")
        val label = progressText("")
        // Four fixed sources are tried in order; progress fills 0.56 to 0.60.
        downloadWithFallback(
            listOf(
                "https://mirrors.cloud.tencent.com/gradle/gradle-$GRADLE_VERSION-bin.zip",
                "https://mirrors.huaweicloud.com/gradle/gradle-$GRADLE_VERSION-bin.zip",
                "https://mirrors.aliyun.com/gradle/gradle-$GRADLE_VERSION-bin.zip",
                "https://services.gradle.org/distributions/gradle-$GRADLE_VERSION-bin.zip"
            ),
            archive,
            onBytes = { done, total ->
                val inner = if (total != null && total > 0L) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                onProgress(0.56f + inner * 0.04f, label(done, total))
            }
        )
        onProgress(0.60f, "")
        val extracted = downloads.resolve("gradle").apply { deleteRecursively(); mkdirs() }
        // ZipFile entries are written without permission bits, so bin/gradle stays non-executable;
        // the wrappers run the launcher jar through java and never need it.
        unzip(archive, extracted)
        // Expects one top-level folder such as gradle-9.1.0 that contains bin/gradle.
        val root = extracted.listFiles().orEmpty().firstOrNull { it.isDirectory && it.resolve("bin/gradle").isFile }
            ?: error("")
        gradleRoot.deleteRecursively()
        if (!root.renameTo(gradleRoot) && !root.copyRecursively(gradleRoot, overwrite = true))
            error("")
        archive.delete()
    }

    /**
     * Skips everything but the metadata layout when the platform directory exists and the ARM64
     * tools are already in place, which is also the usual case with the shared environment.
     */
    private fun installAndroidSdk(context: Context, proxies: List<String>, onProgress: (Float, String) -> Unit) {
        val android = androidHome(context)
        if (android.resolve("platforms/android-$PLATFORM_VERSION").isDirectory && arm64BuildToolsReady(context)) {
            ensureFlutterAndroidSdkLayout(android)
            return
        }
        val downloads = base(context).resolve("stage"); downloads.mkdirs()
        val cmdlineTools = android.resolve("cmdline-tools")
        val sdkmanager = cmdlineTools.resolve("latest/bin/sdkmanager")
        // The command-line tools are fetched only when sdkmanager is missing; sdkmanager is later
        // run as a Bash script argument, so the lost zip permissions do not matter.
        if (!sdkmanager.isFile) {
            onProgress(0.66f, "下载 Android cmdline-tools")
            val archive = downloads.resolve("")
            downloadWithFallback(
                listOf(
                    "https://mirrors.cloud.tencent.com/AndroidSDK/commandlinetools-linux-11076708_latest.zip",
                    "https://mirrors.tuna.tsinghua.edu.cn/android/repository/commandlinetools-linux-11076708_latest.zip",
                    "https://dl.google.com/android/repository/commandlinetools-linux-11076708_latest.zip"
                ),
                archive
            )
            // The old cmdline-tools directory is removed before unzipping so the rename target
            // below cannot already exist.
            cmdlineTools.deleteRecursively(); unzip(archive, cmdlineTools)
            check(cmdlineTools.resolve("cmdline-tools").isDirectory) { "" }
            // The zip's top-level cmdline-tools folder becomes cmdline-tools/latest, the path
            // where sdkmanager is expected above.
            check(cmdlineTools.resolve("cmdline-tools").renameTo(cmdlineTools.resolve("latest"))) { "" }
            archive.delete()
        }
        // sdkmanager runs only when the platform or the exact build-tools version is missing;
        // otherwise the ARM64 step follows directly.
        if (!android.resolve("platforms/android-$PLATFORM_VERSION").isDirectory ||
            !android.resolve("build-tools/$BUILD_TOOLS_VERSION").isDirectory
        ) {
            onProgress(0.70f, "")
            // sdkmanager runs on the private JDK, so glibc-linked JDK binaries are wrapped before
            // it starts.
            wrapGlibcBinaries(context)
            // License acceptance needs answers on stdin, hence autoYes; the install call below
            // gets a closed stdin instead.
            runSdkmanager(context, listOf(
                sdkmanager.absolutePath,
                "--sdk_root=${android.absolutePath}",
                "--licenses"
            ), autoYes = true)
            runSdkmanager(context, listOf(
                sdkmanager.absolutePath,
                "--sdk_root=${android.absolutePath}",
                "platforms;android-$PLATFORM_VERSION",
                "build-tools;$BUILD_TOOLS_VERSION"
            ), autoYes = false)
            // The directory checks below decide whether the packages were installed.
        }

        // Both directories must exist after sdkmanager; a zero exit alone is not taken as proof of
        // installation.
        if (!android.resolve("platforms/android-$PLATFORM_VERSION").isDirectory)
            error("")
        if (!android.resolve("build-tools/$BUILD_TOOLS_VERSION").isDirectory)
            error("")
        // Put ARM64 builds of the native tools into the required build-tools directory.
        val requiredBuildTools = android.resolve("build-tools/$BUILD_TOOLS_VERSION")
        requiredBuildTools.mkdirs()
        val requiredArmTools = listOf("aapt2", "aapt", "zipalign", "aidl")
        val buildToolsMarker = requiredBuildTools.resolve(".calnevia-arm64-tools")
        // Runs when the marker is stale or any required tool is not AArch64, e.g. right after
        // sdkmanager installed host-architecture binaries.
        if (!arm64BuildToolsReady(context)) {
            onProgress(0.78f, "补齐 ARM64 aapt2/zipalign/aidl")
            val tools = downloads.resolve("arm-tools.zip")
            downloadWithFallback(
                proxies.map {
                    "$it" +
                        "https://github.com/sample-maintainer/android-sdk-tools/releases/download/" +
                        "35.0.2/android-sdk-tools-static-aarch64.zip"
                },
                tools
            )
            val tempTools = downloads.resolve("arm-tools").apply { deleteRecursively(); mkdirs() }
            unzip(tools, tempTools)
            // Each name is searched anywhere in the unpacked zip and copied over the SDK's binary;
            // split-select is copied when present but is not part of the required set, and absent
            // names are skipped here.
            listOf("aapt2", "aapt", "zipalign", "aidl", "split-select").forEach { name ->
                val source = tempTools.walkTopDown().firstOrNull { it.isFile && it.name == name }
                if (source != null) {
                    val destination = requiredBuildTools.resolve(name)
                    source.copyTo(destination, overwrite = true)
                    // Executable for all users, since unzip does not carry permission bits.
                    destination.setExecutable(true, false)
                }
            }
            tools.delete()
            // All four required tools must be AArch64 ELF before the marker is written, so a
            // partial tool set never gets marked as ready.
            requiredArmTools.forEach {
                check(isArm64Elf(requiredBuildTools.resolve(it))) {
                    "Android build-tools 不是 ARM64 可执行文件：$it"
                }
            }
            buildToolsMarker.writeText(arm64ToolsMarkerContent(), Charsets.UTF_8)
        }
        // Runs on both paths, so an error here names the specific tool that is not ARM64.
        requiredArmTools.forEach {
            check(isArm64Elf(requiredBuildTools.resolve(it))) {
                "Android build-tools 缺少 ARM64 工具：$it"
            }
        }
        StudioLog.append(
            "BUILD",
            "flutter-android-tools-ready platform=android-$PLATFORM_VERSION buildTools=$BUILD_TOOLS_VERSION " +
                "armTools=$ARM_BUILD_TOOLS_VERSION abi=arm64-v8a",
            scope = "flutter"
        )
        // Restore the SDK-local platform-tools metadata that Flutter inspects.
        ensureFlutterAndroidSdkLayout(android)
    }

    /** Minimal source.properties/package.xml required by Flutter's SDK introspection. */
    private fun ensureFlutterAndroidSdkLayout(android: File) {
        // Each file is written only when absent, so existing platform-tools metadata is never
        // overwritten; the licenses directory is created even when empty.
        val platformTools = android.resolve("platform-tools").apply { mkdirs() }
        val properties = platformTools.resolve("source.properties")
        if (!properties.isFile) {
            properties.writeText(
                "Pkg.Desc=Android SDK Platform-Tools\nPkg.Revision=35.0.2\n",
                Charsets.UTF_8
            )
        }
        val metadata = platformTools.resolve("package.xml")
        if (!metadata.isFile) {
            metadata.writeText("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/02">
  <localPackage path="platform-tools"><type-details/><revision><major>35</major><minor>0</minor><micro>2</micro></revision><display-name>Android SDK Platform-Tools</display-name></localPackage>
</ns2:repository>
""", Charsets.UTF_8)
        }
        android.resolve("licenses").mkdirs()
    }

    // Routes glibc-linked JDK and Flutter executables through Debian's glibc loader.
    private fun wrapGlibcBinaries(context: Context) {
        // Collects JDK executables with the JDK's own library directories, plus Dart binaries and
        // every gen_snapshot* under the engine artifacts with no extra library path.
        val java = jdk(context)
        val jdkLibraryPath = listOf(java.resolve("lib"), java.resolve("lib/server"))
            .filter { it.isDirectory }
            .joinToString(":") { it.absolutePath }
        val targets = buildList {
            listOf("java", "javac", "jspawnhelper").forEach {
                add(java.resolve("bin/$it") to jdkLibraryPath)
            }
            add(java.resolve("lib/jspawnhelper") to jdkLibraryPath)
            val flutter = sdk(context)
            listOf("dart", "dartaotruntime").forEach {
                add(flutter.resolve("bin/cache/dart-sdk/bin/$it") to "")
            }
            flutter.resolve("bin/cache/artifacts").takeIf(File::isDirectory)?.let { artifacts ->
                artifacts.walkTopDown()
                    .filter { it.isFile && it.name.startsWith("gen_snapshot") }
                    .forEach { add(it to "") }
            }
        }.distinctBy { it.first.absolutePath }
        // Only ELF files that reference a glibc loader need wrapping; with none, the method
        // returns without requiring Debian.
        val targetsNeedingGlibc = targets.filter { (target, _) -> requiresGuestGlibc(target) }
        if (targetsNeedingGlibc.isEmpty()) return
        // Wrapping needs the loader and libraries from the Debian rootfs, so a glibc toolchain
        // cannot be used until Debian is installed.
        check(DebianRuntime.isReady(context)) {
            "当前 Flutter/JDK 包含 glibc 工具，请先在终端完成 Debian 安装"
        }
        val loader = glibcLoader(context)
        val libraryPath = glibcLibraryPath(context)
        targetsNeedingGlibc.forEach { (target, directPath) ->
            wrapElf(target, directPath, loader, libraryPath)
        }
    }

    /**
     * Replaces a glibc-linked executable with a shell script that starts the renamed original
     * through the Debian loader.
     */
    private fun wrapElf(file: File, directPath: String, loader: File, libraryPath: String) {
        // The generated script is not ELF, so calling this again on an already wrapped path stops
        // here.
        if (!requiresGuestGlibc(file)) return

        val real = File(file.parentFile, "${file.name}.real")
        // An existing .real file means the wrap already happened; a missing file is ignored.
        if (real.isFile || !file.isFile) return
        check(file.renameTo(real)) { "" + file.name + "" }
        // A non-blank direct path is prepended to any inherited LD_LIBRARY_PATH, e.g.
        // jdk/lib:jdk/lib/server followed by the inherited value; a blank one keeps only the
        // inherited value.
        val libraries = if (directPath.isBlank()) {
            "LD_LIBRARY_PATH=\"\${LD_LIBRARY_PATH:-}\""
        } else {
            "LD_LIBRARY_PATH=\"$directPath\${LD_LIBRARY_PATH:+:\$LD_LIBRARY_PATH}\""
        }
        file.writeText(
            "#!/system/bin/sh\n" +
                "$libraries " +
                "exec \"${loader.absolutePath}\" --library-path \"$libraryPath\" " +
                "\"${real.absolutePath}" + "",
            Charsets.UTF_8
        )
        // Executable for all users, replacing the renamed binary at its original path.
        file.setExecutable(true, false)
    }

    /** True for ELF files that reference the Linux/glibc dynamic loader. */
    private fun requiresGuestGlibc(file: File): Boolean {
        // Files shorter than four bytes or unreadable count as not needing glibc.
        if (!file.isFile || file.length() < 4L) return false
        // Reads at most the first 256 KiB, where the program interpreter path of an ELF file is
        // normally stored.
        val header = runCatching {
            FileInputStream(file).use { input ->
                ByteArray(262_144).let { buffer -> buffer.copyOf(input.read(buffer).coerceAtLeast(0)) }
            }
        }.getOrNull() ?: return false
        if (header.size < 4 || header[0] != 0x7f.toByte() || header[1] != 'E'.code.toByte() ||
            header[2] != 'L'.code.toByte() || header[3] != 'F'.code.toByte()
        ) return false
        // ISO-8859-1 maps each byte to exactly one character, so searching the string is a
        // byte-level substring search.
        val text = String(header, Charsets.ISO_8859_1)
        return "/lib/ld-linux" in text || "/lib64/ld-linux" in text ||
            "ld-linux-aarch64" in text
    }

    /**
     * Checks the ELF magic and the two-byte little-endian machine field at offsets 18 and 19,
     * where 183 is the AArch64 value; files under 20 bytes fail.
     */
    private fun isArm64Elf(file: File): Boolean {
        if (!file.isFile || file.length() < 20L) return false
        val header = ByteArray(20)
        // A failed read yields -1, and a short read below 20 bytes also fails the check.
        val read = runCatching { file.inputStream().use { it.read(header) } }.getOrDefault(-1)
        return read >= 20 && header[0].toInt() == 0x7f && header[1].toInt() == 0x45 &&
            header[2].toInt() == 0x4c && header[3].toInt() == 0x46 &&
            ((header[18].toInt() and 0xff) or ((header[19].toInt() and 0xff) shl 8)) == 183
    }

    // Host command wrappers for Flutter, Gradle and Dart, plus the busybox applets they need.
    private fun prepareHostBin(context: Context, onProgress: (Float, String) -> Unit) {
        onProgress(0.84f, "生成宿主命令包装")
        val binDir = bin(context).apply { mkdirs() }
        val busybox = hostBusybox(context)
        // uname serves as a sentinel: once it exists, applet installation is not attempted again.
        if (!binDir.resolve("uname").exists()) {
            val installedByApplet = runCatching {
                val process = ProcessBuilder(busybox.absolutePath, "--install", "", binDir.absolutePath)
                    .redirectErrorStream(true)
                    .start()
                process.inputStream.use { it.readBytes() }
                // Output is drained before waiting so a full pipe cannot stall busybox; a timeout
                // or non-zero exit falls back to linking applets one by one.
                process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0
            }.getOrDefault(false)
            if (!installedByApplet) {
                // Fall back to linking the needed applets one by one.
                listOf(
                    "", "env", "uname", "dirname", "basename", "readlink", "realpath", "",
                    "", "", "", "", "", "", "", "grep", "head", "tail", "", "",
                    "sort", "uniq", "", "find", "xargs", "mktemp", "sleep", "which", "printf",
                    "touch", "chmod"
                ).forEach { name ->
                    runCatching { Files.createSymbolicLink(binDir.resolve(name).toPath(), busybox.toPath()) }
                }
            }
        }

        val bash = hostBash(context)
        val flutter = sdk(context).resolve("bin/flutter")
        // A launcher whose shebang is already /system/bin/sh is executed directly; any other
        // launcher is handed to the host Bash.
        val flutterDirectShell = flutter.readTextOrNull()?.let {
            it.startsWith("#! /system/bin/sh") || it.startsWith("#!/system/bin/sh")
        } == true
        writeWrapper(binDir.resolve("flutter"),
            if (flutterDirectShell) "exec \"${flutter.absolutePath}" + ""
            else "exec \"${bash.absolutePath}\" \"${flutter.absolutePath}" + "")

        val launcher = gradleLauncher(context)
        val jvmArgs = gradleJvmArgs(context)
        // Runs GradleMain from the launcher jar on the private java, passing the JVM arguments to
        // this client JVM and as org.gradle.jvmargs, with the daemon disabled and all arguments
        // forwarded.
        writeWrapper(binDir.resolve("gradle"),
            "exec \"${jdk(context).resolve("bin/java").absolutePath}\" $jvmArgs " +
                "\"-Dorg.gradle.jvmargs=$jvmArgs\" " +
                "-classpath \"${launcher.absolutePath}\" org.gradle.launcher.GradleMain " +
                "-Dorg.gradle.daemon=false --no-daemon \"$@\"")
        val dart = sdk(context).resolve("bin/cache/dart-sdk/bin/dart")
        // The dart wrapper is written only once the SDK's Dart binary exists.
        if (dart.isFile) {
            val dartDirectShell = dart.readTextOrNull()?.let {
                it.startsWith("#! /system/bin/sh") || it.startsWith("#!/system/bin/sh")
            } == true
            writeWrapper(binDir.resolve("dart"),
                if (dartDirectShell) "exec \"${dart.absolutePath}" + ""
                else "exec \"${bash.absolutePath}\" \"${dart.absolutePath}" + "")
        }
        val java = jdk(context).resolve("bin/java")
        // An existing bin/java, including an earlier link, is left in place.
        if (java.isFile && !binDir.resolve("java").exists()) {
            runCatching { Files.createSymbolicLink(binDir.resolve("java").toPath(), java.toPath()) }
        }
    }

    // Flutter's internal scripts need Bash; each one is redirected through the host Bash.
    private fun prepareFlutterScriptLaunchers(context: Context) {
        // Engine metadata is checked first, so an SDK without engine.stamp fails before any script
        // is rewritten.
        ensureFlutterEngineMetadata(context)
        val internal = sdk(context).resolve("bin/internal")
        val bash = hostBash(context)
        // Requires the resolved host shell to be an executable file, since every redirected script
        // execs it.
        check(bash.isFile && bash.canExecute()) {
            "Flutter 初始化需要可执行的 Bash，请先安装并启用 Java Android 扩展"
        }
        listOf(
            "update_engine_version.sh",
            "content_aware_hash.sh",
            "update_dart_sdk.sh",
            "last_engine_commit.sh"
        ).forEach { name ->
            val script = internal.resolve(name)
            // Scripts absent from this SDK version are skipped.
            if (!script.isFile) return@forEach
            val text = script.readTextOrNull()
            // Skip scripts that are already redirected or have no Bash shebang.
            if (text == null || text.startsWith("#!/system/bin/sh") && ".mobi-bash-source" in text ||
                !text.startsWith("#!/usr/bin/env bash")
            ) return@forEach
            // The original is kept next to the script; the rewritten script execs Bash with that
            // copy, so Bash-specific syntax keeps working.
            val original = internal.resolve("$name.mobi-bash-source")
            script.copyTo(original, overwrite = true)
            // Backslashes and double quotes are escaped because both paths are embedded in
            // double-quoted shell strings.
            val command = bash.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
            val originalPath = original.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
            script.writeText(
                "#!/system/bin/sh\nexec \"$command\" \"$originalPath" + "",
                Charsets.UTF_8
            )
            script.setExecutable(true, false)
            StudioLog.append(
                "BUILD",
                "flutter-script-launcher path=${script.absolutePath} bash=${bash.absolutePath}",
                scope = "flutter"
            )
        }
    }

    /**
     * Requires bin/cache and a non-empty engine.stamp, and creates an empty
     * engine.realm when the SDK lacks one.
     */
    private fun ensureFlutterEngineMetadata(context: Context) {
        // Fails when the SDK has no bin/cache, which means the engine artifacts were never
        // populated.
        val cache = sdk(context).resolve("bin/cache")
        check(cache.isDirectory) { "" }
        val stamp = cache.resolve("engine.stamp")
        check(stamp.isFile && stamp.length() > 0L) { "Flutter SDK 缺少 engine.stamp" }

        val realm = cache.resolve("engine.realm")
        if (!realm.isFile) {
            realm.writeText("", Charsets.UTF_8)
            StudioLog.append(
                "BUILD",
                "flutter-engine-realm-repaired path=${realm.absolutePath} realm=public",
                scope = "flutter"
            )
        }
    }


    private fun prepareFlutterLauncher(context: Context) {
        val launcher = sdk(context).resolve("bin/flutter")
        // Unreadable or oversized launchers are left as they are.
        val raw = launcher.readTextOrNull() ?: return
        // The marker comment at the start of the inserted block makes patching idempotent.
        if (FLUTTER_PUB_FALLBACK_MARKER in raw) return
        // Line endings are normalised first so the LF-only bootstrap block can match a launcher
        // saved with CRLF.
        val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
        val bootstrapBlock = """
            if [ ! -f "${'$'}PACKAGE_CONFIG" ]; then
              (cd "${'$'}TOOLS" && "${'$'}DART" pub get --suppress-analytics)
            fi
        """.trimIndent()
        // When the SDK's launcher no longer contains this exact block, the launcher is left
        // unpatched and only a log line records it.
        if (bootstrapBlock !in normalized) {
            StudioLog.append(
                "BUILD",
                "flutter-launcher-unmodified reason=bootstrap-block-not-found path=${launcher.absolutePath}",
                scope = "flutter"
            )
            return
        }

        // The inserted shell code first runs pub get with the current host; on failure it clears
        // .dart_tool and retries with two fixed package hosts, skipping the one already tried,
        // restores PUB_HOSTED_URL and exits 1 if the package config is still missing.
        val replacement = buildString {
            append(FLUTTER_PUB_FALLBACK_MARKER).append('\n')
            append("if [ ! -f \"\$PACKAGE_CONFIG\" ]; then\n")
            append("  PUB_BOOTSTRAPPED=0\n")
            append("  PUB_ORIGINAL_HOST=\"\${PUB_HOSTED_URL:-}\"\n")
            append("  if (cd \"\$TOOLS\" && \"\$DART\" pub get --suppress-analytics); then\n")
            append("    PUB_BOOTSTRAPPED=1\n")
            append("  else\n")
            append("    rm -rf \"\$TOOLS/.dart_tool\"\n")
            append("    for PUB_FALLBACK_HOST in \"https://pub.dev\" \"https://pub.flutter-io.cn\"; do\n")
            append("      if [ \"\$PUB_FALLBACK_HOST\" = \"\$PUB_ORIGINAL_HOST\" ]; then continue; fi\n")
            append("      echo \"Retrying Flutter tool bootstrap with \$PUB_FALLBACK_HOST...\" >&2\n")
            append("      export PUB_HOSTED_URL=\"\$PUB_FALLBACK_HOST\"\n")
            append("      if (cd \"\$TOOLS\" && \"\$DART\" pub get --suppress-analytics); then\n")
            append("        PUB_BOOTSTRAPPED=1\n")
            append("        break\n")
            append("      fi\n")
            append("      rm -rf \"\$TOOLS/.dart_tool\"\n")
            append("    done\n")
            append("  fi\n")
            append("  if [ -n \"\$PUB_ORIGINAL_HOST\" ]; then\n")
            append("    export PUB_HOSTED_URL=\"\$PUB_ORIGINAL_HOST\"\n")
            append("  else\n")
            append("    unset PUB_HOSTED_URL\n")
            append("  fi\n")
            append("  if [ \"\$PUB_BOOTSTRAPPED\" -ne 1 ] || [ ! -f \"\$PACKAGE_CONFIG\" ]; then\n")
            append("    echo \"Flutter tool bootstrap failed: flutter_tools package config was not generated.\" >&2\n")
            append("    exit 1\n")
            append("  fi\n")
            append("fi")
        }
        // The whole file is rewritten with LF line endings and a trailing newline, which also
        // normalises lines outside the replaced block.
        launcher.writeText(normalized.replace(bootstrapBlock, replacement) + "\n", Charsets.UTF_8)
        launcher.setExecutable(true, false)
        StudioLog.append(
            "BUILD",
            "flutter-launcher-patched path=${launcher.absolutePath} pub-fallback=true",
            scope = "flutter"
        )
    }

    // Git launcher for Flutter that ignores system Git configuration and uses a
    // minimal private global config.
    private fun prepareFlutterGitLauncher(context: Context) {
        // Requires the bundled Git executable from the git extension payload; the check throws
        // when it is missing.
        val bundledGit = gitBin(context)?.resolve("")
        check(bundledGit != null && bundledGit.isFile) {
            ""
        }

        // The private global Git config is created once with fixed defaults and kept on later
        // calls.
        val cleanConfig = home(context).resolve(".git/config").apply {
            parentFile?.mkdirs()
            if (!isFile) {
                writeText(
                    "[init]\n    defaultBranch = main\n" +
                        "[core]\n    autocrlf = false\n",
                    Charsets.UTF_8
                )
            }
        }
        val launcher = bin(context).resolve("")
        val gitPath = bundledGit.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
        val configPath = cleanConfig.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
        // The launcher disables the system config and points the global config at the private file
        // before exec'ing the bundled Git.
        launcher.writeText(
            "#!/system/bin/sh\n" +
                "export GIT_CONFIG_NOSYSTEM=1\n" +
                "export GIT_CONFIG_SYSTEM=/dev/null\n" +
                "export GIT_CONFIG_GLOBAL=\"$configPath\"\n" +
                "exec \"$gitPath" + "",
            Charsets.UTF_8
        )
        // Accepts either a successful permission change or a file that is already executable.
        check(launcher.setExecutable(true, false) || launcher.canExecute()) {
            "Flutter Git 启动器没有执行权限"
        }
        StudioLog.append(
            "BUILD",
            "flutter-git-launcher path=${launcher.absolutePath} bundled=${bundledGit.absolutePath} " +
                "config=${cleanConfig.absolutePath} termux-system-config=disabled",
            scope = "flutter"
        )
    }

    /**
     * Overwrites the target on every call with a /system/bin/sh script consisting of one body
     * line.
     */
    private fun writeWrapper(target: File, body: String) {
        target.writeText("#!/system/bin/sh\n$body\n", Charsets.UTF_8)
        target.setExecutable(true, false)
    }

    /**
     * Returns null for non-files, files over 2 MiB and read errors, so large binaries are never
     * loaded; callers treat null as not a script.
     */
    private fun File.readTextOrNull(): String? =
        takeIf { it.isFile && it.length() <= 2L * 1024L * 1024L }
            ?.let { runCatching { it.readText(Charsets.UTF_8) }.getOrNull() }

    // Gates Flutter's forced NDK download in the SDK's Gradle plugin behind
    // CALNEVIA_ANDROID_HOST, so Android-host builds skip it.
    private fun patchFlutterGradlePluginForAndroidHost(context: Context) {
        val plugin = sdk(context).resolve(
            "packages/flutter_tools/gradle/src/main/kotlin/FlutterPlugin.kt"
        )
        // The plugin source must exist at this path inside flutter_tools; other SDK layouts fail
        // here.
        check(plugin.isFile) { "" + plugin.absolutePath }
        val source = plugin.readText(Charsets.UTF_8)
        // The inserted marker comment makes repeated calls leave the file unchanged.
        if (ANDROID_HOST_GRADLE_MARKER in source) {
            StudioLog.append(
                "BUILD",
                "flutter-android-host-gradle-patch applied=false reason=already-patched " +
                    "path=${plugin.absolutePath}",
                scope = "flutter"
            )
            return
        }

        // Matches only a line consisting solely of the forceNdkDownload call and captures its
        // leading whitespace; any other form of the call throws with a request to update the
        // Flutter extension.
        val target = Regex(
            """(?m)^(\s*)FlutterPluginUtils\.forceNdkDownload\(project,\s*flutterRootPath\)\s*$"""
        ).find(source)
            ?: error("当前 Flutter SDK 的 NDK 初始化逻辑无法识别，请更新 Flutter 扩展")
        val indent = target.groupValues[1]
        // Keeps the captured indentation, e.g. four spaces give the marker, an if on
        // CALNEVIA_ANDROID_HOST not equal to "1", the original call indented four more spaces, and
        // the closing brace.
        val replacement = buildString {
            append("${indent}$ANDROID_HOST_GRADLE_MARKER").append('\n')
            append("${indent}if (System.getenv(\"CALNEVIA_ANDROID_HOST\") != \"1\") {").append('\n')
            append("$indent    FlutterPluginUtils.forceNdkDownload(project, flutterRootPath)").append('\n')
            append("${indent}}")
        }
        // Only the first match is replaced.
        val patched = source.replaceRange(target.range, replacement)
        plugin.writeText(patched, Charsets.UTF_8)
        StudioLog.append(
            "BUILD",
            "flutter-android-host-gradle-patch applied=true skipDummyCMake=true path=${plugin.absolutePath}",
            scope = "flutter"
        )
    }

    /**
     * Writes env.sh, sourced by commandSpec, and the user-level gradle.properties; both files are
     * overwritten on every call.
     */
    private fun writeEnvironment(context: Context) {
        val env = base(context).resolve("env.sh")
        val sharedEnvironment = sharedEnvironment(context)
        // Throws when the required build-tools directory is missing, since gradle.properties
        // points at its aapt2.
        val buildToolsDirectory = requiredBuildToolsDirectory(context).takeIf(File::isDirectory)
            ?: error("Android build-tools $BUILD_TOOLS_VERSION 未就绪")
        // PATH and LD_LIBRARY_PATH come from the shared environment's snapshot and are empty when
        // that environment is not ready.
        val basePath = sharedEnvironment?.processEnvironment?.get("PATH").orEmpty()
        val sharedLibraryPath =
            sharedEnvironment?.processEnvironment?.get("LD_LIBRARY_PATH").orEmpty()
        val gitBinary = gitBin(context)
        val gitConfigDirectory = home(context).resolve("")
        gitConfigDirectory.mkdirs()
        // Created only when absent, so an existing private Git config is kept.
        val cleanGitConfig = gitConfigDirectory.resolve("config").apply {
            if (!isFile) {
                writeText(
                    "[init]\n    defaultBranch = main\n" +
                        "[core]\n    autocrlf = false\n",
                    Charsets.UTF_8
                )
            }
        }
        // The private bin comes first so its wrappers shadow same-named binaries from Git or the
        // shared environment; blank entries such as a missing Git directory are dropped.
        val pathEntries = listOf(
            bin(context).absolutePath,
            gitBinary?.absolutePath.orEmpty(),
            basePath,
            "/system/bin",
            "/system/xbin"
        ).filter(String::isNotBlank).joinToString(":")
        val systemGitAvailable = gitBinary?.resolve("")?.isFile == true
        val flutterTemporaryDirectory = ensureTempDirectory(context)
        env.writeText(buildString {
            appendLine("export HOME=\"${home(context).absolutePath}\"")
            appendLine("export TMPDIR=\"${flutterTemporaryDirectory.absolutePath}\"")
            // Inherited JVM option variables are removed so they cannot change the JDK's or
            // Gradle's JVM settings.
            appendLine("unset JAVA_TOOL_OPTIONS _JAVA_OPTIONS JDK_JAVA_OPTIONS")
            appendLine("export JAVA_HOME=\"${jdk(context).absolutePath}\"")
            appendLine("export GRADLE_HOME=\"${gradleHome(context).absolutePath}\"")
            appendLine("export ANDROID_HOME=\"${androidHome(context).absolutePath}\"")
            appendLine("export ANDROID_SDK_ROOT=\"${androidHome(context).absolutePath}\"")
            // Android user preferences stay below the private home directory.
            appendLine("export ANDROID_USER_HOME=\"${home(context).resolve(".android").absolutePath}\"")
            appendLine("export ANDROID_SDK_HOME=\"${home(context).absolutePath}\"")
            appendLine("export GRADLE_USER_HOME=\"${home(context).resolve(".gradle").absolutePath}\"")
            appendLine("export PUB_CACHE=\"${home(context).resolve(".pub-cache").absolutePath}\"")
            // The patched Flutter Gradle plugin reads this variable and skips its forced NDK
            // download when it equals 1.
            appendLine("export CALNEVIA_ANDROID_HOST=\"1\"")
            // Git ignores the system config and uses the private global config.
            appendLine("export GIT_CONFIG_NOSYSTEM=1")
            appendLine("export GIT_CONFIG_GLOBAL=\"${cleanGitConfig.absolutePath}\"")
            appendLine("export GIT_CONFIG_SYSTEM=\"/dev/null\"")
            appendLine("export FLUTTER_STORAGE_BASE_URL=\"https://storage.flutter-io.cn\"")
            appendLine("export PUB_HOSTED_URL=\"https://pub.flutter-io.cn\"")
            appendLine("export PATH=\"${pathEntries}\"")
            // Exported only when the shared environment supplies a value, leaving any inherited
            // LD_LIBRARY_PATH otherwise.
            if (sharedLibraryPath.isNotBlank()) {
                appendLine("export LD_LIBRARY_PATH=\"$sharedLibraryPath\"")
            }
            // Turns off glibc's restartable-sequences registration for glibc-linked tools started
            // from this environment.
            appendLine("export GLIBC_TUNABLES=\"glibc.pthread.rseq=0\"")
        }, Charsets.UTF_8)
        StudioLog.append(
            "BUILD",
            "flutter-environment-written git=$systemGitAvailable" + "" + "${gitBinary?.absolutePath ?: "missing"} " +
                "gitConfig=${cleanGitConfig.absolutePath} " +
                "gitConfigNoSystem=true " +
                "tmpDir=${flutterTemporaryDirectory.absolutePath} " +
                "tmpExists=${flutterTemporaryDirectory.isDirectory} " +
                "javaOptionsSanitized=true pathEntries=$pathEntries",
            scope = "flutter"
        )
        // Lives in GRADLE_USER_HOME as exported above, so these settings apply to every Gradle
        // build run through env.sh.
        val gradleProperties = home(context).resolve(".gradle/gradle.properties")
        val jvmArgs = gradleJvmArgs(context)
        gradleProperties.writeText(buildString {
            appendLine("org.gradle.jvmargs=${jvmArgs}")
            appendLine("org.gradle.daemon=false")
            appendLine("android.useAndroidX=true")
            // Point AGP at the ARM64 aapt2 in the required build-tools directory.
            appendLine("android.aapt2FromMavenOverride=${buildToolsDirectory.resolve("aapt2").absolutePath}")
        }, Charsets.UTF_8)
    }

    /**
     * Requires env.sh, which only provisioning writes; the shell sources it and then runs the
     * script text unchanged in the same shell.
     */
    fun commandSpec(context: Context, hostWorkingDirectory: File, script: String): DebianRuntime.ShellSpec {
        val env = base(context).resolve("env.sh")
        check(env.isFile) { "原生 Flutter 链路未初始化" }
        // The variables below are also set on the process itself, so they hold even for anything
        // started before env.sh takes effect.
        return DebianRuntime.ShellSpec(
            File("/system/bin/sh"),
            listOf("", ". \"$env\"; $script"),
            mapOf(
                "HOME" to home(context).absolutePath,
                "TMPDIR" to ensureTempDirectory(context).absolutePath,
                "ANDROID_USER_HOME" to home(context).resolve(".android").absolutePath,
                "ANDROID_SDK_HOME" to home(context).absolutePath,
                // Clear inherited JVM option variables for the process as well.
                "JAVA_TOOL_OPTIONS" to "",
                "_JAVA_OPTIONS" to "",
                "JDK_JAVA_OPTIONS" to "",
                "CALNEVIA_ANDROID_HOST" to "1"
            ),
            hostWorkingDirectory
        )
    }

    /**
     * Requires the Flutter project's android directory, then rewrites local.properties,
     * gradle.properties, the app build script, llvm-strip tools and gradlew in that order.
     */
    fun prepareProject(context: Context, projectRoot: File) {
        val androidDir = projectRoot.resolve("android")
        if (!androidDir.isDirectory) error("")
        ensureFlutterAndroidSdkLayout(androidHome(context))

        // Overwrites local.properties so both paths always match the resolved Android SDK and
        // Flutter SDK.
        androidDir.resolve("local.properties").writeText(buildString {
            appendLine("sdk.dir=${androidHome(context).absolutePath}")
            appendLine("flutter.sdk=${sdk(context).absolutePath}")
        }, Charsets.UTF_8)
        normalizeFlutterGradleProperties(context, androidDir.resolve("gradle.properties"))
        restoreNativeSymbolStripping(projectRoot)
        prepareAndroidHostStripTool(context, projectRoot)

        // Replace the project's gradlew with a direct launcher of the shared Gradle distribution.
        val launcher = gradleLauncher(context)
        val jvmArgs = gradleJvmArgs(context)
        val gradleWrapper = androidDir.resolve("gradlew")
        // The project's gradlew is replaced by a script with the same java invocation as the host
        // gradle wrapper plus --stacktrace.
        gradleWrapper.writeText(
            "#!/system/bin/sh\n" +
                "exec \"${jdk(context).resolve("bin/java").absolutePath}\" $jvmArgs " +
                "\"-Dorg.gradle.jvmargs=$jvmArgs\" " +
                "-classpath \"${launcher.absolutePath}\" org.gradle.launcher.GradleMain " +
                "-Dorg.gradle.daemon=false --no-daemon --stacktrace \"$@\"\n",
                Charsets.UTF_8
        )
        // setExecutable with ownerOnly true grants execute permission only to the owner; an
        // already executable file also passes.
        check(gradleWrapper.setExecutable(true, true) || gradleWrapper.canExecute()) {
            "Flutter Gradle 启动脚本没有执行权限"
        }
    }

    /**
     * Removes the legacy block that starts at the native-symbols marker from
     * the app build script, so Flutter's default symbol stripping applies.
     */
    private fun restoreNativeSymbolStripping(project: File) {
        // The Kotlin script is preferred over the Groovy script; a project with neither throws.
        val androidDir = project.resolve("android/app")
        val appGradle = (androidDir.resolve("build.gradle.kts").takeIf(File::isFile) ?:
            androidDir.resolve("build.gradle").takeIf(File::isFile))
            ?: error("Flutter Android 应用构建脚本缺失")
        val source = appGradle.readText(Charsets.UTF_8)
        val markerIndex = source.indexOf(NATIVE_SYMBOLS_MARKER)
        val hadLegacyRule = markerIndex >= 0
        if (hadLegacyRule) {
            // Everything from the marker to the end of the file is removed, including anything
            // written after the marker, and trailing whitespace before it is trimmed.
            appGradle.writeText(source.substring(0, markerIndex).trimEnd() + "\n", Charsets.UTF_8)
        }
        // Logged whether or not a block was removed.
        StudioLog.append(
            "BUILD",
            "flutter-native-symbol-strip enabled=true removedLegacyRule=$hadLegacyRule " +
                "file=${appGradle.absolutePath}",
            projectPath = project.absolutePath,
            scope = "flutter"
        )
    }

    /**
     * Replaces non-ARM64 llvm-strip binaries in the SDK's prebuilt toolchains
     * with a shell wrapper that creates output directories and runs an ARM64
     * llvm-strip from the NDK or clang extension or the shared environment.
     */
    private fun prepareAndroidHostStripTool(context: Context, project: File) {
        // Source candidates are checked in order: matching files in the NDK payload, then the
        // clang toolchain, then the shared environment prefix; the first AArch64 ELF wins.
        val repository = ExtensionRepository(context)
        val candidates = buildList {
            repository.payloadDirectory("calnevia.ndk.android.arm64")?.let { ndk ->
                addAll(ndk.walkTopDown().filter { it.isFile && it.name == "" }.toList())
            }
            repository.payloadDirectory("calnevia.toolchain.clang")?.let { toolchain ->
                add(toolchain.resolve("bin/llvm-strip"))
            }
            sharedEnvironment(context)?.prefix?.let { prefix ->
                add(prefix.resolve("bin/llvm-strip"))
            }
        }
        // Without an ARM64 source the SDK's strip tools are left untouched and only a log line is
        // written.
        val source = candidates.firstOrNull { it.isFile && isArm64Elf(it) }
            ?: run {
                StudioLog.append(
                    "BUILD",
                    "flutter-llvm-strip-wrapper source=missing action=keep-unstripped",
                    projectPath = project.absolutePath,
                    scope = "flutter"
                )
                return
            }

        val sdkTargets = androidHome(context).resolve("").listFiles().orEmpty()
            .filter(File::isDirectory)
            .flatMap { platform -> platform.resolve("toolchains/llvm/prebuilt").listFiles().orEmpty().asList() }
            .filter(File::isDirectory)
            .map { it.resolve("bin/llvm-strip") }

        sdkTargets.filter(File::isFile).forEach { target ->
            if (target.canonicalFile == source.canonicalFile || isArm64Elf(target)) return@forEach
            // The wrapper creates the parent directory of each output given as -o value, --output
            // value or --output=path, then execs the ARM64 strip with the original arguments.
            val wrapper = """
                #!/system/bin/sh
                previous=""
                for argument in "${'$'}@"; do
                  if [ "${'$'}previous" = "-o" ] || [ "${'$'}previous" = "--output" ]; then
                    mkdir -p "${'$'}(dirname -- "${'$'}argument")"
                  fi
                  case "${'$'}argument" in
                    --output=*) mkdir -p "${'$'}(dirname -- "${'$'}{argument#--output=}")" ;;
                  esac
                  previous="${'$'}argument"
                done
                exec "${source.absolutePath}
            """.trimIndent() + "\n"
            // Writes only when the content differs, so repeated project preparation leaves an
            // identical wrapper alone.
            if (target.readTextOrNull() != wrapper) {
                target.writeText(wrapper, Charsets.UTF_8)
            }
            check(target.setExecutable(true, true) || target.canExecute()) {
                "Flutter llvm-strip 兼容脚本没有执行权限"
            }
            StudioLog.append(
                "BUILD",
                "flutter-llvm-strip-wrapper target=${target.absolutePath} source=${source.absolutePath}",
                projectPath = project.absolutePath,
                scope = "flutter"
            )
        }
    }

    /**
     * Rewrites the project's gradle.properties: drops the JVM, daemon,
     * parallelism, worker and aapt2 daemon keys and appends the host values.
     */
    private fun normalizeFlutterGradleProperties(context: Context, properties: File) {
        val retainedProperties = properties.takeIf(File::isFile)
            ?.readLines(Charsets.UTF_8)
            .orEmpty()
            .filterNot {
                // The key is the text before the first equals sign; lines without one get an empty
                // key and are always kept, as are comments and other properties, in their original
                // order.
                val key = it.substringBefore('=', missingDelimiterValue = "").trim()
                key == "org.gradle.jvmargs" ||
                    key == "org.gradle.daemon" ||
                    key == "org.gradle.parallel" ||
                    key == "org.gradle.workers.max" ||
                    key == "android.aapt2.process.daemon"
            }
        val jvmArgs = gradleJvmArgs(context)
        // The host values are appended after the retained lines, so each controlled key appears
        // exactly once, e.g. org.gradle.workers.max=2 replaces a project value of 8.
        val cappedProperties = (retainedProperties + listOf(
            "org.gradle.jvmargs=$jvmArgs",
            "org.gradle.daemon=false",
            "org.gradle.parallel=false",
            "org.gradle.workers.max=2",
            "android.aapt2.process.daemon=false"
        )).joinToString(separator = "\n", postfix = "\n")
        properties.writeText(cappedProperties, Charsets.UTF_8)
        StudioLog.append(
            "BUILD",
            "flutter-gradle-properties-normalized file=${properties.absolutePath} " +
                "daemon=false jvmargs=$jvmArgs workers=2 aapt2-daemon=false",
            scope = "flutter"
        )

        // Only logs the launcher configuration; no file is changed here.
        val wrapper = properties.parentFile?.resolve("gradlew")
        StudioLog.append(
            "BUILD",
            "flutter-gradle-launcher file=${wrapper?.absolutePath.orEmpty()} " +
                "clientJvmArgs=$jvmArgs requestedJvmArgs=$jvmArgs " +
                "processLaunchMechanism=FORK javaTmpDir=${ensureTempDirectory(context).absolutePath} " +
                "javaTmpExists=${ensureTempDirectory(context).isDirectory} daemonDisabled=true",
            scope = "flutter"
        )
    }

    /**
     * Runs sdkmanager as a script argument to the host Bash, so the script needs no execute bit.
     */
    private fun runSdkmanager(context: Context, arguments: List<String>, autoYes: Boolean) {
        val sharedEnvironment = sharedEnvironment(context)?.processEnvironment.orEmpty()
        val basePath = sharedEnvironment["PATH"].orEmpty()
        val sharedLibraryPath = sharedEnvironment["LD_LIBRARY_PATH"].orEmpty()
        val flutterTemporaryDirectory = ensureTempDirectory(context)
        val process = ProcessBuilder(listOf(hostBash(context).absolutePath) + arguments)
            .redirectErrorStream(true).apply {
                // The shared environment is applied first and the entries below override its HOME,
                // JAVA_HOME, PATH and other keys.
                environment().putAll(sharedEnvironment)
                environment().putAll(mapOf(
                    "HOME" to home(context).absolutePath,
                    "JAVA_HOME" to jdk(context).absolutePath,
                    "PATH" to listOf(bin(context).absolutePath, basePath,
                        "/system/bin", "/system/xbin")
                        .filter(String::isNotBlank).joinToString(":"),
                    "TMPDIR" to flutterTemporaryDirectory.absolutePath,
                    "ANDROID_USER_HOME" to home(context).resolve(".android").absolutePath,
                    "JAVA_TOOL_OPTIONS" to "",
                    "_JAVA_OPTIONS" to "",
                    "JDK_JAVA_OPTIONS" to "",
                    "GLIBC_TUNABLES" to "glibc.pthread.rseq=0"
                ))
                if (sharedLibraryPath.isNotBlank()) {
                    environment()["LD_LIBRARY_PATH"] = sharedLibraryPath
                }
            }
            .start()
        // The writer thread feeds stdin 40 times at 250 ms intervals, roughly ten seconds, then
        // closes it; failures such as a closed pipe are ignored.
        if (autoYes) {
            Thread {
                runCatching {
                    process.outputStream.bufferedWriter().use { writer ->
                        repeat(40) {
                            writer.write("")
                            writer.flush()
                            Thread.sleep(250)
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
        } else {
            // Without auto answers stdin is closed at once, so any prompt reads end-of-input
            // instead of waiting.
            process.outputStream.close()
        }

        // Read concurrently so that package metadata noise cannot fill the pipe
        // and make SDK Manager block forever before waitFor observes progress.
        val output = StringBuilder()
        // Stores at most 64 Ki characters of output, but keeps reading past the limit so the
        // process never blocks on a full pipe.
        val reader = Thread {
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (output.length < MAX_TOOL_OUTPUT_CHARS) output.appendLine(line)
                    }
                }
            }
        }.apply { isDaemon = true; start() }

        // Waits up to ten minutes and kills the process on timeout.
        val completed = process.waitFor(10, TimeUnit.MINUTES)
        if (!completed) process.destroyForcibly()
        // Gives the reader up to five seconds to drain what remains after exit.
        reader.join(5_000)
        // exitValue throws while the process is still alive, which is recorded as -1.
        val exitCode = runCatching { process.exitValue() }.getOrDefault(-1)
        val text = output.toString()
        // Logs the arguments, exit code and the last 4,000 characters of output before any check
        // can throw.
        StudioLog.append(
            "BUILD",
            "sdkmanager args=${arguments.joinToString(" ")} exit=$exitCode " +
                "libraryPath=${sharedLibraryPath.isNotBlank()} " +
                "tmp=${flutterTemporaryDirectory.absolutePath}\n${text.takeLast(4_000)}",
            scope = "flutter"
        )
        // The timeout is reported before the exit code, since a killed process has no meaningful
        // exit status.
        check(completed) { "" }
        check(exitCode == 0) { sdkmanagerFailureSummary(text, exitCode) }
    }

    // Short summary for the IDE; the complete output stays in the BUILD log.
    private fun sdkmanagerFailureSummary(output: String, exitCode: Int): String {
        // A missing-package line takes precedence over every other output.
        val packageFailure = output.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.contains("Failed to find package", ignoreCase = true) }
        if (packageFailure != null) {
            val package_ = Regex("")
                .find(packageFailure)
                ?.groupValues
                ?.getOrNull(1)
                .orEmpty()

            return when {
                // A build-tools package is reported by its version, the text after the semicolon;
                // any other package by name, or the whole line when no name was extracted.
                package_.startsWith("build-tools;") ->
                    "SDK Manager 未找到 Android Build Tools 版本 ${package_.substringAfter(';')}"
                else -> "SDK Manager 未找到软件包 ${package_.ifBlank { packageFailure }}"
            }
        }

        // Otherwise the last four non-blank lines that are not progress, loading or JVM option
        // notices are joined and cut to 600 characters.
        val salient = output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot {
                it.startsWith("[") ||
                    it.startsWith("Loading ") ||
                    it.startsWith("Computing ") ||
                    it.startsWith("NOTE: Picked up") ||
                    it.startsWith("Picked up ")
            }
            .toList()
            .takeLast(4)
            .joinToString(" ")
            .take(600)
        return "" + exitCode + "" + (salient.takeIf(String::isNotBlank)?.let { "" + it } ?: "")
    }

    private fun download(url: String, target: File, onBytes: (Long, Long?) -> Unit) {
        // Connects within 20 seconds, allows 60 seconds between reads and follows redirects.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "CalneVia-FlutterHost/3.0")
        }
        try {
            val code = connection.responseCode
            // Anything other than 200 throws, and downloadWithFallback moves on to the next
            // source.
            if (code != HttpURLConnection.HTTP_OK)
                error("" + code + " " + url)
            // Null when the server sends no length, which callers show as an unknown total.
            val total = connection.contentLengthLong.takeIf { it > 0L }
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Fires when the running total lands within one buffer length past a 4 MiB
                        // boundary; with full 64 KiB reads that is once per 4 MiB, and shorter
                        // reads can fire a few times near a boundary.
                        if (done % (4L * 1024L * 1024L) < buffer.size) onBytes(done, total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Tries each distinct URL in order, returning at the first success; progress restarts from
     * zero on each attempt.
     */
    private fun downloadWithFallback(
        urls: List<String>,
        target: File,
        onBytes: (Long, Long?) -> Unit = { _, _ -> }
    ) {
        var last: Exception? = null
        urls.distinct().forEach { url ->
            try {
                // Deleted before each attempt and again after a failure so no partial file
                // survives a failed source.
                target.delete()
                download(url, target, onBytes)
                StudioLog.append("BUILD", "download-ok url=$url size=${target.length()}", scope = "flutter")
                return
            } catch (error: Exception) {
                last = error
                target.delete()
                StudioLog.append("BUILD", "download-fail url=$url error=${error.message}", scope = "flutter")
            }
        }
        // Rethrows the last failure; the generic error only applies when the URL list is empty.
        throw last ?: error("下载失败：没有可用的下载源")
    }

    // Extracts with busybox under a timeout; callers fall back to the Kotlin
    // extractor when this returns false.
    private fun nativeExtractTarXz(context: Context, archive: File, destination: File): Boolean {
        val busybox = hostBusybox(context)
        if (!busybox.isFile) return false
        return runCatching {
            val process = ProcessBuilder(
                busybox.absolutePath,
                "",
                "",
                archive.absolutePath,
                "",
                destination.absolutePath
            ).redirectErrorStream(true).start()
            // Reading the whole output blocks until busybox closes its output, so the timeout
            // below only starts counting after that.
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(30, TimeUnit.MINUTES)) {
                process.destroyForcibly()
                StudioLog.append("BUILD", "native-extract-timeout archive=${archive.name}", scope = "flutter")
                // Timeouts, non-zero exits and exceptions all return false, leaving the Kotlin
                // extractor to run.
                return false
            }
            if (process.exitValue() != 0) {
                StudioLog.append(
                    "BUILD",
                    "native-extract-fail exit=${process.exitValue()} ${output.takeLast(300)}",
                    scope = "flutter"
                )
                return false
            }
            true
        }.onFailure { StudioLog.append("BUILD", "native-extract-error ${it.message}", scope = "flutter") }
            .getOrDefault(false)
    }

    private fun extractTarXz(
        archive: File,
        destination: File,
        onEntries: (Long) -> Unit = {}
    ) {
        // Closing the decompressor closes the buffered file stream beneath it.
        XZCompressorInputStream(archive.inputStream().buffered()).use { input ->
            extractTar(TarArchiveInputStream(input), destination, onEntries)
        }
    }

    private fun extractTarGz(
        archive: File,
        destination: File,
        onEntries: (Long) -> Unit = {}
    ) {
        GzipCompressorInputStream(archive.inputStream().buffered()).use { input ->
            extractTar(TarArchiveInputStream(input), destination, onEntries)
        }
    }

    private fun extractTar(tar: TarArchiveInputStream, destination: File, onEntries: (Long) -> Unit = {}) {
        // Entry targets are resolved against the canonical destination so the containment check
        // compares canonical paths.
        val root = destination.canonicalFile
        val safeRoot = root
        var entries = 0L
        while (true) {
            val entry: TarArchiveEntry = tar.nextTarEntry ?: break
            val relative = entry.name.replace('\\', '/').trimStart(*charArrayOf())
            if (relative.isBlank() || ".." in relative.split(*charArrayOf()))
                throw IllegalArgumentException("归档包含无效路径")
            // The canonical target must be the destination itself or lie below it; any entry
            // resolving elsewhere throws and aborts extraction.
            val target = File(root, relative).canonicalFile
            if (target.path != safeRoot.path && !target.path.startsWith("${safeRoot.path}${File.separator}"))
                throw IllegalArgumentException("")
            when {
                entry.isDirectory -> target.mkdirs()
                // Any existing file at the target is removed, and the link is created with the
                // archive's link text unchanged; failures are ignored.
                entry.isSymbolicLink -> {
                    target.parentFile?.mkdirs()
                    runCatching { Files.deleteIfExists(target.toPath()) }
                    runCatching {
                        Files.createSymbolicLink(
                            target.toPath(),
                            Paths.get(entry.linkName)
                        )
                    }
                }
                entry.isFile -> {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output -> tar.copyTo(output) }
                    // Uses the owner execute bit of the tar mode, octal 0100, and applies it for
                    // all users.
                    target.setExecutable((entry.mode and 0b001_000_000) != 0, false)
                }
            }
            // Every entry counts, including types that are not extracted, and progress is reported
            // every 200 entries.
            entries++
            if (entries % 200L == 0L) onEntries(entries)
        }
    }

    /**
     * Uses the same containment checks as extractTar but restores no permission bits, so callers
     * set execute bits themselves where needed.
     */
    private fun unzip(archive: File, destination: File) {
        val root = destination.canonicalFile
        root.mkdirs()
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                val relative = entry.name.replace('\\', '/').trimStart(*charArrayOf())
                if (relative.isBlank() || ".." in relative.split(*charArrayOf()))
                    throw IllegalArgumentException("")
                val target = File(root, relative).canonicalFile
                if (target.path != root.path && !target.path.startsWith("${root.path}${File.separator}"))
                    throw IllegalArgumentException("")
                if (entry.isDirectory) target.mkdirs() else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
    /**
     * restoreNativeSymbolStripping truncates the app build script at this exact text.
     */
    private const val NATIVE_SYMBOLS_MARKER = "// CalneVia Android-host: keep prebuilt Flutter native libraries unchanged."
    /**
     * Presence of this shell comment in bin/flutter marks the pub fallback as already inserted.
     */
    private const val FLUTTER_PUB_FALLBACK_MARKER =
        "# CalneVia Pub bootstrap fallback"
    /**
     * Presence of this text in FlutterPlugin.kt marks the NDK patch as already applied.
     */
    private const val ANDROID_HOST_GRADLE_MARKER =
        "// CalneVia Android-host: skip desktop CMake/NDK bootstrap."
    // Gradle's JVMs are started with the FORK process launch mechanism.
    private const val GRADLE_PROCESS_LAUNCHER = "-Djdk.lang.Process.launchMechanism=FORK"
    /**
     * Caps the Gradle JVM heap at 768 MiB with a 256 MiB start, forces UTF-8 file encoding and the
     * FORK process launcher.
     */
    private const val GRADLE_BASE_JVM_ARGS =
        "-Xmx768m -Xms256m -Dfile.encoding=UTF-8 $GRADLE_PROCESS_LAUNCHER"
    /**
     * Upper bound, in characters, on sdkmanager output kept in memory for logging and failure
     * summaries.
     */
    private const val MAX_TOOL_OUTPUT_CHARS = 64 * 1024

}
