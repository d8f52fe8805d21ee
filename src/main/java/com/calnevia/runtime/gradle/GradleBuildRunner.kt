/*
 * Runs an Android Gradle build in a child JVM process and reports its log lines, its progress and
 * the APK it produces. build first checks the environment and the project, then rewrites
 * local.properties to point at the managed SDK. It then builds a java command that starts either
 * the project's wrapper or the installed Gradle 8.13 distribution, and streams the merged output
 * to the callbacks while counting "> Task" lines. The process is held in an atomic slot shared
 * with cancel, so one runner runs one build at a time and another thread can kill it. After a zero
 * exit code, build returns the newest fresh APK under build/outputs/apk.
 */
package com.calnevia.runtime.gradle

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

class GradleBuildRunner(
    private val environment: BuildEnvironment
) {
    /**
     * Holds the build process that is running, or null when none is; build claims it and cancel
     * takes it.
     */
    private val runningProcess = AtomicReference<Process?>()

    fun build(
        project: File,
        options: Options,
        onProgress: (fraction: Float, stage: String) -> Unit,
        onLog: (String) -> Unit
    ): Result {
        // Each failed precondition throws IllegalArgumentException before any file is written or
        // process started.
        require(environment.isReady()) { "请先安装完整 Android Gradle 构建环境" }
        require(project.isDirectory) { "项目目录不存在：${project.absolutePath}" }
        require(File(project, "settings.gradle").isFile || File(project, "settings.gradle.kts").isFile) {
            "这不是完整 Gradle Android 项目：缺少 settings.gradle"
        }

        configureLocalProperties(project)
        // Any variant other than debug or release falls back to debug, ignoring case: "Release"
        // gives assembleRelease, and "staging" gives assembleDebug.
        val normalizedVariant = options.variant.lowercase(Locale.ROOT).takeIf { it in setOf("debug", "release") } ?: "debug"
        val task = if (normalizedVariant == "release") "assembleRelease" else "assembleDebug"
        val wrapperJar = File(project, "gradle/wrapper/gradle-wrapper.jar")
        val wrapperProperties = File(project, "gradle/wrapper/gradle-wrapper.properties")
        // The installed Gradle 8.13 is used directly when the wrapper targets 8.13; other versions go through the wrapper.
        val useWrapper = wrapperJar.isFile && runCatching {
            // If the properties file can't be read, the result defaults to true, so the wrapper is
            // used whenever its jar exists.
            !wrapperProperties.readText(Charsets.UTF_8).contains("gradle-8.13-", ignoreCase = true)
        }.getOrDefault(true)

        // The heap is clamped, so 512 becomes 768 and 4096 becomes 3072; the same size goes to the
        // launcher JVM and, through org.gradle.jvmargs, to the build JVM.
        val heapMb = options.maxHeapMb.coerceIn(768, 3072)
        val command = buildList {
            add(environment.java.absolutePath)
            add("-Xmx${heapMb}m")
            add("-Dfile.encoding=UTF-8")
            add("-Dorg.gradle.jvmargs=-Xmx${heapMb}m -Dfile.encoding=UTF-8")
            add("-Duser.home=${environment.home.absolutePath}")
            add("-Djava.io.tmpdir=${environment.temp.absolutePath}")

            if (useWrapper) {
                add("-Dorg.gradle.appname=gradlew")
                add("-classpath")
                add(wrapperJar.absolutePath)
                add("org.gradle.wrapper.GradleWrapperMain")
            } else {
                val dist = File(environment.gradleHome, "gradle-8.13")
                // The classpath is every jar in lib and lib/plugins, joined with ':'; a missing
                // directory adds nothing, so an absent distribution fails the require below.
                val classpath = (File(dist, "lib").listFiles().orEmpty().asList() +
                    File(dist, "lib/plugins").listFiles().orEmpty())
                    .filter { it.isFile && it.extension == "jar" }
                    .joinToString(":") { it.absolutePath }
                require(classpath.isNotBlank()) { "Gradle 8.13 安装不完整" }
                add("-classpath")
                add(classpath)
                add("org.gradle.launcher.GradleMain")
            }

            add(task)
            add("--no-daemon")
            add("--console=plain")
            add("--stacktrace")
            // If aapt2 is null, requireNotNull throws here, before the process is started.
            add("-Pandroid.aapt2FromMavenOverride=${requireNotNull(environment.aapt2()).absolutePath}")
            if (options.offline) add("--offline")
            if (options.parallel) add("--parallel")
            add("--max-workers=${options.maxWorkers.coerceIn(1, 4)}")
        }

        onProgress(0.02f, "正在启动 Gradle 8.13")
        val startedAt = System.currentTimeMillis()
        val builder = ProcessBuilder(command)
            .directory(project)
            .redirectErrorStream(true)
        builder.environment().putAll(environment.processEnvironment())
        val process = builder.start()
        // The process starts before the slot is claimed, so a second concurrent build kills its
        // own new process and throws, and the first build stays registered.
        if (!runningProcess.compareAndSet(null, process)) {
            process.destroyForcibly()
            throw IllegalStateException("已有 Gradle 构建正在运行")
        }

        try {
            var taskCount = 0
            // Keeps only the last MAX_ERROR_LOG_LINES lines, for the failure message.
            val recentLines = ArrayDeque<String>()
            process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.lineSequence().forEach { line ->
                    onLog(line)
                    recentLines.addLast(line)
                    if (recentLines.size > MAX_ERROR_LOG_LINES) recentLines.removeFirst()
                    if (line.startsWith("> Task ")) {
                        taskCount++
                        val stage = stageForTask(line)
                        // Progress rises from 0.08 by 0.018 per task: 10 tasks give 0.26, and from
                        // the 47th task on it stays capped at 0.92.
                        onProgress((0.08f + taskCount * 0.018f).coerceAtMost(0.92f), stage)
                    }
                }
            }
            val exitCode = process.waitFor()
            // An interrupt flag still set on the calling thread reports the build as cancelled,
            // whatever the exit code.
            if (Thread.currentThread().isInterrupted) throw InterruptedException("Gradle 构建已取消")
            if (exitCode != 0) {
                // The message keeps at most 16 non-blank lines from the last 40 lines of output.
                val errorTail = recentLines.filter { it.isNotBlank() }.takeLast(16).joinToString("\n")
                throw IllegalStateException(buildString {
                    append("Gradle 构建失败，退出码 ")
                    append(exitCode)
                    if (errorTail.isNotEmpty()) {
                        append("\n\n")
                        append(errorTail)
                    }
                })
            }
            onProgress(0.96f, "正在查找构建产物")
            // The walk skips .git and .gradle folders below the root. It keeps APKs under
            // build/outputs/apk changed no more than 2 seconds before the start, so older outputs
            // are ignored, and the newest one wins.
            val apk = project.walkTopDown()
                .onEnter { directory -> directory == project || directory.name !in setOf(".git", ".gradle") }
                .filter { file ->
                    file.isFile &&
                        file.extension.equals("apk", ignoreCase = true) &&
                        file.path.contains("${File.separator}build${File.separator}outputs${File.separator}apk${File.separator}") &&
                        file.lastModified() >= startedAt - 2_000
                }
                .maxByOrNull { it.lastModified() }
                ?: throw IllegalStateException("Gradle 已完成，但没有找到生成的 APK")
            onProgress(1f, "APK 构建完成")
            return Result(apk, task)
        } finally {
            // The slot is cleared only if it still holds this process; a process left alive after
            // an exception is killed.
            runningProcess.compareAndSet(process, null)
            if (process.isAlive) process.destroyForcibly()
        }
    }

    fun cancel() {
        // getAndSet hands the process to one caller only; destroy asks it to stop, and
        // destroyForcibly follows if it is still alive right away.
        runningProcess.getAndSet(null)?.run {
            destroy()
            if (isAlive) destroyForcibly()
        }
    }

    /**
     * Existing keys are kept and only sdk.dir is overwritten; if loading fails, whatever was read
     * is kept, and the file is still written again.
     */
    private fun configureLocalProperties(project: File) {
        val file = File(project, "local.properties")
        val properties = Properties()
        if (file.isFile) {
            runCatching { file.inputStream().buffered().use(properties::load) }
        }
        properties.setProperty("sdk.dir", environment.sdk.absolutePath)
        file.outputStream().buffered().use { output ->
            properties.store(output, "Managed by CalneVia Android Build Runtime")
        }
    }

    /**
     * The first match wins: ":app:processDebugResources" hits Resources before Package. An
     * unmatched line shows its task path, so "> Task :app:preBuild UP-TO-DATE" gives
     * ":app:preBuild".
     */
    private fun stageForTask(line: String): String = when {
        line.contains("Aapt") || line.contains("Resources") -> "正在编译 Android 资源"
        line.contains("Manifest") -> "正在合并 AndroidManifest"
        line.contains("Kotlin") -> "正在编译 Kotlin"
        line.contains("Java") || line.contains("Javac") -> "正在编译 Java"
        line.contains("CMake") || line.contains("Native") || line.contains("Ndk") -> "正在编译 Native 代码"
        line.contains("Dex") || line.contains("R8") -> "正在执行 D8 / R8"
        line.contains("Package", ignoreCase = true) -> "正在生成 APK"
        line.contains("Sign") -> "正在签名 APK"
        else -> "正在执行 ${line.removePrefix("> Task ").substringBefore(' ')}"
    }

    /**
     * build clamps maxWorkers to 1..4 and maxHeapMb to 768..3072.
     */
    data class Options(
        val variant: String = "debug",
        val offline: Boolean = false,
        val parallel: Boolean = false,
        val maxWorkers: Int = 2,
        val maxHeapMb: Int = 1536
    )

    data class Result(
        val output: File,
        val task: String
    )

    private companion object {
        const val MAX_ERROR_LOG_LINES = 40
    }
}
