/*
 * build dispatches on the project language. Lua projects go through packageFrame and signing. Java
 * projects use NativeJavaApkBuilder when isNativeJavaCandidate allows it, and otherwise, or if
 * that build throws, run the Gradle bridge. Flutter projects are handed to FlutterApkBuilder. The
 * Gradle path edits project files for one build only: gradle.properties, the app build script and
 * a staged JNI library. Each is restored in a finally block from saved bytes held by small backup
 * objects. Progress is a 0..1 fraction plus a message, with each stage mapped into its own
 * sub-range.
 */
package com.pelvavo.mobile.data

import android.content.Context
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.luajava.LuaStateFactory

/**
 * Builds release APKs on the device for Lua, Java and Flutter projects.
 *
 * Lua projects are packaged into the bundled runtime frame with compiled Lua
 * sources. Java projects try the native Java builder first and fall back to
 * the Gradle toolchain.
 */
class MobileApkBuilder(
    private val context: Context,
    private val extensions: ExtensionRepository = ExtensionRepository(context),
    private val securityStore: BuildSecurityStore = BuildSecurityStore(context),
    private val luaBytecodeCompiler: (String, String) -> ByteArray = ::compileLuaBytecode
) {
    /**
     * Shares securityStore with this builder, so both paths read the same protection settings.
     */
    private val nativeJavaBuilder = NativeJavaApkBuilder(context, securityStore)
    private val flutterBuilder = FlutterApkBuilder(context, extensions)

    /**
     * Runs on the caller's dispatcher; buildLua and buildJavaAndroid move to Dispatchers.IO
     * themselves. Languages other than the three listed fail with error instead of producing an
     * APK.
     */
    suspend fun build(
        project: LuaProject,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): File = when (project.language) {
        ProjectLanguage.LUA_ANDROID -> buildLua(project, onProgress)
        ProjectLanguage.JAVA_ANDROID -> buildJavaAndroid(project, onProgress)
        ProjectLanguage.FLUTTER_APP -> flutterBuilder.build(project, onProgress)
        else -> error("${project.language.displayName} 项目使用终端运行，不生成 APK")
    }

    /**
     * Progress runs 0.02–0.45 for the native attempt, then Gradle from the current value up to
     * 0.94, signing at 0.96 and the install check at 0.98. The output is builds/<project id>/<safe
     * project name>-release.apk.
     */
    private suspend fun buildJavaAndroid(
        project: LuaProject,
        onProgress: (Float, String) -> Unit
    ): File = withContext(Dispatchers.IO) {
        require(File(project.root, "app/src/main/AndroidManifest.xml").isFile) {
            "项目缺少 app/src/main/AndroidManifest.xml"
        }
        AndroidProjectIcon.sync(project)
        // The Gradle toolchain payload is required even when the native builder will succeed, so a
        // missing toolchain fails before either path runs.
        val builder = extensions.requirePayload(
            "calnevia.android.gradle.runtime",
            JAVA_TOOLCHAIN_PAYLOAD
        )
        require(builder.isFile) { "未检测到 Android Gradle 构建工具链" }
        var progress = 0.02f
        // A native success returns straight from withContext, before any project file is modified.
        // A failure is logged with its stack trace, and the Gradle flow continues from 0.46.
        if (isNativeJavaCandidate(project)) runCatching {
            return@withContext nativeJavaBuilder.build(project) { p, message ->
                onProgress(0.02f + p.coerceIn(0f, 1f) * 0.43f, message)
            }.also { onProgress(1f, "Release APK 已生成并通过安装检查") }
        }.onFailure {
            progress = 0.46f
            StudioLog.append(
                "JAVA_NATIVE", "fast build fallback: ${it.stackTraceToString()}", project.root.canonicalPath
            )
            onProgress(progress, "正在切换到兼容构建流程")
        }
        // org.gradle.jvmargs is stripped for this build only; the original
        // gradle.properties is restored afterwards.
        val properties = File(project.root, "gradle.properties")
        // The raw bytes are kept so the file can be restored exactly, including line endings that
        // the filter below rewrites to "\n".
        val originalProperties = properties.takeIf { it.isFile }?.readBytes()
        val security = securityStore.load()
        // NONE leaves the build script untouched. This call sits before the try, so if it throws,
        // gradle.properties has not been changed and nothing needs restoring.
        val gradleProtection =
            if (security.javaProtection == JavaProtectionMode.NONE) null
            else prepareGradleProtection(project.root, security.javaProtection)
        var nativeOutput: TemporaryNativeOutput? = null
        return@withContext try {
            if (originalProperties != null) {
                // Only lines whose trimmed start begins with org.gradle.jvmargs= are dropped, and
                // the file is rewritten only when at least one line was removed.
                val filtered = originalProperties.toString(Charsets.UTF_8)
                    .lineSequence()
                    .filterNot { it.trimStart().startsWith("org.gradle.jvmargs=") }
                    .joinToString("\n")
                if (filtered != originalProperties.toString(Charsets.UTF_8)) {
                    properties.writeText(filtered, Charsets.UTF_8)
                }
            }
            // Assigning nativeOutput inside the try lets the finally block remove or restore the
            // staged .so even if Gradle fails later.
            if (BuildToolchainResolver.inspect(project.root).usesJni) {
                onProgress(progress, "正在编译 JNI/C++ 动态库")
                nativeOutput = compileImportedJni(project)
            }
            val externalReleaseApk = AndroidGradleBridgeV2.build(context, project.root, "release") { p, message ->
                onProgress(progress + p.coerceIn(0f, 1f) * (0.94f - progress), message)
            }
            onProgress(0.96f, "正在完成 Release 签名")
            val apk = File(WorkspacePaths.buildsRoot(), project.id).apply { mkdirs() }
                .resolve("${safeArtifactName(project.name)}-release.apk")
            // If Gradle already wrote to the final path, the signer would read and write the same
            // file. The input is therefore copied to a unique cache file first and deleted after
            // signing.
            val signingInput = if (externalReleaseApk.canonicalPath == apk.canonicalPath) {
                File(context.cacheDir, "${project.id}-${System.nanoTime()}-release-unsigned.apk")
                    .also { externalReleaseApk.copyTo(it, overwrite = true) }
            } else externalReleaseApk
            try {
                MobileApkSigner.sign(context, signingInput, apk)
            } finally {
                if (signingInput != externalReleaseApk) signingInput.delete()
            }
            onProgress(0.98f, "正在检查安装兼容性")
            validateInstallableResourceTable(apk)
            onProgress(1f, "Release APK 已生成并通过安装检查")
            apk
        } finally {
            // Restores gradle.properties, the build script and the native library in that order,
            // whether the build returned or threw.
            if (originalProperties != null) properties.writeBytes(originalProperties)
            gradleProtection?.restore()
            nativeOutput?.restore()
        }
    }

    /**
     * Existing native-Java projects are supported by compiling their Android.mk
     * into app/src/main/jniLibs. The object directory remains outside the
     * project, so Gradle receives only prebuilt runtime libraries.
     */
    private fun compileImportedJni(project: LuaProject): TemporaryNativeOutput {
        val source = File(project.root, "app/src/main")
        // Only ndk-build projects are handled; a project whose jni folder has no Android.mk fails
        // here, even if it has CMake files.
        val jni = File(source, "jni").apply {
            require(File(this, "Android.mk").isFile) {
                "项目包含 JNI/C++ 源码，但没有 app/src/main/jni/Android.mk；请补充 Android.mk 或 CMakeLists.txt"
            }
        }
        val mk = File(jni, "Android.mk")
        // The source list is used only to require at least one C/C++ file and to log the count.
        val sourceFiles = jni.walkTopDown()
            .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("c", "cc", "cpp", "cxx") }
            .toList()
        require(sourceFiles.isNotEmpty()) { "Android.mk 工程没有找到 C/C++ 源文件" }
        val mkText = mk.readText(Charsets.UTF_8)
        val applicationText = File(jni, "Application.mk").takeIf { it.isFile }?.readText(Charsets.UTF_8).orEmpty()
        // Takes the first LOCAL_MODULE assignment (= or :=) with any trailing # comment cut off,
        // falling back to the project name when blank. Example: "LOCAL_MODULE := native-lib #
        // core" gives native-lib and libnative-lib.so.
        val module = Regex("""(?m)^\s*LOCAL_MODULE\s*:?=\s*([^#\r\n]+)""")
            .find(mkText)?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { project.name }
        // Reads android-N from APP_PLATFORM in Application.mk, defaulting to 21. The value only
        // feeds the cache fingerprint and the log; it is not passed to ndk-build.
        val api = Regex("""(?m)^\s*APP_PLATFORM\s*:?=\s*android-(\d+)""")
            .find(applicationText)?.groupValues?.getOrNull(1).orEmpty().ifBlank { "21" }
        require("BUILD_SHARED_LIBRARY" in mkText) {
            "Android Java 项目的 Android.mk 需要生成 BUILD_SHARED_LIBRARY，当前配置为可执行文件"
        }
        val ndk = extensions.payloadDirectory("calnevia.ndk.android.arm64")
            ?: error("该项目包含 Android.mk/JNI/C++，请先在扩展商店安装 Android NDK")
        val ndkBuild = File(ndk, "ndk/ndk-build")
        require(ndkBuild.isFile) { "Android NDK 扩展不完整：缺少 ndk-build" }

        // The previous bytes are captured before anything is written, so restore can bring back an
        // existing library or delete one this build created.
        val destination = File(source, "jniLibs/arm64-v8a/lib$module.so")
        val previous = destination.takeIf { it.isFile }?.readBytes()
        val result = TemporaryNativeOutput(destination, previous)
        destination.parentFile?.mkdirs()
        // Hashes sources, headers and make files, salted with the NDK directory name, module, API
        // level and ABI. A change to any of these gives a different cache directory.
        val mkFingerprint = jni.walkTopDown()
            .filter { it.isFile && (it.extension.lowercase(Locale.ROOT) in JNI_FINGERPRINT_EXTENSIONS || it.name in JNI_FINGERPRINT_NAMES) }
            .toList()
            .let { files -> treeFingerprint(jni, files, "${ndk.parentFile?.name}|$module|$api|arm64-v8a") }
        // The first 20 hex characters of the SHA-256 of the canonical project path keep caches of
        // different projects apart.
        val projectKey = sha256(project.root.canonicalPath.toByteArray(Charsets.UTF_8)).take(20)
        val cache = File(context.noBackupFilesDir, "jni-cache/$projectKey/$mkFingerprint/lib$module.so")
        // On a cache hit the library is copied and ndk-build is skipped; an empty cached file
        // counts as a miss.
        if (cache.isFile && cache.length() > 0) {
            cache.copyTo(destination, overwrite = true)
            StudioLog.append(
                "BUILD", "jni-cache-hit module=$module fingerprint=$mkFingerprint artifact=${cache.absolutePath}",
                project.root.canonicalPath, "java-jni"
            )
            return result
        }
        // Each build gets a fresh work tree named by nanoTime. The jni folder is copied into it so
        // that the obj and libs output never lands inside the project.
        val work = File(context.noBackupFilesDir, "jni-build/${System.nanoTime()}").apply { mkdirs() }
        val projectDirectory = File(work, "project").apply { mkdirs() }
        jni.copyRecursively(File(projectDirectory, "jni"), overwrite = true)
            .let { if (!it) error("JNI/C++ 临时构建目录创建失败") }
        val projectMk = File(projectDirectory, "jni/Android.mk")
        val projectApplication = File(projectDirectory, "jni/Application.mk")
        val workObj = File(work, "obj")
        val workLibs = File(work, "libs")
        val command = buildList {
            add(ndkBuild.absolutePath)
            add("-C")
            add(projectDirectory.absolutePath)
            add("NDK_PROJECT_PATH=${projectDirectory.absolutePath}")
            add("APP_BUILD_SCRIPT=${projectMk.absolutePath}")
            if (projectApplication.isFile) add("NDK_APPLICATION_MK=${projectApplication.absolutePath}")
            add("NDK_OUT=${workObj.absolutePath}")
            add("NDK_LIBS_OUT=${workLibs.absolutePath}")
            add("APP_ABI=arm64-v8a")
            add("SHELL=/system/bin/sh")
            // Parallel jobs equal the processor count clamped to 2..4; for example, 8 cores give
            // -j4 and 1 core gives -j2.
            add("-j${Runtime.getRuntime().availableProcessors().coerceIn(2, 4)}")
        }
        // stderr is merged into stdout so a single read drains the process. Reading to the end
        // before waitFor keeps a full pipe from blocking ndk-build.
        val process = ProcessBuilder(command).directory(projectDirectory).redirectErrorStream(true).also {
            it.environment()["SHELL"] = "/system/bin/sh"
            it.environment()["TMPDIR"] = File(context.cacheDir, "jni-build").apply { mkdirs() }.absolutePath
        }.start()
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val built = process.waitFor()
        val artifact = File(workLibs, "arm64-v8a/lib$module.so")
        // Only a zero exit code with the artifact present updates both the destination and the
        // cache.
        if (built == 0 && artifact.isFile) {
            artifact.copyTo(destination, overwrite = true)
            cache.parentFile?.mkdirs()
            artifact.copyTo(cache, overwrite = true)
        }
        StudioLog.append(
            "BUILD",
            "jni-ndk-build module=$module abi=arm64-v8a api=$api sources=${sourceFiles.size} " +
                "ndk=${ndk.parentFile?.name} staged=true exitCode=$built\n$output",
            project.root.canonicalPath, "java-jni"
        )
        // Remove the temporary NDK build tree.
        work.deleteRecursively()
        // On failure the previous library state is restored before throwing, and only the last
        // 2000 characters of the ndk-build output go into the message.
        if (built != 0 || !destination.isFile || destination.length() == 0L) {
            result.restore()
            val detail = output.trim().takeLast(2000)
            error(
                "JNI/C++ NDK 编译失败。请确认 Android NDK 扩展完整；详细信息已写入 Logs/calnevia.log。" +
                    if (detail.isBlank()) "" else "\n$detail"
            )
        }
        return result
    }

    /**
     * Backs up one staged library file: the bytes it held before the build, or null if it did not
     * exist.
     */
    private class TemporaryNativeOutput(
        private val file: File,
        private val original: ByteArray?
    ) {
        fun restore() {
            if (original == null) file.delete() else file.writeBytes(original)
            // Afterwards the arm64-v8a folder is deleted if it is now empty; parent folders above
            // it are left alone.
            file.parentFile?.takeIf { it.listFiles().isNullOrEmpty() }?.delete()
        }
    }

    /**
     * Each file is written back on its own, and failures are swallowed, so one failed write
     * neither stops the others nor replaces the build's own exception.
     */
    private class TemporaryProtection(
        private val backups: List<Pair<File, ByteArray>>
    ) {
        fun restore() {
            backups.forEach { (file, bytes) -> runCatching { file.writeBytes(bytes) } }
        }
    }

    /**
     * build.gradle takes priority over build.gradle.kts; with neither present, nothing is changed.
     * Only AGGRESSIVE is accepted, and any other mode throws before the file is touched. The
     * appended snippet turns on minify for the release build type with resource shrinking off, and
     * the original bytes are returned for restore.
     */
    private fun prepareGradleProtection(root: File, mode: JavaProtectionMode): TemporaryProtection {
        val app = File(root, "app")
        val groovy = File(app, "build.gradle")
        val kotlin = File(app, "build.gradle.kts")
        val target = when {
            groovy.isFile -> groovy
            kotlin.isFile -> kotlin
            else -> return TemporaryProtection(emptyList())
        }
        val original = target.readBytes()
        val snippet = if (mode == JavaProtectionMode.AGGRESSIVE) {
            // The Groovy form uses afterEvaluate and findByName, so it changes the release type
            // after the project's own android block has run.
            if (target == groovy) {
                """

// CalneVia temporary Java protection
afterEvaluate {
    def calneviaAndroid = extensions.findByName('android')
    if (calneviaAndroid != null) {
        calneviaAndroid.buildTypes.all { calneviaType ->
            if (calneviaType.name == 'release') {
                calneviaType.minifyEnabled = true
                calneviaType.shrinkResources = false
            }
        }
    }
}
""".trimIndent()
            } else {
                """

// CalneVia temporary Java protection
android {
    buildTypes {
        getByName("release") {
            isMinifyEnabled = true
            isShrinkResources = false
        }
    }
}
""".trimIndent()
            }
        } else {
            throw IllegalArgumentException("Java R8 仅保留增强模式")
        }
        target.appendText("\n\n$snippet\n", Charsets.UTF_8)
        return TemporaryProtection(listOf(target to original))
    }

    private fun isNativeJavaCandidate(project: LuaProject): Boolean {
        val root = project.root
        val appGradle = sequenceOf(File(root, "app/build.gradle"), File(root, "app/build.gradle.kts"))
            .firstOrNull { it.isFile }?.readText().orEmpty()
        // The whole project tree is walked, so a single .kt file anywhere under the root rules out
        // the native builder.
        val hasKotlin = root.walkTopDown().any { it.isFile && it.extension.equals("kt", true) }
        // Matches a line that starts with a dependency configuration followed by "(", a quote,
        // fileTree, files or project; both implementation 'a:b:1' and
        // implementation(project(":lib")) match.
        val automaticDependencyNeedsR8 = Regex(
            "(?m)^\\s*(?:implementation|api|kapt|ksp|compileOnly|runtimeOnly)\\s*(?:\\(|fileTree\\b|files\\b|project\\b|[\"'])"
        ).containsMatchIn(appGradle)
        val usesJetpackOrGooglePackages = appGradle.contains("com.google.") ||
            appGradle.contains("kotlin") || appGradle.contains("hilt")
        val hasAidl = File(root, "app/src/main/aidl").walkTopDown()
            .any { it.isFile && it.extension.equals("aidl", true) }
        val sourceDirectories = sequenceOf(File(root, "app/src/main/jni"), File(root, "app/src/main/cpp"))
            .filter { it.isDirectory }
        val hasNativeSources = sourceDirectories
            .flatMap { it.walkTopDown() }
            .any { it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("c", "cc", "cpp", "cxx") }
        val usesExistingNativeBuild = sequenceOf(
            File(root, "app/src/main/jni/Android.mk"),
            File(root, "app/src/main/cpp/CMakeLists.txt"),
            File(root, "CMakeLists.txt")
        ).any { it.isFile } || "externalNativeBuild" in appGradle || "ndkBuild" in appGradle
        val hasLocalClasspath = File(root, "app/libs").walkTopDown().any {
            it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("jar", "aar", "so")
        }
        // Returns true only for a plain Java project: none of the checks above matched, and a
        // settings.gradle or settings.gradle.kts exists. Any single match sends the build to
        // Gradle.
        return !hasKotlin && !automaticDependencyNeedsR8 && !usesJetpackOrGooglePackages &&
            !hasAidl && !hasNativeSources && !usesExistingNativeBuild && !hasLocalClasspath &&
            (File(root, "settings.gradle").isFile || File(root, "settings.gradle.kts").isFile)
    }

    /**
     * Progress is 0.06 for the check, 0.18–0.76 for packaging, 0.80 for signing and 0.96 for the
     * install check. The unsigned APK is a unique cache file deleted in finally, whether or not
     * signing succeeds. The signed file is named after settings.appName, not the project name.
     */
    private suspend fun buildLua(
        project: LuaProject,
        onProgress: (Float, String) -> Unit
    ): File = withContext(Dispatchers.IO) {
        require(project.mainFile.isFile) { "项目缺少 main.lua" }
        val settings = ProjectSettingsCodec.load(project)
        val outputDirectory = File(WorkspacePaths.buildsRoot(), project.id).apply { mkdirs() }
        val unsignedApk = File(context.cacheDir, "${project.id}-${System.nanoTime()}.unsigned.apk")
        val signedApk = File(outputDirectory, "${safeArtifactName(settings.appName)}-release.apk")
        try {
            onProgress(0.06f, "正在检查 Lua Android 项目配置")
            // packageFrame reports 0..1, which is mapped into 0.18..0.76; for example, 0.55
            // becomes 0.499.
            packageFrame(project, settings, unsignedApk) { progress ->
                onProgress(0.18f + progress * 0.58f, "正在编译并保护 Lua 源码")
            }
            onProgress(0.80f, "正在生成 Release APK")
            MobileApkSigner.sign(context, unsignedApk, signedApk)
            onProgress(0.96f, "正在检查安装兼容性")
            validateInstallableResourceTable(signedApk)
            onProgress(1f, "Release APK 已生成并通过安装检查")
        } finally {
            unsignedApk.delete()
        }
        signedApk
    }

    /**
     * Replaces characters not allowed in file names with "_" and uses "app" when the result is
     * blank; for example, "My:App" becomes "My_App".
     */
    private fun safeArtifactName(value: String): String =
        value.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "app" }

    /**
     * Hashes the salt, then for each file in sorted relative-path order its path and its contents.
     * Renames, edits, added files and a changed salt all change the result, while the order of the
     * input list does not.
     */
    private fun treeFingerprint(root: File, files: List<File>, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt.toByteArray(Charsets.UTF_8))
        files.sortedBy { it.relativeTo(root).invariantSeparatorsPath }.forEach { file ->
            digest.update(file.relativeTo(root).invariantSeparatorsPath.toByteArray(Charsets.UTF_8))
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        }
        // Two lowercase hex digits per byte, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Copies the runtime frame APK entry by entry: the manifest is patched and bundled Lua source
     * is compiled. Project files are then added under assets/. The written set keeps each entry
     * name to one copy, so a frame entry wins over a project file that maps to the same name.
     * Frame entries account for the first 55% of progress and project files for the rest.
     */
    private fun packageFrame(
        project: LuaProject,
        settings: LuaProjectSettings,
        output: File,
        onProgress: (Float) -> Unit
    ) {
        val security = securityStore.load()
        var bundledCompiled = 0
        var projectCompiled = 0
        val frame = extensions.requirePayload("calnevia.lua.android", LUA_FRAME_PAYLOAD)
        ZipFile(frame).use { frameZip ->
            REQUIRED_RUNTIME_ENTRIES.forEach { required ->
                require(frameZip.getEntry(required) != null) { "APK 运行模板缺少 $required" }
            }
            AlignedApkZipWriter(output).use { writer ->
                val written = HashSet<String>()
                // project.iconFile is preferred, then icon.png at the project root.
                val customIcon = project.iconFile.takeIf { it.isFile } ?: File(project.root, "icon.png").takeIf { it.isFile }
                val entries = frameZip.entries().toList()
                entries.forEachIndexed { index, entry ->
                    val name = entry.name
                    // The frame's signature entries are not carried over.
                    if (name.startsWith("META-INF/")) return@forEachIndexed
                    // The legacy runtime API descriptor is not packaged.
                    if (name == LEGACY_RUNTIME_API_ENTRY) return@forEachIndexed
                    // Replaceable project resources are supplied explicitly below.
                    if (name == "res/drawable/icon.png" && customIcon != null) return@forEachIndexed
                    if (entry.isDirectory) {
                        writer.writeDirectory(name)
                    } else frameZip.getInputStream(entry).use { rawInput ->
                        when {
                            // The binary manifest gets the project's package, label, SDK levels,
                            // version, permissions and the signing certificate digest.
                            name == "AndroidManifest.xml" -> writer.write(name, BinaryAndroidManifestPatcher.patch(
                                rawInput.readBytes(), settings.packageName, settings.appName,
                                settings.minSdk, settings.targetSdk,
                                signingDigest = MobileApkSigner.certificateSha256(context),
                                versionCode = settings.versionCode,
                                versionName = settings.versionName,
                                requestedPermissions = settings.permissions
                            ))
                            name == "resources.arsc" -> writer.write(name, rawInput.readBytes())
                            name.startsWith("lua/") && name.endsWith(".lua", ignoreCase = true) -> {
                                // Bundled runtime Lua that is still source is compiled to bytecode.
                                var bytes = normalizeBundledRuntimeLua(name, rawInput.readBytes())
                                if (!isLuaBytecode(bytes)) {
                                    bundledCompiled += 1
                                    bytes = luaBytecodeCompiler(bytes.toString(Charsets.UTF_8), "@$name")
                                }
                                writer.write(name, bytes)
                            }
                            else -> writer.write(name) { stream -> rawInput.copyTo(stream) }
                        }
                    }
                    written.add(name)
                    // For example, entry 50 of 200 reports 0.1375.
                    onProgress((index + 1).toFloat() / entries.size.coerceAtLeast(1) * 0.55f)
                }

                // The icon is written after the frame loop and recorded in written.
                customIcon?.let { icon -> writer.write("res/drawable/icon.png") { stream -> icon.inputStream().use { it.copyTo(stream) } }; written += "res/drawable/icon.png" }
                // .git is matched with the platform separator because relativeTo().path uses it.
                val files = project.root.walkTopDown().filter {
                    it.isFile && !it.relativeTo(project.root).path.startsWith(".git${File.separator}")
                }.toList()
                files.forEachIndexed { index, file ->
                    val relative = file.relativeTo(project.root).invariantSeparatorsPath
                    if (relative.startsWith(".calnevia/") || relative.startsWith(".pelvavo/")) return@forEachIndexed
                    // .aly layout files are packaged as .lua and wrapped so that loading them
                    // returns the layout table; for example, layout/main.aly becomes
                    // assets/layout/main.lua.
                    val packagedRelative = if (relative.endsWith(".aly", ignoreCase = true)) {
                        relative.dropLast(3) + "lua"
                    } else relative
                    // Paths already under assets/ keep a single assets/ prefix and everything else
                    // is placed under assets/; for example, lib/util.lua becomes
                    // assets/lib/util.lua.
                    val entryName = if (packagedRelative.startsWith("assets/")) {
                        "assets/" + packagedRelative.removePrefix("assets/")
                    } else "assets/$packagedRelative"
                    if (entryName !in written) {
                        val content = when {
                            relative.endsWith(".aly", ignoreCase = true) -> {
                                "local layout = ${file.readText(Charsets.UTF_8)}\nreturn layout\n"
                            }
                            // Only main.lua at the project root gets the rewriting in
                            // packagedMainSource.
                            relative == "main.lua" -> packagedMainSource(settings, file)
                            relative.endsWith(".lua", ignoreCase = true) -> file.readText(Charsets.UTF_8)
                            else -> null
                        }
                        // Lua content is compiled with the chunk name "@" plus the entry name;
                        // every other file is copied byte for byte.
                        if (content != null) {
                            projectCompiled += 1
                            writer.write(entryName, luaBytecodeCompiler(content, "@$entryName"))
                        } else {
                            writer.write(entryName) { stream -> file.inputStream().use { it.copyTo(stream) } }
                        }
                        written.add(entryName)
                        // Progress moves only for files actually written, so skipped files leave
                        // it unchanged.
                        onProgress(0.55f + (index + 1).toFloat() / files.size.coerceAtLeast(1) * 0.45f)
                    }
                }
            }
        }
        StudioLog.append(
            "BUILD",
            "lua-package protection=${security.luaProtection.name} runtimeLua=$bundledCompiled projectLua=$projectCompiled removed=$LEGACY_RUNTIME_API_ENTRY",
            project.root.absolutePath,
            "lua-apk"
        )
    }

    /**
     * Compares the leading bytes with LUA_BYTECODE_MAGIC; input shorter than the magic is treated
     * as source.
     */
    private fun isLuaBytecode(bytes: ByteArray): Boolean =
        bytes.size >= LUA_BYTECODE_MAGIC.size &&
            LUA_BYTECODE_MAGIC.indices.all { bytes[it] == LUA_BYTECODE_MAGIC[it] }

    private fun normalizeBundledRuntimeLua(name: String, bytes: ByteArray): ByteArray {
        // The bundled FTP helper declares a local named `default`; it is renamed
        // to `defaultParams` together with its use in url.parse. Project Lua
        // source is not modified.
        if (!name.endsWith("lua/ftp.lua", ignoreCase = true) || isLuaBytecode(bytes)) return bytes
        val source = bytes.toString(Charsets.UTF_8)
        return source
            .replace(Regex("""\blocal\s+default\s*=\s*\{"""), "local defaultParams = {")
            .replace("url.parse(u, default)", "url.parse(u, defaultParams)")
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Maps legacy theme references (R.Theme_Blue, R.style.AndLuaN, R.AndLuaN) to
     * R.style.CalneViaRuntime. Replaces activity.setTitle(appname) with a string literal of the
     * app name, escaped for Lua; for example, My "Pro" App becomes "My \"Pro\" App". The prologue
     * is placed in a do block so its locals do not enter main.lua's scope.
     */
    private fun packagedMainSource(settings: LuaProjectSettings, mainFile: File): String {
        val escapedAppName = settings.appName.replace("\\", "\\\\").replace("\"", "\\\"")
        var source = mainFile.readText(Charsets.UTF_8)
        source = source.replace("R.Theme_Blue", "R.style.CalneViaRuntime")
        source = source.replace(Regex("""R\.style\.AndLua\d+"""), "R.style.CalneViaRuntime")
        source = source.replace(Regex("""R\.AndLua\d+"""), "R.style.CalneViaRuntime")
        // escapeReplacement keeps backslashes and $ in the app name literal rather than treating
        // them as group references.
        val titledSource = source.replace(
            Regex("activity\\.setTitle\\(\\s*appname\\s*\\)"),
            Regex.escapeReplacement("activity.setTitle(\"$escapedAppName\")")
        )
        // Prepend a prologue that removes string.dump and the debug hook functions.
        source = """
            do
              local string_library = rawget(_G, "string")
              if string_library then string_library.dump = nil end
              local debug_library = rawget(_G, "debug")
              if debug_library then
                debug_library.sethook = nil
                debug_library.gethook = nil
              end
            end
            ${titledSource}
        """.trimIndent()
        return source
    }

    private companion object {
        const val JAVA_TOOLCHAIN_PAYLOAD = "payload/environment.tar.xz"
        const val LEGACY_RUNTIME_API_ENTRY = "andlua66-runtime-api.json"
        const val LUA_FRAME_PAYLOAD = "payload/runtime/frame.apk"

        /**
         * Compared by isLuaBytecode against the start of each bundled Lua entry.
         */
        val LUA_BYTECODE_MAGIC = byteArrayOf(0x1b, 0x4c, 0x75, 0x61)

        /**
         * Headers and .mk files are included so that editing them also invalidates the JNI cache.
         */
        val JNI_FINGERPRINT_EXTENSIONS = setOf(
            "c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx", "mk"
        )
        /**
         * Matched by exact file name, which picks up CMakeLists.txt even though txt is not in the
         * extension set.
         */
        val JNI_FINGERPRINT_NAMES = setOf("Android.mk", "Application.mk", "CMakeLists.txt")

        /**
         * Packaging aborts before any entry is written if the frame lacks one of these.
         */
        val REQUIRED_RUNTIME_ENTRIES = listOf(
            "resources.arsc",
            "lib/armeabi-v7a/libluajava.so",
            "lib/arm64-v8a/libluajava.so",
            "lua/import.lua",
            "lua/loadlayout.lua"
        )
    }
}

/**
 * Loads the source into a fresh Lua state without running it. On a load error it throws with the
 * chunk name and the message at the top of the stack, or a default message. On success the loaded
 * chunk is serialized with dump. The state is closed on every path.
 */
internal fun compileLuaBytecode(source: String, chunkName: String): ByteArray {
    val state = LuaStateFactory.newLuaState()
    try {
        val status = state.LloadBuffer(source.toByteArray(Charsets.UTF_8), chunkName)
        if (status != 0) {
            val message = state.toString(-1).orEmpty().ifBlank { "Lua 字节码编译失败" }
            throw IllegalStateException("$chunkName: $message")
        }
        return state.dump(1)
    } finally {
        state.close()
    }
}
