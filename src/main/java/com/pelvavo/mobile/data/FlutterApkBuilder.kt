/*
 * Builds a release Android APK from a Flutter project on the device, and returns the published
 * file. It checks that the required extension payloads are present, provisions the host Flutter
 * runtime and mirrors the project into a private workspace. It then runs the Flutter self-check,
 * `flutter create`, `pub get` and `flutter build apk` as shell scripts, skipping any stage whose
 * fingerprint marker or output already matches. If no built APK holds a manifest, resources and
 * dex, it merges a Gradle resource archive into the code APK, or else repackages with Gradle
 * directly. It signs the result unless it already verifies, then publishes it through a temporary
 * file. The top-level helpers do the zip merge, an incremental tree sync driven by a manifest of
 * tracked files, and content hashing.
 */
package com.pelvavo.mobile.data

import android.content.Context
import com.android.apksig.ApkVerifier
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.FlutterHostRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipFile
import com.android.zipflinger.ZipArchive
import com.android.zipflinger.ZipSource
import java.util.Locale

/**
 * Holds only the context and the extension repository. All state that carries over between builds
 * lives on disk: the workspace, the marker files and the sync manifest.
 */
class FlutterApkBuilder(
    private val context: Context,
    private val extensions: ExtensionRepository = ExtensionRepository(context),
) {
    /**
     * Runs on the IO dispatcher and blocks on child processes. The `onProgress` fractions rise
     * from 0.02 to 1.0 across the stages. Most failures after the workspace is ready are thrown
     * from inside the try block, logged with the current stage and output tail, and then rethrown.
     */
    suspend fun build(
        project: LuaProject,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        // Both payload checks come before any provisioning, process or workspace work.
        extensions.requirePayload(
            "calnevia.runtime.flutter",
            "payload/bin/flutter",
        )
        extensions.requirePayload(
            "calnevia.android.gradle.runtime",
            "payload/environment.tar.xz",
        )
        // This throws `IllegalArgumentException` outside the try block, so a missing pubspec is
        // not recorded as a `flutter-build-failed` log entry.
        require(File(project.root, "pubspec.yaml").isFile) { "项目缺少 pubspec.yaml" }

        onProgress(0.02f, "正在准备 Flutter 构建环境")
        // Maps provisioning progress from 0..1 onto 0.02..0.30. For example, a provisioning
        // progress of 0.5 is reported as 0.02 + 0.5 × 0.28 = 0.16.
        FlutterHostRuntime.ensureProvisioned(context) { progress, detail ->
            onProgress(0.02f + progress * 0.28f, detail)
        }
        // The git path is resolved here, before the try block, so a failure in `requireGit`
        // bypasses the stage-failure log.
        StudioLog.append(
            source = "BUILD",
            message = "flutter-git-ready path=${FlutterHostRuntime.requireGit(context).absolutePath}",
            projectPath = project.root.absolutePath,
            scope = "flutter",
        )

        // The workspace path is derived from the project path, so repeated builds of one project
        // reuse its caches, markers and generated android directory.
        val workspace = preparePrivateWorkspace(project)
        // Turns the project name into a valid package name. " My App " becomes "My App", then
        // "My_App", then "my_app"; "3d" becomes "app_3d"; an all-space name becomes "myapp". After
        // `ifBlank` the string is never empty, so `first()` cannot fail.
        val packageProjectName = project.name
            .trim()
            .replace(Regex("[^a-zA-Z0-9_]"), "_")
            .lowercase()
            .ifBlank { "myapp" }
            .let { name -> if (name.first().isDigit()) "app_$name" else name }
        StudioLog.append(
            source = "BUILD",
            message = "flutter-build-start project=${project.name} source=${project.root.absolutePath} " +
                "buildRoot=${workspace.absolutePath} ${FlutterHostRuntime.describe(context)}",
            projectPath = project.root.absolutePath,
            scope = "flutter",
        )

        // Both variables are read by the catch block, so every stage must update them before it
        // can fail.
        var currentStage = "Flutter 工具自检"
        var lastOutput = ""
        try {
            // The marker sits in the runtime base directory, not in the workspace, so one
            // successful self-check covers every project until the `describe` text changes.
            val runtimeMarker = FlutterHostRuntime.base(context)
                .resolve(RUNTIME_MARKER)
            val runtimeFingerprint = sha256Text(FlutterHostRuntime.describe(context))
            if (readTextOrNull(runtimeMarker) == runtimeFingerprint) {
                logSkipped(project, currentStage, "runtime-fingerprint-match")
            } else {
                onProgress(0.31f, "正在检查 Flutter 工具")
                // `flutter --version` may fetch the tool's own dependencies on first use, which is
                // why "Resolving dependencies" lines move progress to 0.34.
                val version = runFlutter(
                    workingDirectory = workspace,
                    script = "flutter --version",
                    stage = currentStage,
                ) { line ->
                    if ("Resolving dependencies" in line) {
                        onProgress(0.34f, "正在初始化 Flutter 工具依赖")
                    }
                }
                lastOutput = version.output
                if (version.exitCode != 0) {
                    error(
                        "Flutter 工具初始化失败（exit=${version.exitCode}）\n" +
                            failureSummary(lastOutput),
                    )
                }
                // The marker is written only after a zero exit code, so a failed self-check is
                // retried on the next build.
                runtimeMarker.writeText(runtimeFingerprint)
            }

            currentStage = "生成 Android 工程"
            onProgress(0.36f, "正在检查 Flutter 项目结构")
            // Any existing android directory in the workspace skips `flutter create` entirely.
            // Sync never removes it because it is not in the tracked set unless the project itself
            // contains android files.
            if (workspace.resolve("android").isDirectory) {
                logSkipped(project, currentStage, "android-directory-present")
            } else {
                // The sanitized name is passed as `--project-name`, and the project's package name
                // as `--org`.
                val command = flutterCreateCommand(project, packageProjectName)
                val create = runFlutter(workspace, command, currentStage) { line ->
                    if ("Creating project" in line) onProgress(0.39f, "正在生成 Android 工程")
                }
                lastOutput = create.output
                if (create.exitCode != 0) {
                    error(
                        "Flutter Android 工程生成失败（exit=${create.exitCode}）\n" +
                            failureSummary(lastOutput),
                    )
                }
            }

            currentStage = "项目依赖解析"
            // Dependencies count as ready only when `package_config.json` exists and the stored
            // hash of pubspec.yaml plus pubspec.lock equals the current one.
            val dependencyMarker = workspace.resolve(DEPENDENCY_MARKER)
            val dependencyFingerprint = flutterDependencyFingerprint(workspace)
            val dependenciesReady = workspace.resolve(".dart_tool/package_config.json").isFile &&
                readTextOrNull(dependencyMarker) == dependencyFingerprint
            if (dependenciesReady) {
                onProgress(0.49f, "复用 Flutter 依赖缓存")
                logSkipped(project, currentStage, "dependency-fingerprint-match")
            } else {
                onProgress(0.42f, "正在解析 Flutter 项目依赖")
                val pubGet = runFlutter(workspace, pubGetCommand(), currentStage) { line ->
                    if ("Resolving dependencies" in line) onProgress(0.45f, "正在解析 Flutter 依赖")
                    if ("Got dependencies" in line) onProgress(0.49f, "Flutter 依赖已就绪")
                }
                lastOutput = pubGet.output
                if (pubGet.exitCode != 0) {
                    error(
                        "Flutter 项目依赖解析失败（exit=${pubGet.exitCode}）\n" +
                            failureSummary(lastOutput),
                    )
                }
                // The fingerprint is recomputed after `pub get` because `pub get` can create or
                // rewrite pubspec.lock. Storing the pre-run hash would make the next comparison
                // fail and rerun `pub get` every time.
                dependencyMarker.writeText(flutterDependencyFingerprint(workspace))
            }
            // Copies the lock back into the project so the next sync copies an identical file into
            // the workspace. An older project lock would otherwise overwrite the workspace lock
            // and change the dependency fingerprint.
            workspace.resolve("pubspec.lock")
                .takeIf(File::isFile)
                ?.copyTo(project.root.resolve("pubspec.lock"), overwrite = true)

            FlutterHostRuntime.prepareProject(context, workspace)

            currentStage = "APK 构建"
            onProgress(0.52f, "正在构建 Flutter APK")
            // `clearStaleFlutterApks` deletes APKs under the same roots that candidate selection
            // searches, so any APK found afterwards comes from this build or its repairs.
            clearStaleFlutterApks(workspace)
            // 主线路下载失败时改用备用存储线路重试一次。
            val build = runFlutterBuildWithProgress(workspace, flutterBuildCommand("https://storage.flutter-io.cn"), "APK 构建", onProgress)
                .let { primary ->
                    if (primary.exitCode == 0 || !isFlutterDownloadFailure(primary.output)) primary else {
                        StudioLog.append(
                            source = "BUILD",
                            message = "flutter-build-network-retry from=https://storage.flutter-io.cn to=https://storage.googleapis.com",
                            projectPath = workspace.absolutePath,
                            scope = "flutter",
                        )
                        // The fallback storage base is tried only when the primary build failed
                        // and its output matches a download-failure marker. Any other failure goes
                        // straight to the error below. When the retry runs, its result replaces
                        // the primary one entirely.
                        runFlutterBuildWithProgress(workspace, flutterBuildCommand("https://storage.googleapis.com"), "APK 构建（备用线路）", onProgress)
                    }
                }
            lastOutput = build.output
            if (build.exitCode != 0) {
                error(
                    "Flutter APK 构建失败（exit=${build.exitCode}）\n" +
                        failureSummary(lastOutput),
                )
            }
            // Takes the first release APK, in priority order, that contains a manifest,
            // resources.arsc and a dex file. The two repairs below run only while this is still
            // null.
            var flutterApk = selectCompleteFlutterApk(workspace)
            if (flutterApk == null) {
                // The code APK is the top-priority candidate even when it is incomplete. The
                // resource archive must contain both the manifest and resources.arsc.
                val codeApk = findFlutterApkCandidates(workspace).firstOrNull()
                val resourceArchive = findCompleteResourceArchive(workspace)
                if (codeApk != null && resourceArchive != null) {
                    currentStage = "APK 资源归档修复"
                    onProgress(0.96f, "正在合并 Flutter Release 资源")
                    val repaired = workspace.resolve("build/calnevia/flutter-release-repaired.apk")
                    mergeFlutterResourceArchive(codeApk, resourceArchive, repaired)
                    // The merged file is accepted only if inspection succeeds and finds all three
                    // parts. An inspection exception becomes null, which leads on to the Gradle
                    // repackage.
                    flutterApk = runCatching { inspectApkArchive(repaired, "resource-repaired") }
                        .getOrNull()
                        ?.takeIf { it.hasManifest && it.hasResources && it.hasDex }
                        ?.let { repaired }
                }
            }
            if (flutterApk == null) {
                currentStage = "APK 资源打包修复"
                onProgress(0.96f, "正在重新完成 Android 资源打包")
                // Packaging intermediates are removed first so that `--rerun-tasks` rebuilds them,
                // rather than reusing the outputs that produced an incomplete APK.
                clearBrokenPackagingState(workspace)
                val repair = runFlutter(
                    workingDirectory = workspace,
                    // 直接用 Gradle 重新打包 Release，跳过 Flutter 编译任务。
                    script = "cd android && ./gradlew :app:assembleRelease --rerun-tasks " +
                        "--no-build-cache --no-configuration-cache " +
                        "-Ptarget-platform=android-arm64 " +
                        "-x :app:compileFlutterBuildRelease",
                    stage = currentStage,
                ) { }
                // Keeps the build output and the repair output together, trimmed to the last
                // 160,000 characters, so the failure log shows both.
                lastOutput = (lastOutput + "\n" + repair.output).takeLast(MAX_LOG_CHARS)
                if (repair.exitCode != 0) {
                    error(
                        "Flutter Android 资源重新打包失败（exit=${repair.exitCode}）\n" +
                            failureSummary(repair.output),
                    )
                }
                // Candidate selection is repeated over the fresh Gradle outputs. If it is still
                // null, the `checkNotNull` below throws inside the try block.
                flutterApk = selectCompleteFlutterApk(workspace)
            }
            checkNotNull(flutterApk) {
                "Flutter APK 资源打包不完整：未找到同时包含 AndroidManifest.xml、resources.arsc 和 classes.dex 的 Release APK"
            }
            // Each project gets its own directory under the builds root, keyed by project id. Only
            // the file name comes from the sanitized project name, for example "Demo" becomes
            // "Demo-release.apk".
            val targetDir = File(WorkspacePaths.buildsRoot(), project.id).apply(File::mkdirs)
            val target = targetDir.resolve("${safeArtifactName(project.name)}-release.apk")
            target.parentFile?.mkdirs()
            // The staging file is deleted up front so that both the copy and the signer write into
            // an empty path.
            val signed = workspace.resolve("build/calnevia").resolve(target.name).apply {
                parentFile?.mkdirs()
                delete()
            }
            onProgress(0.97f, "正在检查 Flutter APK 产物")
            // A verifier exception counts as unverified, which routes the APK through
            // `MobileApkSigner`.
            val flutterSignatureVerified = runCatching {
                ApkVerifier.Builder(flutterApk).build().verify().isVerified
            }.getOrDefault(false)
            if (flutterSignatureVerified) {
                StudioLog.append(
                    source = "BUILD",
                    message = "flutter-apk-signing-skipped reason=flutter-output-already-signed",
                    projectPath = flutterApk.absolutePath,
                    scope = "flutter",
                )
                flutterApk.copyTo(signed, overwrite = true)
            } else {
                onProgress(0.98f, "正在完成 Release 签名")
                MobileApkSigner.sign(context, flutterApk, signed)
            }
            onProgress(0.99f, "正在校验 APK 安装包")
            // The staged file is verified before publishing, and the published copy is verified
            // again after it lands in the builds directory.
            verifyInstallableApk(signed)
            publishApk(signed, target)
            verifyInstallableApk(target)
            onProgress(1f, "Release APK 构建完成")
            StudioLog.append(
                "BUILD",
                "flutter-apk-built project=${project.name} apk=${target.absolutePath} bytes=${target.length()}",
                project.root.absolutePath,
                "flutter",
            )
            target
        } catch (throwable: Throwable) {
            StudioLog.append(
                source = "BUILD",
                message = "flutter-build-failed stage=$currentStage error=${throwable.message.orEmpty()}\n" +
                    "last-output:\n${lastOutput.takeLast(MAX_LOG_CHARS)}",
                projectPath = project.root.absolutePath,
                scope = "flutter",
            )
            throw throwable
        }
    }

    /**
     * The workspace name is the first 12 bytes of the SHA-256 of the canonical project path, as 24
     * lowercase hex characters. The same path always maps to the same workspace under
     * `noBackupFilesDir`.
     */
    private fun preparePrivateWorkspace(project: LuaProject): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(project.root.canonicalPath.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString(separator = "") { "%02x".format(it) }
        val workspace = context.noBackupFilesDir
            .resolve("flutter-workspaces/$digest")
        // A directory that already exists is accepted as is. An error is raised only when it is
        // missing and cannot be created.
        if (!workspace.exists() && !workspace.mkdirs()) {
            error("无法创建 Flutter 私有构建目录")
        }

        // Sync runs before the main.dart check below, so `rootMain` reflects the current project
        // file.
        syncFlutterProjectTree(project.root, workspace)

        val rootMain = workspace.resolve("main.dart")
        val libraryMain = workspace.resolve("lib/main.dart")
        // A root-level main.dart is copied into lib only when the project has no lib/main.dart. A
        // lib/main.dart in the project always wins.
        if (!project.root.resolve("lib/main.dart").isFile && rootMain.isFile &&
            !libraryMain.sameFileContent(rootMain)
        ) {
            libraryMain.parentFile?.mkdirs()
            // Copies only when the contents differ, so an unchanged entry point keeps its
            // modification time.
            rootMain.copyTo(libraryMain, overwrite = true)
        }
        return workspace
    }

    /**
     * `FlutterHostRuntime.commandSpec` supplies the executable, arguments, environment and host
     * working directory for the script. stderr is merged into stdout, each line is passed to
     * `onLine` on the calling thread, and the exit code is collected only after the stream ends.
     */
    private fun runFlutter(
        workingDirectory: File,
        script: String,
        stage: String,
        onLine: (String) -> Unit,
    ): CommandResult {
        val shell = FlutterHostRuntime.commandSpec(context, workingDirectory, script)
        StudioLog.append(
            source = "BUILD",
            message = "flutter-stage-start stage=$stage cwd=${workingDirectory.absolutePath} command=$script",
            projectPath = workingDirectory.absolutePath,
            scope = "flutter",
        )
        // A failed process start is logged with its stage and rethrown, so the caller's catch
        // block still records it.
        val process = ProcessBuilder(listOf(shell.executable.absolutePath) + shell.arguments)
            .directory(shell.hostWorkingDirectory)
            .redirectErrorStream(true)
            .apply { environment().putAll(shell.environment) }
            .runCatching { start() }
            .getOrElse { throwable ->
                StudioLog.append(
                    source = "BUILD",
                    message = "flutter-stage-start-failed stage=$stage error=${throwable.message}",
                    projectPath = workingDirectory.absolutePath,
                    scope = "flutter",
                )
                throw throwable
            }
        val output = StringBuilder()
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                output.appendLine(line)
                // Trimming waits until the buffer passes 320,000 characters and then keeps the
                // last 160,000. This avoids a deletion on every line while bounding memory.
                if (output.length > 2 * MAX_LOG_CHARS) output.delete(0, output.length - MAX_LOG_CHARS)
                onLine(line)
            }
        }
        // `waitFor` runs after the output is fully drained, so the child cannot stall on a full
        // pipe before it exits.
        val result = CommandResult(process.waitFor(), output.toString().takeLast(MAX_LOG_CHARS))
        StudioLog.append(
            source = "BUILD",
            message = "flutter-stage-finished stage=$stage exit=${result.exitCode} output:\n${result.output}",
            projectPath = workingDirectory.absolutePath,
            scope = "flutter",
        )
        return result
    }

    /**
     * Reports build progress between 0.52 and 0.96 from two sources: recognised output lines and a
     * once-per-second heartbeat. `onProgress` is therefore called from both the reader thread and
     * the heartbeat thread.
     */
    private fun runFlutterBuildWithProgress(
        workingDirectory: File, script: String, stage: String, onProgress: (Float, String) -> Unit,
    ): CommandResult {
        // Progress only moves forward; a heartbeat thread keeps it advancing while Gradle runs.
        val running = AtomicBoolean(true)
        // Starts at 52 to match the 0.52 reported just before the build. `updateAndGet` with
        // `maxOf` keeps the value from falling. If the heartbeat has reached 70, a later "Running
        // Gradle" line that reports 62 still shows 70.
        val displayedPercent = AtomicInteger(52)
        // Holds the latest phase message, so the heartbeat repeats it instead of resetting the
        // text.
        val detail = AtomicReference("正在构建 Flutter Release APK")
        val startedAt = System.currentTimeMillis()
        fun report(percent: Int, message: String) {
            detail.set(message)
            onProgress(displayedPercent.updateAndGet { current -> maxOf(current, percent.coerceIn(52, 96)) } / 100f, message)
        }
        val heartbeat = Thread({
            while (running.get()) {
                // Reaches 94% after five minutes, then holds.
                val elapsedRatio = ((System.currentTimeMillis() - startedAt) / 300_000f).coerceIn(0f, 1f)
                // After 150 seconds the ratio is 0.5, giving 52 + 21 = 73 percent. From 300
                // seconds on it stays at 94 until an output line reports 96.
                report((52 + elapsedRatio * 42).toInt(), detail.get())
                // The finally block's interrupt cuts this sleep short. `runCatching` swallows the
                // `InterruptedException`, and the loop then sees `running` as false and exits.
                runCatching { Thread.sleep(1_000L) }
            }
        }, "calnevia-flutter-progress").apply { isDaemon = true; start() }
        try {
            return runFlutter(workingDirectory, script, stage) { line ->
                when {
                    "Running Gradle" in line || "Gradle task" in line -> report(62, "Gradle 构建中")
                    "gen_snapshot" in line -> report(76, "正在生成 AOT 快照")
                    "assembleRelease" in line -> report(86, "正在打包 Release APK")
                    "Built " in line -> report(96, "APK 已生成")
                }
            }
        } finally {
            // Runs on success and on exception alike, so the heartbeat never outlives the build
            // call.
            running.set(false)
            heartbeat.interrupt()
        }
    }

    /**
     * Throws `IllegalStateException` at the first failed check, in this order: an empty file,
     * missing archive parts, an apksig verification failure, then a package that does not parse.
     * Only the first 500 characters of the verifier errors are kept.
     */
    private fun verifyInstallableApk(apk: File) {
        check(apk.isFile && apk.length() > 0L) { "APK 输出文件为空" }
        val archive = inspectApkArchive(apk, "installable-output")
        check(archive.hasManifest) { "APK 缺少 AndroidManifest.xml" }
        check(archive.hasResources) { "APK 缺少 resources.arsc" }
        check(archive.hasDex) { "APK 缺少 classes.dex" }

        val verification = ApkVerifier.Builder(apk).build().verify()
        check(verification.isVerified) {
            "APK 签名校验失败：${verification.errors.joinToString().take(500)}"
        }

        // `getPackageArchiveInfo` returns null for an unparseable archive. `isNullOrBlank` then
        // treats null as blank, so the check fails.
        val packageInfo = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 1)
        check(!packageInfo?.packageName.isNullOrBlank()) { "APK 包信息解析失败" }
        StudioLog.append(
            source = "BUILD",
            message = "flutter-apk-verified package=${packageInfo?.packageName} bytes=${apk.length()} signature=true",
            projectPath = apk.parentFile?.absolutePath,
            scope = "flutter",
        )
    }

    /**
     * A zip that cannot be opened is logged and rethrown as `IllegalStateException` with the cause
     * attached. The dex test accepts `classes.dex` or any top-level `classesN.dex`. Only the first
     * 24 entry names are logged.
     */
    private fun inspectApkArchive(apk: File, label: String): ApkArchiveInspection {
        val entries = runCatching {
            ZipFile(apk).use { archive -> Collections.list(archive.entries()).map { entry -> entry.name } }
        }.getOrElse { throwable ->
            StudioLog.append(
                source = "BUILD",
                message = "flutter-apk-archive label=$label file=${apk.absolutePath} bytes=${apk.length()} " +
                    "zipError=${throwable.message}",
                projectPath = apk.parentFile?.absolutePath,
                scope = "flutter",
            )
            throw IllegalStateException(
                "APK 归档无法读取：${throwable.message ?: "ZIP 格式错误"}",
                throwable,
            )
        }

        val inspection = ApkArchiveInspection(
            hasManifest = "AndroidManifest.xml" in entries,
            hasResources = "resources.arsc" in entries,
            hasDex = entries.any { it == "classes.dex" || (it.startsWith("classes") && it.endsWith(".dex")) },
            entries = entries,
        )
        StudioLog.append(
            source = "BUILD",
            message = "flutter-apk-archive label=$label file=${apk.absolutePath} bytes=${apk.length()} " +
                "manifest=${inspection.hasManifest} resources=${inspection.hasResources} " +
                "dex=${inspection.hasDex} entries=${entries.take(24).joinToString(",")}",
            projectPath = apk.parentFile?.absolutePath,
            scope = "flutter",
        )
        return inspection
    }

    /**
     * Deletes every .apk file up to depth 8 under the search roots, including files whose names
     * lack "release". Missing roots are skipped.
     */
    private fun clearStaleFlutterApks(buildRoot: File) {
        flutterApkSearchRoots(buildRoot)
            .filter(File::isDirectory)
            .forEach { root ->
                root.walkTopDown()
                    .maxDepth(8)
                    .filter { file -> file.isFile && file.extension.equals("apk", ignoreCase = true) }
                    .forEach { stale -> stale.delete() }
            }
    }

    /**
     * Covers both the `build/app` layout and the `android/app/build` layout. `deleteRecursively`
     * on a missing path simply does nothing.
     */
    private fun clearBrokenPackagingState(buildRoot: File) {
        clearStaleFlutterApks(buildRoot)
        // 清理 Release 打包的中间产物。
        listOf(
            "build/app/intermediates/apk/release",
            "build/app/intermediates/processed_res/release",
            "build/app/intermediates/optimized_processed_res/release",
            "build/app/intermediates/incremental/packageRelease",
            "android/app/build/intermediates/apk/release",
            "android/app/build/intermediates/processed_res/release",
            "android/app/build/intermediates/optimized_processed_res/release",
            "android/app/build/intermediates/incremental/packageRelease",
        ).forEach { relativePath -> buildRoot.resolve(relativePath).deleteRecursively() }
        StudioLog.append(
            source = "BUILD",
            message = "flutter-apk-repair reset=apk,processed-res,package-release",
            projectPath = buildRoot.absolutePath,
            scope = "flutter",
        )
    }

    /**
     * Candidates are inspected in priority order and the first complete one wins. Each candidate's
     * inspection and completeness are logged, and an archive that cannot be read counts as
     * incomplete.
     */
    private fun selectCompleteFlutterApk(buildRoot: File): File? {
        val candidates = findFlutterApkCandidates(buildRoot)
        if (candidates.isEmpty()) {
            StudioLog.append(
                source = "BUILD",
                message = "flutter-apk-candidate none=true",
                projectPath = buildRoot.absolutePath,
                scope = "flutter",
            )
            return null
        }
        return candidates.firstNotNullOfOrNull { candidate ->
            val archive = runCatching { inspectApkArchive(candidate, "candidate-${candidates.indexOf(candidate)}") }
                .getOrNull()
            val complete = archive?.hasManifest == true &&
                archive.hasResources && archive.hasDex
            StudioLog.append(
                source = "BUILD",
                message = "flutter-apk-candidate index=${candidates.indexOf(candidate)} " +
                    "complete=$complete priority=${candidatePriority(buildRoot, candidate)} " +
                    "file=${candidate.absolutePath}",
                projectPath = buildRoot.absolutePath,
                scope = "flutter",
            )
            candidate.takeIf { complete }
        }
    }

    /**
     * Keeps .apk files whose names contain "release", removes duplicates reached through different
     * paths by comparing canonical paths, and sorts them by priority and then newest first. For
     * example, `outputs/apk/release/app-release.apk` (priority 0) comes before
     * `outputs/flutter-apk/app-release.apk` (priority 1).
     */
    private fun findFlutterApkCandidates(buildRoot: File): List<File> =
        flutterApkSearchRoots(buildRoot)
            .filter(File::isDirectory)
            .flatMap { root -> root.walkTopDown().maxDepth(8).toList() }
            .filter { file ->
                file.isFile &&
                    file.extension.equals("apk", ignoreCase = true) &&
                    file.name.contains("release", ignoreCase = true)
            }
            .distinctBy { candidate -> runCatching { candidate.canonicalPath }.getOrDefault(candidate.absolutePath) }
            .sortedWith(
                compareBy<File> { candidate -> candidatePriority(buildRoot, candidate) }
                    .thenByDescending(File::lastModified),
            )

    /**
     * Searches for `.ap_` resource archives up to depth 10. Those under an
     * `optimized_processed_res` path come first, then the newest. Unreadable archives yield an
     * empty entry set and are skipped. The first archive holding both the manifest and
     * resources.arsc is returned.
     */
    private fun findCompleteResourceArchive(buildRoot: File): File? =
        listOf(
            buildRoot.resolve("build/app/intermediates"),
            buildRoot.resolve("android/app/build/intermediates"),
        )
            .filter(File::isDirectory)
            .flatMap { root -> root.walkTopDown().maxDepth(10).toList() }
            .filter { file -> file.isFile && file.name.endsWith(".ap_", ignoreCase = true) }
            .sortedWith(
                compareBy<File> { file ->
                    if (file.invariantSeparatorsPath.contains("optimized_processed_res")) 0 else 1
                }.thenByDescending(File::lastModified),
            )
            .withIndex()
            .firstNotNullOfOrNull { (index, file) ->
                val entries = runCatching {
                    ZipFile(file).use { archive ->
                        Collections.list(archive.entries()).map { entry -> entry.name }.toSet()
                    }
                }.getOrDefault(emptySet())
                val complete = "AndroidManifest.xml" in entries && "resources.arsc" in entries
                StudioLog.append(
                    source = "BUILD",
                    message = "flutter-resource-archive index=$index " +
                        "complete=$complete bytes=${file.length()} file=${file.absolutePath}",
                    projectPath = buildRoot.absolutePath,
                    scope = "flutter",
                )
                file.takeIf { complete }
            }

    private fun mergeFlutterResourceArchive(codeApk: File, resourcesAp: File, output: File) {
        mergeFlutterApkResources(codeApk, resourcesAp, output)
        StudioLog.append(
            source = "BUILD",
            message = "flutter-apk-resource-merge code=${codeApk.absolutePath} " +
                "resources=${resourcesAp.absolutePath} output=${output.absolutePath} bytes=${output.length()}",
            projectPath = output.parentFile?.absolutePath,
            scope = "flutter",
        )
    }

    /**
     * Also consulted by `clearStaleFlutterApks`. Priority depends on path text rather than on this
     * order, so the order here does not affect selection.
     */
    private fun flutterApkSearchRoots(buildRoot: File): List<File> = listOf(
        buildRoot.resolve("build/app/outputs/apk/release"),
        buildRoot.resolve("android/app/build/outputs/apk/release"),
        buildRoot.resolve("build/app/outputs/flutter-apk"),
        buildRoot.resolve("build/app/intermediates/apk/release"),
        buildRoot.resolve("android/app/build/intermediates/apk/release"),
    )

    /**
     * A leading "/" is added so that a relative path starting with "outputs/" still matches. For
     * example, `build/app/outputs/apk/release/x.apk` gets 0 and
     * `build/app/intermediates/apk/release/x.apk` gets 2. If `relativeTo` fails, the absolute path
     * with forward slashes is used instead.
     */
    private fun candidatePriority(buildRoot: File, apk: File): Int {
        val relative = runCatching { apk.relativeTo(buildRoot).invariantSeparatorsPath }
            .getOrElse { apk.absolutePath.replace(File.separatorChar, '/') }
        return when {
            "/$relative".contains("/outputs/apk/release/") -> 0
            "/$relative".contains("/outputs/flutter-apk/") -> 1
            else -> 2
        }
    }

    /**
     * Copies to a hidden sibling, for example `.Demo-release.apk.part`, checks that the length
     * matches, removes the old APK and then renames. If the rename fails it falls back to a copy
     * checked by length. The partial file is deleted on every exit path.
     */
    private fun publishApk(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        val temporary = destination.resolveSibling(".${destination.name}.part")
        temporary.delete()
        try {
            source.inputStream().buffered().use { input ->
                temporary.outputStream().buffered().use { output ->
                    input.copyTo(output, bufferSize = 256 * 1024)
                    output.flush()
                }
            }
            check(temporary.length() == source.length()) {
                "APK 发布不完整：${temporary.length()} / ${source.length()} bytes"
            }
            if (destination.exists()) {
                check(destination.delete()) { "旧 APK 文件正在被占用" }
            }
            if (!temporary.renameTo(destination)) {
                val copied = runCatching {
                    temporary.copyTo(destination, overwrite = true)
                    destination.length() == source.length()
                }.getOrDefault(false)
                check(copied) { "APK 无法保存到 Builds 目录" }
            }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        temporary.delete()
    }

    /**
     * `set +e` keeps the script running past a failed `pub get`. Up to three attempts run: first
     * with the default host, then with `PUB_HOSTED_URL` set to each of two hosts. Each retry
     * removes `.dart_tool` first, and the script exits with the last attempt's status.
     */
    private fun pubGetCommand(): String =
        "set +e\n" +
            "flutter pub get\n" +
            "status=$?\n" +
            "if [ \$status -ne 0 ]; then\n" +
            "  rm -rf .dart_tool\n" +
            "  PUB_HOSTED_URL=https://pub.dev flutter pub get\n" +
            "  status=$?\n" +
            "fi\n" +
            "if [ \$status -ne 0 ]; then\n" +
            "  rm -rf .dart_tool\n" +
            "  PUB_HOSTED_URL=https://pub.flutter-io.cn flutter pub get\n" +
            "  status=$?\n" +
            "fi\n" +
            "exit \$status"

    /**
     * `--no-pub` relies on the `pub get` stage above. Only arm64 code is built, and the storage
     * URL is quoted with `shellArg`.
     */
    private fun flutterBuildCommand(storageBaseUrl: String): String =
        "FLUTTER_STORAGE_BASE_URL=${shellArg(storageBaseUrl)} flutter build apk " +
            "--release --no-pub --target-platform android-arm64"

    /**
     * Matches any marker as a case-insensitive substring anywhere in the combined output, so one
     * matching line is enough to trigger the retry.
     */
    private fun isFlutterDownloadFailure(output: String): Boolean = listOf(
        "Failed to download",
        "Exception: 404",
        "Exception: 5",
        "Ensure you have network connectivity",
        "Could not resolve host",
        "Connection refused",
        "Connection reset",
        "timed out",
    ).any { marker -> output.contains(marker, ignoreCase = true) }

    /**
     * Both the package name and the project name are single-quoted. The script makes up to three
     * attempts: the default storage, then two explicit storage bases. Each retry deletes any
     * partial android directory first, and `${'$'}` produces literal shell dollar signs inside the
     * raw string.
     */
    private fun flutterCreateCommand(project: LuaProject, projectName: String): String {
        val arguments = "flutter create --no-pub --platforms android " +
            "--org ${shellArg(project.packageName)} --project-name ${shellArg(projectName)} ."
        return """
            set +e
            $arguments
            status=${'$'}?
            if [ ${'$'}status -ne 0 ]; then
              rm -rf android
              FLUTTER_STORAGE_BASE_URL=https://storage.flutter-io.cn $arguments
              status=${'$'}?
            fi
            if [ ${'$'}status -ne 0 ]; then
              rm -rf android
              FLUTTER_STORAGE_BASE_URL=https://storage.googleapis.com $arguments
              status=${'$'}?
            fi
            exit ${'$'}status
        """.trimIndent()
    }

    /**
     * Known failure patterns map to fixed messages, checked in order. Otherwise it keeps the
     * trimmed lines that are not stack frames and are "Caused by:" lines, Gradle "> " lines or
     * contain a marker word. It takes the last 6 distinct lines, falls back to the last 800
     * characters of output when none match, and caps the result at 1,500 characters.
     */
    private fun failureSummary(output: String): String {
        if (output.contains("java.io.tmpdir is set to a directory that doesn't exist", ignoreCase = true)) {
            return "Gradle 临时目录无效。应用已改用自己的私有临时目录，详细信息保留在日志中。"
        }
        if (output.contains("A problem occurred starting process 'Gradle build daemon'", ignoreCase = true)) {
            return "Gradle 子进程启动失败。请查看日志中的最后一个 Caused by。"
        }
        if (output.contains("Minimum supported Gradle version", ignoreCase = true)) {
            return "Flutter 生成的 Android 插件与 Gradle 版本不匹配。应用将按 Flutter SDK 要求安装对应版本。"
        }
        if (output.contains("engine.realm", ignoreCase = true) && output.contains("No such file", ignoreCase = true)) {
            return "Flutter SDK 缺少引擎仓库标记。应用将自动补齐 engine.realm，无需重新下载扩展。"
        }
        if (output.contains("CXX1429", ignoreCase = true) &&
            output.contains("syntax error: unexpected ')'", ignoreCase = true)
        ) {
            return "Flutter 调用了仅供电脑使用的 CMake。应用已关闭这项空的 NDK 下载任务，请更新应用后重新构建。"
        }
        val summary = output.lineSequence()
            .map(String::trim)
            .filter { line ->
                line.isNotBlank() && !line.startsWith("at ") &&
                    (line.startsWith("Caused by:") || line.startsWith("> ") ||
                        listOf("error:", "failed", "because", "could not", "unable", "not found", "permission",
                            "version solving", "sdk version", "exit code", "network", "socket", "timeout")
                            .any { marker -> line.contains(marker, ignoreCase = true) })
            }
            .distinct()
            .toList()
            .takeLast(6)
            .joinToString("\n")
        return (summary.ifBlank { output.trim().takeLast(800) }).takeLast(1_500)
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into `'\''`, so "it's"
     * becomes `'it'\''s'`.
     */
    private fun shellArg(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe with "_". For example, "a/b:c" becomes "a_b_c", and a blank name becomes "flutter-app".
     */
    private fun safeArtifactName(value: String): String {
        val safe = value.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return safe.ifBlank { "flutter-app" }
    }

    private fun logSkipped(project: LuaProject, stage: String, reason: String) {
        StudioLog.append(
            source = "BUILD",
            message = "flutter-stage-skipped stage=$stage reason=$reason",
            projectPath = project.root.absolutePath,
            scope = "flutter",
        )
    }

    /**
     * Returns null both for a missing marker and for a read failure, so either case forces the
     * stage to run.
     */
    private fun readTextOrNull(file: File): String? =
        file.takeIf(File::isFile)?.runCatching { readText() }?.getOrNull()

    /**
     * `output` holds at most the last `MAX_LOG_CHARS` characters of the merged stdout and stderr.
     */
    private data class CommandResult(val exitCode: Int, val output: String)
    private data class ApkArchiveInspection(
        val hasManifest: Boolean,
        val hasResources: Boolean,
        val hasDex: Boolean,
        val entries: List<String>,
    )

    private companion object {
        const val DEPENDENCY_MARKER = ".calnevia-flutter-dependencies"
        // Bounds the stored process output. The reader buffer may grow to twice this size before
        // it is trimmed.
        const val MAX_LOG_CHARS = 160_000
        const val RUNTIME_MARKER = ".calnevia-flutter-runtime"
    }
}

/**
 * Rebuilds `output` from scratch. All non-directory entries of the resource archive go in first.
 * The code APK then adds everything except the manifest, resources.arsc, `res/` and v1 signature
 * files. Entry names are sorted in both passes, so the entry order is deterministic.
 */
fun mergeFlutterApkResources(
    codeApk: File,
    resourcesAp: File,
    output: File,
) {
    output.parentFile?.mkdirs()
    output.delete()
    ZipArchive(output.toPath()).use { archive ->
        val resourceSource = ZipSource(resourcesAp.toPath())
        resourceSource.entries().keys.sorted()
            .filterNot { it.endsWith('/') }
            .forEach { entry ->
                // -2 keeps the entry's original compression
                resourceSource.select(entry, entry, -2, flutterZipAlignment(entry))
            }
        archive.add(resourceSource)

        val codeSource = ZipSource(codeApk.toPath())
        codeSource.entries().keys.sorted()
            .asSequence()
            .filterNot { it.endsWith('/') }
            .filterNot(::flutterResourceOwnedEntry)
            .filterNot(::flutterApkSignatureEntry)
            .forEach { entry ->
                codeSource.select(entry, entry, -2, flutterZipAlignment(entry))
            }
        archive.add(codeSource)
    }
}

/**
 * These entries come only from the resource archive, so the code APK's copies are dropped.
 */
private fun flutterResourceOwnedEntry(entry: String): Boolean =
    entry == "AndroidManifest.xml" ||
        entry == "resources.arsc" ||
        entry.startsWith("res/")

/**
 * Uppercases with `Locale.ROOT` so the match ignores case regardless of the device locale. For
 * example, "meta-inf/cert.rsa" returns true, while "META-INF/services/x" returns false.
 */
private fun flutterApkSignatureEntry(entry: String): Boolean {
    val normalized = entry.uppercase(Locale.ROOT)
    if (normalized == "META-INF/MANIFEST.MF") return true
    if (!normalized.startsWith("META-INF/")) return false
    return listOf(".SF", ".RSA", ".DSA", ".EC").any(normalized::endsWith)
}

/**
 * Native `.so` files under `lib/` are aligned to 16384 bytes, resources.arsc and dex files to 4
 * bytes, and everything else is unaligned.
 */
private fun flutterZipAlignment(entry: String): Long = when {
    entry.startsWith("lib/") && entry.endsWith(".so") -> 16384L
    entry == "resources.arsc" || entry.endsWith(".dex") -> 4L
    else -> 1L
}

/**
 * Mirrors the regular files of `source` into `target`, skipping top-level build, `.dart_tool`,
 * `.gradle` and `.git`. Files that were tracked last time but are gone from the source are
 * deleted, and any directories they leave empty are pruned. Only files whose content differs are
 * copied, and the manifest is rewritten at the end. Target files that were never tracked, such as
 * a generated android directory, are left alone.
 */
fun syncFlutterProjectTree(source: File, target: File) {
    target.mkdirs()
    val manifest = target.resolve(FLUTTER_SOURCE_MANIFEST)
    val previousTracked = manifest.takeIf(File::isFile)
        ?.readLines()
        .orEmpty()
        .filter(String::isNotBlank)
        .toSet()
    val current = source.walkTopDown()
        .filter(File::isFile)
        .map { file -> file to file.relativeTo(source).invariantSeparatorsPath }
        .filterNot { (_, relative) -> relative.substringBefore('/') in FLUTTER_SYNC_EXCLUDED_ROOTS }
        .toList()
    val currentTracked = current.map { (_, relative) -> relative }.toSet()

    // Longest paths are handled first, so deeper files go before shallower ones and the parent
    // pruning below can climb freely.
    previousTracked.filterNot(currentTracked::contains)
        .sortedByDescending(String::length)
        .forEach { relative ->
            val file = target.resolve(relative)
            if (file.isFile) file.delete()
            var parent = file.parentFile
            // `listFiles` is null for a non-directory, and `isNullOrEmpty` counts that the same as
            // an empty directory. Pruning never deletes `target` itself.
            while (parent != null && parent != target && parent.listFiles().isNullOrEmpty()) {
                val grandParent = parent.parentFile
                parent.delete()
                parent = grandParent
            }
        }
    current.forEach { (sourceFile, relative) ->
        val targetFile = target.resolve(relative)
        if (!targetFile.sameFileContent(sourceFile)) {
            targetFile.parentFile?.mkdirs()
            sourceFile.copyTo(targetFile, overwrite = true)
        }
    }
    // The manifest ends with a newline when it is non-empty and is an empty file when nothing is
    // tracked. Blank lines are filtered out when it is read back.
    manifest.writeText(
        currentTracked.sorted().joinToString(
            separator = "\n",
            postfix = if (currentTracked.isEmpty()) "" else "\n",
        ),
    )
}

/**
 * The receiver is the target file. The result is false when the receiver is not a file or its
 * length differs from `source`; otherwise both files are compared chunk by chunk.
 */
private fun File.sameFileContent(source: File): Boolean {
    if (!isFile || length() != source.length()) return false
    return source.inputStream().buffered().use { sourceInput ->
        inputStream().buffered().use { targetInput ->
            val sourceBuffer = ByteArray(8 * 1024)
            val targetBuffer = ByteArray(8 * 1024)
            while (true) {
                val sourceCount = sourceInput.read(sourceBuffer)
                val targetCount = targetInput.read(targetBuffer)
                if (sourceCount != targetCount) return@use false
                if (sourceCount < 0) return@use true
                if (!sourceBuffer.copyOf(sourceCount).contentEquals(targetBuffer.copyOf(targetCount))) {
                    return@use false
                }
            }
            @Suppress("UNREACHABLE_CODE")
            false
        }
    }
}

/**
 * Hashes each file name followed by that file's bytes, for pubspec.yaml and then pubspec.lock. A
 * missing file contributes only its name, so a missing lock and an empty lock produce the same
 * hash.
 */
fun flutterDependencyFingerprint(root: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    listOf("pubspec.yaml", "pubspec.lock").forEach { name ->
        digest.update(name.toByteArray())
        val file = root.resolve(name)
        if (file.isFile) file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Returns 64 lowercase hex characters, hashed from the text's UTF-8 bytes.
 */
internal fun sha256Text(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Compared against the first segment of each relative path in `syncFlutterProjectTree`.
 */
private val FLUTTER_SYNC_EXCLUDED_ROOTS = setOf("build", ".dart_tool", ".gradle", ".git")
private const val FLUTTER_SOURCE_MANIFEST = ".calnevia-source-manifest"
