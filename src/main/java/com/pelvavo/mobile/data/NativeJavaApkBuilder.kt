/*
 * Builds a signed release APK from an Android Java project on the device, without Gradle. build
 * first checks the build environment, installing it if needed, and picks build-tools and an
 * android.jar. It then runs aapt2 compile and link, javac, D8 or in-process R8, zip assembly,
 * MobileApkSigner and an install check, in that order, inside the project's build folder. After a
 * successful run, a SHA-256 fingerprint of the project files and settings is stored next to the
 * outputs, so an unchanged project returns its earlier APK at once. Progress goes out as fractions
 * from 0 to 1, and each step is logged through StudioLog.
 */
package com.pelvavo.mobile.data

import android.content.Context
import com.android.tools.r8.CompilationMode
import com.android.tools.r8.D8
import com.android.tools.r8.D8Command
import com.android.tools.r8.DiagnosticsHandler
import com.android.tools.r8.OutputMode
import com.android.tools.r8.R8
import com.android.tools.r8.R8Command
import com.android.tools.r8.StringConsumer
import com.android.tools.r8.origin.Origin
import com.pelvavo.mobile.model.LuaProject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

class NativeJavaApkBuilder(
    private val context: Context,
    private val securityStore: BuildSecurityStore = BuildSecurityStore(context),
) {
    /**
     * Runs on Dispatchers.IO, and every failure propagates as an exception. The fingerprint stamp
     * is written only after signing and validation pass, so a failed run can never become a cache
     * hit.
     */
    suspend fun build(
        project: LuaProject,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        // The language is compared by enum name, so only a language named JAVA_ANDROID gets past
        // this check.
        require(project.language.name == "JAVA_ANDROID") { "原生 Java 构建器只处理 Android Java 项目" }
        val environment = BuildEnvironmentAccess.inspect(context).let { current ->
            if (current.ready) current else {
                // Installer progress from 0 to 1 is mapped into 0.02 to 0.20 of the overall bar;
                // for example, 0.5 reports 0.02 + 0.5 × 0.18 = 0.11. Afterwards the environment is
                // inspected again, because the earlier result describes the state before
                // installing.
                BuildEnvironmentAccess.install(context) {
                    onProgress(
                        0.02f + (it.fraction.coerceIn(0f, 1f) * 0.18f),
                        it.stage,
                    )
                }
                BuildEnvironmentAccess.inspect(context)
            }
        }
        check(environment.ready) { "Android 构建环境尚未安装" }

        val sdk = environment.sdk!!
        // 选择 SDK 中最高版的 build-tools 作为工具集
        val buildTools = sdk.resolve("build-tools").listFiles().orEmpty()
            .filter { it.isDirectory }
            .maxByOrNull { it.name.versionKey() } ?: error("SDK 缺少 Build Tools")

        // 从 build.gradle 中读取 compileSdk，选择最合适的 Android 平台 android.jar
        val appGradle = File(project.root, "app/build.gradle")
        // Groovy build.gradle wins over build.gradle.kts when both exist. The chosen file also
        // feeds the package, minSdk and targetSdk reads below.
        val buildGradle = if (appGradle.isFile) appGradle else File(project.root, "app/build.gradle.kts")
        // A missing or non-numeric compileSdk gives 0, which becomes null, so the first selection
        // tier below never matches.
        val declaredCompileSdk = buildGradle.readCompileSdk().takeIf { it > 0 }
        // Platforms whose android.jar fails isUsableAndroidJar are dropped before any selection.
        val platformCandidates = sdk.resolve("platforms").listFiles().orEmpty()
            .map { platform -> File(platform, "android.jar") }
            .filter(::isUsableAndroidJar)
        // 优先使用与声明的 compileSdk 一致且不超过内置上限的平台，否则取上限以内的最高版本，最后取任意最高版本
        val platformJar = platformCandidates.firstOrNull { candidate ->
            declaredCompileSdk != null && declaredCompileSdk <= BUNDLED_MAX_COMPILE_SDK && candidate.apiLevel() == declaredCompileSdk
        }
            ?: platformCandidates
                .filter { it.apiLevel() <= BUNDLED_MAX_COMPILE_SDK }
                .maxByOrNull { it.parentFile?.name.orEmpty().removePrefix("android-").versionKey() }
            ?: platformCandidates.maxByOrNull { it.parentFile?.name.orEmpty().removePrefix("android-").versionKey() }
            ?: error("SDK 缺少可读取的 Android 平台 android.jar，请重新安装 Android 构建环境扩展")
        // 优先使用构建环境提供的 aapt2，否则回退到 build-tools 中的版本
        val aapt2 = environment.aapt2.takeIf { it.isFile } ?: File(buildTools, "aapt2")
        val javac = File(environment.javaHome, "bin/javac")
        // The checks run after the choice is made, so an aapt2 missing from both places fails here
        // rather than at the first runTool.
        check(aapt2.isFile) { "SDK 缺少 aapt2" }
        check(javac.isFile) { "Java 环境缺少 javac" }

        val appDirectory = File(project.root, "app")
        val moduleGradle = buildGradle
        val manifest = File(appDirectory, "src/main/AndroidManifest.xml")
        val resources = File(appDirectory, "src/main/res")
        val sourceRoot = File(appDirectory, "src/main/java")
        require(manifest.isFile && sourceRoot.isDirectory) { "Java 项目缺少 AndroidManifest.xml 或 Java 源码" }
        val applicationId = readPackageName(moduleGradle, manifest)
        // This runs before the fingerprint is taken, so a rewritten manifest is already part of
        // the hash. The next run finds the package attribute, leaves the file alone and keeps the
        // same fingerprint.
        ensureManifestPackage(manifest, applicationId)
        val minSdk = readInt(moduleGradle, "minSdk", 26)
        val targetSdk = readInt(moduleGradle, "targetSdk", 34)
        val workDirectory = File(project.root, "build/calnevia-native")
        workDirectory.mkdirs()
        StudioLog.append("JAVA_NATIVE", "CalneVia native Java build\nstarted=${timestamp()}\nproject=${project.root.absolutePath}", project.root.canonicalPath)

        // 读取 Java 代码保护级别：NONE 使用 D8，其余级别使用进程内 R8
        val protection = securityStore.load().javaProtection
        appendLog(project, "task_graph=aapt2 -> javac -> ${if (protection == JavaProtectionMode.NONE) "d8" else "r8"}(in-process) -> package -> apksig")
        appendLog(project, "java_protection=${protection.name}")
        // Package, SDK levels and protection mode are hashed along with the files, so changing any
        // of them forces a full rebuild even when no file changed.
        val fingerprint = projectFingerprint(project.root, applicationId, minSdk, targetSdk, protection)
        val resourceApk = File(workDirectory, "resources.zip")
        val resourceTable = File(workDirectory, "resources.ap_")
        // Generated sources, classes and dex output are wiped on every run, even before the cache
        // check, so classes from deleted sources cannot reach the dex step.
        val generated = File(workDirectory, "generated").apply { deleteRecursively(); mkdirs() }
        val classes = File(workDirectory, "classes").apply { deleteRecursively(); mkdirs() }
        val dexDirectory = File(workDirectory, "dex").apply { deleteRecursively(); mkdirs() }
        val unsigned = File(workDirectory, "unsigned.apk")
        val outputDirectory = File(WorkspacePaths.buildsRoot(), project.id).apply { mkdirs() }
        val signed = outputDirectory.resolve("${project.name}-release.apk")
        val stamp = File(workDirectory, "build.sha256")
        // A cache hit needs both the signed APK and a stamp equal to the current fingerprint. The
        // stamp lives under build/, which the fingerprint skips, so writing it does not change the
        // next hash.
        if (signed.isFile && stamp.isFile && stamp.readText() == fingerprint) {
            appendLog(project, "cache_hit=$signed")
            onProgress(1f, "已复用通过安装检查的 Release APK")
            return@withContext signed
        }
        onProgress(0.22f, "正在编译项目资源")
        appendLog(project, "aapt2 compile")
        // With --dir, aapt2 compile writes every compiled resource into one zip, which link then
        // takes as its final input.
        runTool(aapt2, listOf("compile", "--dir", resources.absolutePath, "-o", resourceApk.absolutePath), environment.processEnvironment, appDirectory) { appendLog(project, it) }
        onProgress(0.34f, "正在处理应用清单与资源表")
        appendLog(project, "aapt2 link package=$applicationId minSdk=$minSdk targetSdk=$targetSdk")
        // link writes the resource-table APK and writes R.java into generated. --custom-package
        // makes R.java use the applicationId package.
        runTool(aapt2, listOf("link", "-o", resourceTable.absolutePath, "-I", platformJar.absolutePath, "--manifest", manifest.absolutePath, "--java", generated.absolutePath, "--auto-add-overlay", "--min-sdk-version", minSdk.toString(), "--target-sdk-version", targetSdk.toString(), "--rename-manifest-package", applicationId, "--custom-package", applicationId, resourceApk.absolutePath), environment.processEnvironment, appDirectory) { appendLog(project, it) }
        onProgress(0.48f, "正在编译 Java 源码")
        // R.java from generated is compiled together with the project sources, and the .java
        // extension check ignores case.
        val sources = (sourceRoot.walkTopDown() + generated.walkTopDown())
            .filter { it.isFile && it.extension.equals("java", ignoreCase = true) }
            .toList()
        require(sources.isNotEmpty()) { "项目没有 Java 源文件" }
        appendLog(project, "javac sources=${sources.size}")
        // Uses Java 8 source and target with only android.jar on the classpath, so newer language
        // features or references to other libraries fail at this step.
        runTool(
            javac,
            listOf("-encoding", "UTF-8", "-source", "8", "-target", "8", "-classpath", platformJar.absolutePath, "-d", classes.absolutePath) + sources.map { it.absolutePath },
            environment.processEnvironment,
            appDirectory,
        ) { appendLog(project, it) }
        // 把所有 class 处理为 DEX，同时由 protection 决定 Java 保护强度
        onProgress(0.66f, if (protection == JavaProtectionMode.NONE) "正在生成应用字节码" else "正在优化并保护应用代码")
        try {
            // The failure is logged with its full stack trace and rethrown unchanged, so the
            // caller sees the original D8 or R8 exception.
            runDexCompiler(classes, platformJar, dexDirectory, minSdk, protection, workDirectory)
        } catch (error: Throwable) {
            appendLog(project, "${if (protection == JavaProtectionMode.NONE) "D8" else "R8"} failed: ${error.stackTraceToString()}")
            throw error
        }
        val dexTool = if (protection == JavaProtectionMode.NONE) "D8" else "R8"
        val dexCount = dexDirectory.listFiles().orEmpty().count { it.extension == "dex" }
        appendLog(project, "$dexTool complete dex=$dexCount")
        onProgress(0.82f, "正在生成 Release APK")
        // unsigned.apk is deleted only after signing and the install check succeed, so it remains
        // when a later step fails.
        assembleApk(resourceTable, dexDirectory, unsigned)
        appendLog(project, "package unsigned=$unsigned")
        onProgress(0.92f, "正在签名 Release APK")
        MobileApkSigner.sign(context, unsigned, signed)
        onProgress(0.97f, "正在检查安装兼容性")
        validateInstallableResourceTable(signed)
        appendLog(project, "signed=$signed bytes=${signed.length()}")
        unsigned.delete()
        stamp.writeText(fingerprint)
        onProgress(1f, "Release APK 已生成并通过安装检查")
        signed
    }

    // 将资源包中除 META-INF 外的条目与 DEX 文件按对齐方式写入未签名 APK
    private fun assembleApk(resourcesApk: File, dexDirectory: File, output: File) {
        // Entries come from the aapt2 link output, and the dex files are appended after them.
        output.parentFile?.mkdirs()
        ZipFile(resourcesApk).use { zip ->
            AlignedApkZipWriter(output).use { writer ->
                for (entry in zip.entries().asSequence().filterNot { it.name.startsWith("META-INF/") }) {
                    when {
                        entry.isDirectory -> writer.writeDirectory(entry.name)
                        // resources.arsc 先整体读入，再整块写出
                        entry.name == "resources.arsc" -> {
                            val bytes = zip.getInputStream(entry).use { it.readBytes() }
                            writer.write(entry.name, bytes)
                        }
                        else -> writer.write(entry.name) { outputStream ->
                            zip.getInputStream(entry).use { it.copyTo(outputStream) }
                        }
                    }
                }
                // Dex files are sorted by name and renamed by position: the first becomes
                // classes.dex, the second classes2.dex, and so on.
                dexDirectory.listFiles().orEmpty()
                    .filter { it.extension == "dex" }
                    .sortedBy { it.name }
                    .forEachIndexed { index, dex ->
                        writer.write(if (index == 0) "classes.dex" else "classes${index + 1}.dex") { outputStream ->
                            FileInputStream(dex).use { it.copyTo(outputStream) }
                        }
                    }
            }
        }
    }

    // NONE 使用 D8 直接生成 DEX；其余保护级别使用 R8 进行混淆，STANDARD 额外关闭优化
    private fun runDexCompiler(
        classesDirectory: File,
        platformJar: File,
        dexDirectory: File,
        minSdk: Int,
        protection: JavaProtectionMode,
        workDirectory: File,
    ) {
        // Class files arrive in sorted relative-path order, so the same classes always give the
        // compiler the same input order.
        val programFiles = com.pelvavo.mobile.data.collectClassProgramFiles(classesDirectory)
        require(programFiles.isNotEmpty()) { "Java 编译没有生成 class 文件" }
        // NONE runs D8 with android.jar as a library, producing dex with no shrinking or renaming.
        if (protection == JavaProtectionMode.NONE) {
            D8.run(
                D8Command.builder()
                    .addProgramFiles(programFiles)
                    .addLibraryFiles(platformJar.toPath())
                    .setMinApiLevel(minSdk)
                    .setMode(CompilationMode.RELEASE)
                    .setOutput(dexDirectory.toPath(), OutputMode.DexIndexed)
                    .build()
            )
            return
        }
        // R8（密集混淆）与 STANDARD（轻量，-dontoptimize）共用下面的规则集，仅差一条优化开关。
        // 保留 Android 组件（Activity/Application/Service/Receiver/Provider 子类）的构造函数与全部成员，
        // 供框架按类名实例化。
        val rules = listOf(
            "-keep public class ** extends android.app.Activity { public <init>(...); *; }",
            "-keep public class ** extends android.app.Application { public <init>(...); *; }",
            "-keep public class ** extends android.app.Service { public <init>(...); *; }",
            "-keep public class ** extends android.content.BroadcastReceiver { public <init>(...); *; }",
            "-keep public class ** extends android.content.ContentProvider { public <init>(...); *; }",
            // native 方法被 JNI 按类名+方法名匹配，保留全部 native 方法成员名与签名。
            "-keepclasseswithmembernames class * { native <methods>; }",
            "-keepclassmembers class * { @android.webkit.JavascriptInterface <methods>; }",
            // 保留注解、内部类、外围方法与泛型签名等属性。
            "-keepattributes RuntimeVisibleAnnotations,RuntimeInvisibleAnnotations,AnnotationDefault,InnerClasses,EnclosingMethod,Signature",
            // 保留 R 类及其内部类的全部成员
            "-keep class **.R { *; }",
            "-keep class **.R\$* { *; }",
            // 忽略所有缺失类引用的警告
            "-dontwarn **",
        )
        // Only STANDARD adds -dontoptimize; every other mode besides NONE runs R8 with
        // optimization on.
        val optimizeRules = if (protection == JavaProtectionMode.STANDARD) listOf("-dontoptimize") else emptyList()
        val mapping = File(workDirectory, "mapping.txt")
        val usage = File(workDirectory, "usage.txt")
        val seeds = File(workDirectory, "seeds.txt")
        // The usage and seeds consumers append, so the old files are removed first to hold just
        // one build's output. All three files sit in the work directory, which the fingerprint
        // excludes.
        listOf(mapping, usage, seeds).forEach { it.delete() }
        R8.run(
            R8Command.builder()
                .addProgramFiles(programFiles)
                .addLibraryFiles(platformJar.toPath())
                .setMinApiLevel(minSdk)
                .setMode(CompilationMode.RELEASE)
                .addProguardConfiguration(rules + optimizeRules, Origin.unknown())
                .setProguardMapOutputPath(mapping.toPath())
                .setProguardUsageConsumer(FileStringConsumer(usage))
                .setProguardSeedsConsumer(FileStringConsumer(seeds))
                .setOutput(dexDirectory.toPath(), OutputMode.DexIndexed)
                .build()
        )
    }

    // 运行外部工具，合并标准输出与错误输出，非零退出码视为失败
    private fun runTool(
        executable: File,
        arguments: List<String>,
        environment: Map<String, String>,
        workingDirectory: File,
        onLine: (String) -> Unit,
    ) {
        // The given environment is layered over the inherited one, and stderr is merged into
        // stdout so a single stream carries all the output.
        val process = ProcessBuilder(listOf(executable.absolutePath) + arguments)
            .directory(workingDirectory).redirectErrorStream(true).apply { this.environment().putAll(environment) }.start()
        // Output is read to the end before waitFor, so a tool that fills the pipe cannot stall
        // with nothing reading it.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val status = process.waitFor()
        // Only the last 12,000 characters are logged and the last 8,000 appear in the error, which
        // keeps messages bounded for verbose tools.
        if (output.isNotBlank()) onLine("${executable.name}: ${output.takeLast(12000)}")
        check(status == 0) { "${executable.name} 执行失败：${output.takeLast(8000)}" }
    }

    private fun readPackageName(gradleFile: File, manifest: File): String {
        val gradle = if (gradleFile.isFile) gradleFile.readText() else ""
        // The first namespace or applicationId in the text wins, with or without '=', so namespace
        // "com.example.app" gives com.example.app. A missing Gradle file leaves empty text, and
        // the manifest's package attribute is tried next.
        Regex("(?:namespace|applicationId)\\s*(?:=\\s*)?['\\\"]([^'\\\"]+)['\\\"]")
            .find(gradle)?.groupValues?.get(1)?.let { return it }
        Regex("package=['\\\"]([^'\\\"]+)['\\\"]")
            .find(manifest.readText())?.groupValues?.get(1)?.let { return it }
        error("无法确定 applicationId/namespace")
    }

    private fun ensureManifestPackage(manifest: File, applicationId: String) {
        val text = manifest.readText(Charsets.UTF_8)
        // Only the first <manifest ...> opening tag is examined, and a tag that already has a
        // package attribute leaves the file untouched.
        val match = Regex("<manifest\\b[^>]*>").find(text)?.value
            ?: error("AndroidManifest.xml 缺少 manifest 根节点")
        if (Regex("\\bpackage\\s*=").containsMatchIn(match)) return
        // The attribute goes just before the tag's closing '>', so <manifest xmlns:android="...">
        // becomes <manifest xmlns:android="..." package="com.example.app">.
        val updated = text.replaceFirst(
            match,
            match.dropLast(1) + " package=\"$applicationId\">",
        )
        manifest.writeText(updated, Charsets.UTF_8)
        // Four parents up from app/src/main/AndroidManifest.xml is the project root, which is used
        // as the log location.
        val root = manifest.parentFile?.parentFile?.parentFile?.parentFile
        StudioLog.append("JAVA_NATIVE", "manifest compatibility: added package=$applicationId", root?.canonicalPath)
    }

    /**
     * Only digits that directly follow the name or the name plus "Version", optionally after '='
     * and a quote, are accepted. Anything else gives the fallback.
     */
    private fun readInt(file: File, name: String, fallback: Int) =
        Regex("\\b$name(?:Version)?\\s*(?:=\\s*)?['\\\"]?(\\d+)").find(file.readText())
            ?.groupValues?.get(1)?.toIntOrNull() ?: fallback

    /**
     * Returns 0 when the file is missing or holds no numeric compileSdk or compileSdkVersion. For
     * example, compileSdk = 34 gives 34, while compileSdk = libs.versions.x gives 0.
     */
    private fun File.readCompileSdk(): Int {
        val gradle = if (isFile) readText() else ""
        return Regex("\\bcompileSdk(?:Version)?\\s*(?:=\\s*)?['\\\"]?(\\d+)")
            .find(gradle)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    /**
     * Reads the API level from the parent folder name: android-34 gives 34, android-34.1 also
     * gives 34, and a non-numeric name gives 0.
     */
    private fun File.apiLevel(): Int =
        parentFile?.name?.removePrefix("android-")
            ?.substringBefore('.')
            ?.toIntOrNull()
            ?: 0

    /**
     * Packs up to four dot-separated parts into one Long, 10,000 per place, with each part clamped
     * to 0..9999 and non-numeric parts counted as 0. For example, 34.0.0 gives 3,400,000,000 and
     * 33.0.2 gives 3,300,000,002.
     */
    private fun String.versionKey(): Long =
        split('.').take(4).fold(0L) { value, part -> value * 10_000 + (part.toIntOrNull() ?: 0).coerceIn(0, 9_999) }

    /**
     * A jar is usable only if it is a file of at least 1,024 bytes that opens as a zip and holds
     * all four listed classes as readable, non-empty entries. Any exception while checking gives
     * false.
     */
    private fun isUsableAndroidJar(file: File): Boolean =
        file.isFile && file.length() >= 1024 && runCatching {
            ZipFile(file).use { jar ->
                listOf(
                    "java/lang/Object.class",
                    "java/lang/String.class",
                    "android/app/Activity.class",
                    "android/R.class",
                ).all { path ->
                    val entry = jar.getEntry(path) ?: return@all false
                    // An unknown entry size is reported as -1, so such entries are rejected along
                    // with empty ones.
                    if (entry.isDirectory || entry.size <= 0L) return@all false
                    jar.getInputStream(entry).use { input -> input.read(ByteArray(64)) > 0 }
                }
            }
        }.getOrDefault(false)

    private fun projectFingerprint(
        root: File,
        applicationId: String,
        minSdk: Int,
        targetSdk: Int,
        protection: JavaProtectionMode,
    ): String {
        // Settings are hashed first, then each file's relative path, length and modification time
        // rather than its content, so touching a file is enough to force a rebuild.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$applicationId|$minSdk|$targetSdk|${protection.name}|native-v3-aligned".toByteArray())
        root.walkTopDown()
            .filter { it.isFile }
            .filterNot { it.relativeTo(root).invariantSeparatorsPath.startsWith("build/") }
            .filterNot { it.relativeTo(root).invariantSeparatorsPath.startsWith(".gradle/") }
            .sortedBy { it.relativeTo(root).invariantSeparatorsPath }
            .forEach { file ->
                digest.update(file.relativeTo(root).invariantSeparatorsPath.toByteArray())
                digest.update(file.length().toString().toByteArray())
                digest.update(file.lastModified().toString().toByteArray())
            }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun timestamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    private fun appendLog(project: LuaProject, message: String) {
        StudioLog.append("JAVA_NATIVE", "[${timestamp()}] $message", project.root.canonicalPath)
    }

    // 把 R8 的 usage/seeds 输出追加写入目标文件
    private class FileStringConsumer(private val target: File) : StringConsumer {
        /**
         * Each chunk R8 emits is appended in turn, and a null chunk appends nothing.
         */
        override fun accept(string: String?, diagnostics: DiagnosticsHandler) {
            target.parentFile?.mkdirs()
            target.appendText(string.orEmpty())
        }

        override fun finished(diagnostics: DiagnosticsHandler) = Unit
    }

    private companion object {
        /**
         * Highest compileSdk preferred during platform selection. A higher platform is used only
         * when nothing at or below this level is usable.
         */
        const val BUNDLED_MAX_COMPILE_SDK = 34
    }
}

/**
 * Lists every .class file under classes, matching the extension case-insensitively and ordering by
 * relative path so the result is deterministic. An empty directory gives an empty list.
 */
fun collectClassProgramFiles(classes: File): List<Path> = classes.walkTopDown()
    .filter { file -> file.isFile && file.extension.equals("class", ignoreCase = true) }
    .sortedBy { file -> file.relativeTo(classes).invariantSeparatorsPath }
    .map(File::toPath)
    .toList()
