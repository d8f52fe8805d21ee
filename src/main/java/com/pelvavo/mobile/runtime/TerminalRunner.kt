/*
 * Runs user projects, one-off shell commands, binary builds and single-file syntax checks as child
 * processes and returns their output and exit status. Most paths canonicalize the project root,
 * get variables from buildEnvironment based on the enabled extensions, start a process in the root
 * with stderr merged into stdout, and pass failing output through enrichCommandOutput for
 * toolchain hints. Per-project scratch state, such as compiled binaries, run scripts, temp and
 * cache directories and the NDK artifact cache, lives in a hashed directory under executionRoot
 * that privateExecutionDirectory returns, so repeated calls for the same root share it. Android.mk
 * projects take a separate ndk-build path with staging copies, a content-keyed cache and a
 * one-time retry that renames a legacy `tm` identifier.
 */
package com.pelvavo.mobile.runtime

import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.StudioLog
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Detects a global `float tm` declaration (optionally `static` and/or `const`).
 * When present, the identifier `tm` is renamed, but only where it is a real
 * identifier: literals, comments, qualified names and struct/class/union/enum
 * tags are left untouched.
 */
private val LEGACY_NDK_TM_DECLARATION = Regex("\\b(?:static\\s+)?(?:const\\s+)?float\\s+tm\\b")

/**
 * Returns source unchanged unless the caller forces the rewrite or the text itself matches the
 * `float tm` pattern. The regex runs on the raw text, so a match inside a comment or a string also
 * triggers the rewrite. With the flag set to true, every identifier use of tm is renamed even in a
 * file that holds no declaration, which keeps files that only use the variable consistent with the
 * file that declares it.
 */
internal fun applyLegacyNdkSourceCompatibility(
    source: String,
    projectDeclaresLegacyTm: Boolean = false
): String {
    if (!projectDeclaresLegacyTm && !LEGACY_NDK_TM_DECLARATION.containsMatchIn(source)) return source
    return replaceCppIdentifierOutsideLiterals(source, "tm", "calnevia_tm_alpha")
}

/**
 * Single pass that copies source into out, passing comments and string, char and raw literals
 * through verbatim and replacing only whole identifier tokens equal to from. With from=tm, "struct
 * tm a; std::tm b; float tm = 1; // tm" becomes "struct tm a; std::tm b; float calnevia_tm_alpha =
 * 1; // tm". An unterminated comment or literal is copied through to the end of the input.
 */
private fun replaceCppIdentifierOutsideLiterals(
    source: String,
    from: String,
    to: String
): String {
    val out = StringBuilder(source.length + 32)
    var i = 0
    while (i < source.length) {
        when {
            // The line comment ends before the newline, so the newline itself is copied by the
            // else branch.
            source.startsWith("//", i) -> {
                val end = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                out.append(source, i, end)
                i = end
            }
            source.startsWith("/*", i) -> {
                val end = source.indexOf("*/", i + 2).let { if (it < 0) source.length else it + 2 }
                out.append(source, i, end)
                i = end
            }
            // Only the character directly before the quote is checked, so prefixed forms such as
            // u8R"(...)" are recognised too.
            source[i] == '"' && i > 0 && source[i - 1] == 'R' -> {
                // Raw string literal: R"delim( ... )delim"
                val delimiterStart = i + 1
                val open = source.indexOf('(', delimiterStart)
                // The delimiter is accepted only when '(' exists (indexOf gives -1 otherwise,
                // which fails the second test) and lies at most 16 characters after the quote,
                // which is the C++ limit for raw-string delimiters. With the quote at i=10, a '('
                // at 27 gives a 16-character delimiter. A '(' at 28 is rejected, and the literal
                // is scanned as an ordinary quoted string.
                val delimiter = if (open <= i + 17 && delimiterStart <= open) source.substring(delimiterStart, open) else null
                if (delimiter == null) {
                    i = appendQuoted(out, source, i, '"')
                } else {
                    // The search for ")delim\"" starts after the opening parenthesis, so a
                    // matching close sequence inside the delimiter area cannot end the literal
                    // early.
                    val close = ")$delimiter\""
                    val end = source.indexOf(close, open + 1).let { if (it < 0) source.length else it + close.length }
                    out.append(source, i, end)
                    i = end
                }
            }
            // appendQuoted copies the whole literal and returns the index just past its closing
            // quote.
            source[i] == '"' || source[i] == '\'' -> {
                i = appendQuoted(out, source, i, source[i])
            }
            // An identifier starts with '_' or a letter and continues over letters, digits and
            // '_'. Digits outside identifiers fall through to the else branch one character at a
            // time.
            source[i] == '_' || source[i].isLetter() -> {
                val start = i
                i += 1
                while (i < source.length && (source[i] == '_' || source[i].isLetterOrDigit())) i += 1
                val token = source.substring(start, i)
                if (token != from) {
                    out.append(token)
                } else {
                    // Skips whitespace backwards to the previous significant character. A
                    // preceding "::" marks a qualified name such as std::tm or ::tm, which keeps
                    // its name.
                    var before = start - 1
                    while (before >= 0 && source[before].isWhitespace()) before -= 1
                    val qualified = before >= 1 && source[before] == ':' && source[before - 1] == ':'
                    val beforeTokenEnd = before + 1
                    // Walks back over identifier characters to recover the preceding word. If the
                    // previous character is punctuation, previousWord is empty. For example,
                    // "struct   tm" yields "struct", so the tag is kept.
                    while (before >= 0 && (source[before] == '_' || source[before].isLetterOrDigit())) before -= 1
                    val previousWord = source.substring(before + 1, beforeTokenEnd)
                    // Only qualified names and struct/class/union/enum tags keep the name. Every
                    // other occurrence is renamed, including one that follows '.' or "->".
                    if (qualified || previousWord in setOf("struct", "class", "union", "enum")) {
                        out.append(token)
                    } else {
                        out.append(to)
                    }
                }
            }
            else -> {
                out.append(source[i])
                i += 1
            }
        }
    }
    return out.toString()
}

/**
 * Copies the opening quote, then copies characters until an unescaped matching quote. A backslash
 * copies the following character unconditionally, so \" and \\ never end the literal. For 'a\''
 * the scan stops after the final quote. The return value is the index after the closing quote, or
 * source.length when the literal is unterminated.
 */
private fun appendQuoted(out: StringBuilder, source: String, start: Int, quote: Char): Int {
    var i = start
    out.append(source[i])
    i += 1
    while (i < source.length) {
        val c = source[i]
        out.append(c)
        i += 1
        if (c == '\\' && i < source.length) {
            out.append(source[i])
            i += 1
        } else if (c == quote) {
            break
        }
    }
    return i
}

/**
 * extensions supplies tool, library and include directories, sysroots and payloads. executionRoot
 * is the parent of every per-project private directory. timeoutSeconds bounds runCommand and run
 * only; builds have no timeout, and syntax checks use their own 12-second limit.
 */
class TerminalRunner(
    private val extensions: ExtensionRepository,
    private val executionRoot: File,
    private val timeoutSeconds: Long = 20,
) {
    /**
     * Runs one command line through sh -c in workingDirectory and returns merged output, exit
     * code, elapsed time and the directory for the next command. Each command gets a fresh shell,
     * so cd cannot persist inside a process and is resolved here instead.
     */
    fun runCommand(workingDirectory: File, rawCommand: String): TerminalCommandResult {
        val root = workingDirectory.canonicalFile
        require(root.isDirectory) { "终端目录不存在：${root.absolutePath}" }
        val command = rawCommand.trim()
        require(command.isNotEmpty()) { "请输入命令" }

        if (command == "cd" || command.startsWith("cd ")) {
            // Strips "cd" and any quote characters at both ends. A blank argument or "~" means the
            // working directory itself, a leading "/" is absolute, and anything else is relative.
            // Canonicalisation resolves "..", so cd "../q" from /p yields /q.
            val requested = command.removePrefix("cd").trim().trim('"', '\'')
            val target = when {
                requested.isBlank() || requested == "~" -> root
                requested.startsWith("/") -> File(requested)
                else -> File(root, requested)
            }.canonicalFile
            require(target.isDirectory) { "目录不存在：${target.absolutePath}" }
            // No process is started: the output is empty, the exit code is 0, the elapsed time is
            // 0, and the resolved target is carried back to the caller.
            return TerminalCommandResult("", target, 0, 0L)
        }

        val extensionBins = extensions.enabledEnvironmentBinDirectories()
        val extensionLibs = extensions.enabledEnvironmentLibDirectories()
        // A null language is passed to every extension lookup and skips the language-specific
        // parts of buildEnvironment.
        val environment = buildEnvironment(root, privateExecutionDirectory(root), extensionBins, extensionLibs, null)
        val startedAt = System.currentTimeMillis()
        val process = ProcessBuilder("/system/bin/sh", "-c", command)
            .directory(root)
            .redirectErrorStream(true)
            .apply { environment().putAll(environment) }
            .start()
        // Standard input is closed immediately, so a command that reads stdin sees end of file
        // instead of waiting until the timeout.
        process.outputStream.close()
        // Watchdog: after timeoutSeconds it asks the process to stop, allows 2 seconds, then kills
        // it forcibly. Ending the process closes its output stream, which unblocks the read loop
        // below. The daemon flag keeps this thread from holding the VM open.
        Thread {
            runCatching {
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroy()
                    if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
                }
            }
        }.apply { isDaemon = true; start() }
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            val builder = StringBuilder()
            val buffer = CharArray(4096)
            // Reads 4096-character chunks until end of stream or until 131,072 characters are
            // held, and clips the last chunk to fit. With 130,000 characters held and a
            // 4,096-character read, 1,072 are appended and the loop ends. Nothing further is read
            // from the pipe after that.
            while (builder.length < MAX_OUTPUT_CHARS) {
                val read = reader.read(buffer)
                if (read < 0) break
                builder.append(buffer, 0, minOf(read, MAX_OUTPUT_CHARS - builder.length))
            }
            builder.toString()
        }
        // This wait has no timeout of its own. It returns when the process exits, which the
        // watchdog enforces.
        val exitCode = process.waitFor()
        // Exit code 0 leaves the output untouched. Other codes may append a toolchain hint.
        val enriched = enrichCommandOutput(command, output, exitCode)
        val elapsed = System.currentTimeMillis() - startedAt
        val result = TerminalCommandResult(enriched, root, exitCode, elapsed)
        StudioLog.append("TERMINAL", "command=$command\nexitCode=$exitCode\nelapsedMs=${result.elapsedMillis}\n${result.output}", root.absolutePath)
        return result
    }

    /**
     * Runs a project's entry point and returns a TerminalRunResult that is also logged under RUN.
     * For an NDK C++ project it only builds. Otherwise the flow is: commandFor picks the argv,
     * buildEnvironment supplies variables, optional stdin is fed on one thread, output is
     * collected on another, and the caller waits up to timeoutSeconds.
     */
    fun run(project: LuaProject, standardInput: String? = null): TerminalRunResult {
        require(project.language.supportsTerminalRun) { "该项目不支持终端运行" }
        val root = project.root.canonicalFile
        require(root.isDirectory) { "项目目录不存在" }

        // Build failures become a result instead of an exception: exit code 1 with the exception
        // message as output. Success uses exit code 0 with the build summary or artifact path. The
        // label is applied afterwards because it is not a constructor parameter.
        if (project.language == ProjectLanguage.CPP_CONSOLE && isAndroidNdkProject(root)) {
            val startedAt = System.currentTimeMillis()
            val buildResult = runCatching { buildAndroidNdkProject(project, root) }
            val terminalResult = buildResult.fold(
                onSuccess = {
                    TerminalRunResult(
                        success = true,
                        output = it.summary ?: "NDK 构建完成：${it.artifact.absolutePath}",
                        elapsedMillis = System.currentTimeMillis() - startedAt,
                        exitCode = 0,
                    )
                },
                onFailure = {
                    TerminalRunResult(
                        success = false,
                        output = it.message ?: "NDK 构建失败",
                        elapsedMillis = System.currentTimeMillis() - startedAt,
                        exitCode = 1,
                    )
                },
            ).apply { projectLanguageLabel = "Android NDK C++" }
            StudioLog.append("RUN", terminalResult.asLogText(), root.canonicalPath)
            return terminalResult
        }

        val entry = project.mainFile.canonicalFile
        require(entry.isFile) { "项目入口文件不存在：${entry.name}" }
        val executionDirectory = privateExecutionDirectory(root)
        // For C, C++ and Rust this writes run.sh into the private directory. For PHP it also
        // probes for a free port.
        val command = commandFor(project.language, root, entry, executionDirectory)
        val extensionBins = extensions.enabledEnvironmentBinDirectories(project.language)
        val extensionLibs = extensions.enabledEnvironmentLibDirectories(project.language)
        val environment = buildEnvironment(root, executionDirectory, extensionBins, extensionLibs, project.language)

        val startedAt = System.currentTimeMillis()
        val output = StringBuilder()
        var process: Process? = null
        var exitCode: Int? = null
        var timedOut = false
        try {
            process = ProcessBuilder(command)
                .directory(root)
                .redirectErrorStream(true)
                .apply { environment().putAll(environment) }
                .start()
            val currentProcess = checkNotNull(process)
            // Stdin is written on its own thread so the main thread can keep waiting on the
            // process while the child reads slowly. A newline is added when missing, so
            // line-reading programs see a complete last line. Closing the writer signals end of
            // input. When standardInput is null, stdin is left open.
            if (standardInput != null) {
                Thread {
                    runCatching {
                        currentProcess.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                            writer.write(standardInput)
                            if (!standardInput.endsWith('\n')) writer.newLine()
                            writer.flush()
                        }
                    }
                }.apply { isDaemon = true; start() }
            }
            // Lines are re-terminated with '\n' and appended under a lock on output, because the
            // main thread may read the builder after join(2000) returns while this thread is still
            // appending. A line is appended whole whenever the buffer is below the cap, so the
            // buffer can exceed 131,072 characters by one line. Later lines are dropped.
            val outputReader = Thread {
                runCatching {
                    currentProcess.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line ->
                            synchronized(output) {
                                if (output.length < MAX_OUTPUT_CHARS) {
                                    output.append(line).append('\n')
                                }
                            }
                        }
                    }
                }
            }
                .apply {
                    name = "calnevia-terminal-output"
                    isDaemon = true
                    start()
                }
            // On timeout the process is asked to stop, given 2 seconds, then killed forcibly.
            // exitCode stays null if the process still has not exited.
            val finished = currentProcess.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (finished) {
                exitCode = currentProcess.exitValue()
            } else {
                timedOut = true
                currentProcess.destroy()
                if (!currentProcess.waitFor(2, TimeUnit.SECONDS)) {
                    currentProcess.destroyForcibly()
                }
                exitCode = runCatching { currentProcess.exitValue() }.getOrNull()
            }
            // Waits at most 2 seconds for the reader to drain the remaining output. Anything read
            // later is not included in the result.
            outputReader.join(2000)
        } finally {
            // This also kills the child when an exception escapes after start, for example while
            // waiting for it.
            val started = process
            if (started != null && started.isAlive) {
                started.destroy()
                if (started.isAlive) {
                    started.destroyForcibly()
                }
            }
        }

        // Success requires no timeout and exit code 0. A null exit code counts as failure and is
        // passed on as -1.
        val success = !timedOut && exitCode == 0
        val cleanOutput = synchronized(output) {
            // takeLast keeps the final 131,072 characters: a 131,000-character buffer plus one
            // 2,001-character line (with its newline) holds 133,001 characters, and the first
            // 1,929 are cut. The argv is joined with spaces only for the hint logic in
            // enrichCommandOutput.
            enrichCommandOutput(command.joinToString(" "), output.toString().takeLast(MAX_OUTPUT_CHARS), exitCode ?: -1)
        }
        val result = TerminalRunResult(success, cleanOutput, System.currentTimeMillis() - startedAt, timedOut, exitCode)
            .apply { projectLanguageLabel = project.language.displayName }
        StudioLog.append("RUN", result.asLogText(), project.root.canonicalPath)
        return result
    }

    /**
     * Produces a standalone artifact in WorkspacePaths.buildsRoot()/<project name> and returns a
     * BinaryBuildResult. Failures throw IllegalStateException carrying the tool output. onProgress
     * receives a fraction from 0 to 1 with a message. There are three paths: the ndk-build path
     * for Android.mk projects, a syntax check plus copy for JavaScript, and a direct compiler call
     * for Go, C, C++ and Rust.
     */
    fun buildBinary(
        project: LuaProject,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): BinaryBuildResult {
        require(project.language.supportsBinaryBuild) {
            "${project.language.displayName} 项目不生成二进制文件"
        }
        val root = project.root.canonicalFile
        require(root.isDirectory) { "项目目录不存在" }

        onProgress(0.08f, "正在检查 ${project.language.displayName} 工具链")
        if (project.language == ProjectLanguage.CPP_CONSOLE && isAndroidNdkProject(root)) {
            // When a source already declares float tm, the plain build is skipped and the
            // compatibility copy is built directly. logRoot keeps logs and the cache under the
            // user's original root.
            if (declaresLegacyTm(root)) {
                val compatibility = prepareLegacyTmCompatibilityProject(root, privateExecutionDirectory(root))
                StudioLog.append("BUILD", "构建前已识别旧 NDK 源码 tm 兼容需求；直接使用临时兼容副本，跳过必然失败的首次编译。", root.canonicalPath, "ndk-compat")
                return buildAndroidNdkProject(
                    project = project.copy(root = compatibility),
                    root = compatibility,
                    compatibilityAttempt = true,
                    logRoot = root,
                    onProgress = onProgress,
                )
            }
            return buildAndroidNdkProject(project = project, root = root, onProgress = onProgress)
        }
        val outputRoot = WorkspacePaths.buildsRoot()
        val outputDirectory = File(outputRoot, project.name).also { it.mkdirs() }
        // Only JavaScript gets an extension: project "demo" yields builds/demo/demo.js for
        // JavaScript and builds/demo/demo otherwise.
        val outputName = when (project.language) {
            ProjectLanguage.JAVASCRIPT_SCRIPT -> "${project.name}.js"
            else -> project.name
        }
        val artifact = File(outputDirectory, outputName)
        val startedAt = System.currentTimeMillis()

        if (project.language == ProjectLanguage.JAVASCRIPT_SCRIPT) {
            onProgress(0.22f, "正在检查 JavaScript 语法")
            // The path is relative to root with '/' separators, because the process runs with root
            // as its working directory.
            val mainPath = project.mainFile.relativeTo(root).invariantSeparatorsPath
            val extensionBins = extensions.enabledEnvironmentBinDirectories(project.language)
            val extensionLibs = extensions.enabledEnvironmentLibDirectories(project.language)
            // node comes from an extension bin directory when present, otherwise bare "node" is
            // looked up on PATH. --check parses the file without executing it.
            val command = "${shellQuote(resolveExecutable(project.language, "node"))} --check ${shellQuote(mainPath)}"
            val process = ProcessBuilder("/system/bin/sh", "-c", command)
                .directory(root)
                .redirectErrorStream(true)
                .apply {
                    environment().putAll(buildEnvironment(root, privateExecutionDirectory(root), extensionBins, extensionLibs, project.language))
                }
                .start()
            // All output is read before waiting, and this path has no timeout.
            val syntaxOutput = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val syntaxExitCode = process.waitFor()
            // On failure the log records artifact=none and the exception message carries node's
            // output. No artifact is written.
            if (syntaxExitCode != 0) {
                StudioLog.append(
                    "BUILD",
                    "javascript-build\ncommand=$command\nexitCode=$syntaxExitCode\nelapsedMs=${System.currentTimeMillis() - startedAt}\nartifact=none\n$syntaxOutput",
                    project.root.canonicalPath,
                    "javascript",
                )
                throw IllegalStateException(buildString {
                    append("JavaScript 构建失败：入口文件语法检查未通过\n")
                    if (syntaxOutput.isNotBlank()) append(syntaxOutput.trimEnd())
                    append("\n修复语法错误后再次点击构建；运行按钮只负责执行 node。\n")
                })
            }
            // The artifact is a copy of the entry file alone; other project files are not
            // included.
            project.mainFile.copyTo(artifact, overwrite = true)
            val elapsed = System.currentTimeMillis() - startedAt
            onProgress(0.94f, "正在验证构建产物")
            StudioLog.append(
                "BUILD",
                "javascript-build\ncommand=$command\nexitCode=$syntaxExitCode\nelapsedMs=$elapsed\nartifact=${artifact.absolutePath}\n" +
                    "artifactBytes=${artifact.length()}\n$syntaxOutput",
                project.root.canonicalPath,
                "javascript",
            )
            return BinaryBuildResult(
                artifact = artifact,
                elapsedMillis = elapsed,
                language = project.language,
                summary = "JavaScript 构建完成：已通过 Node.js 语法检查，并导出 ${artifact.name}（JS 不生成原生 APK）",
            )
        }

        val extensionBins = extensions.enabledEnvironmentBinDirectories(project.language)
        val extensionLibs = extensions.enabledEnvironmentLibDirectories(project.language)
        val environment = buildEnvironment(
            root = root,
            executionDirectory = privateExecutionDirectory(root),
            bins = extensionBins,
            libs = extensionLibs,
            language = project.language,
        )
        onProgress(0.20f, "正在准备源码与编译参数")
        // Go builds the package in root ("."), and -trimpath removes local paths from the binary.
        // C, C++ and Rust compile only the entry file by name. Any other language fails here.
        val commandParts = when (project.language) {
            ProjectLanguage.GO_CONSOLE -> listOf(resolveExecutable(project.language, "go"), "build", "-trimpath", "-o", artifact.absolutePath, ".")
            ProjectLanguage.C_CONSOLE -> listOf(resolveExecutable(project.language, "cc", "clang"), project.mainFile.name, "-O2", "-o", artifact.absolutePath, "\$CALNEVIA_CFLAGS")
            ProjectLanguage.CPP_CONSOLE -> listOf(resolveExecutable(project.language, "c++", "clang++"), project.mainFile.name, "-O2", "-o", artifact.absolutePath, "\$CALNEVIA_CXXFLAGS")
            ProjectLanguage.RUST_CONSOLE -> listOf(resolveExecutable(project.language, "rustc"), "\$CALNEVIA_RUSTFLAGS", project.mainFile.name, "-O", "-o", artifact.absolutePath)
            else -> error("该项目不支持二进制构建")
        }
        // Every part is shell-quoted, then the flag placeholders are unquoted so the shell expands
        // and word-splits them. shellQuote("$CALNEVIA_CFLAGS") gives '$CALNEVIA_CFLAGS', the
        // replace turns it back into $CALNEVIA_CFLAGS, and a value of "-I/a -L/b" reaches the
        // compiler as two arguments.
        val command = commandParts.joinToString(" ") { shellQuote(it) }
            .replace("'\$CALNEVIA_CFLAGS'", "\$CALNEVIA_CFLAGS")
            .replace("'\$CALNEVIA_CXXFLAGS'", "\$CALNEVIA_CXXFLAGS")
            .replace("'\$CALNEVIA_RUSTFLAGS'", "\$CALNEVIA_RUSTFLAGS")
        // The C++ preflight exits 1 with a message when buildEnvironment reported missing static
        // runtime libraries. An empty variable passes.
        val cppRuntimePreflight = if (project.language == ProjectLanguage.CPP_CONSOLE) {
            "if [ -n \"\$CALNEVIA_CPP_RUNTIME_MISSING\" ]; then " +
                "printf '[工具链诊断] C++ 静态运行库缺失：%s\\n请重新安装或更新 Clang/LLVM 扩展。\\n' \"\$CALNEVIA_CPP_RUNTIME_MISSING\"; exit 1; fi; "
        } else {
            ""
        }
        // The compiler status is captured and re-raised with a marker line, so the exit code seen
        // below equals the compiler's. A success marker is printed otherwise.
        val buildCommand = "$cppRuntimePreflight$command; status=\$?; " +
            "if [ \$status -ne 0 ]; then printf '\\n[编译阶段失败，退出码 %s]\\n' \"\$status\"; exit \"\$status\"; fi; " +
            "printf '\\n[编译阶段完成]\\n'"
        val process = ProcessBuilder("/system/bin/sh", "-c", buildCommand)
            .directory(root)
            .redirectErrorStream(true)
            .apply { environment().putAll(environment) }
            .start()
        onProgress(0.42f, "正在编译 ${project.language.displayName} 源码")
        // Output is read fully before waiting, and the compile has no timeout.
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val exitCode = process.waitFor()
        StudioLog.append(
            "BUILD",
            "binary-build language=${project.language.name}\ncommand=$buildCommand\nexitCode=$exitCode\n$output",
            project.root.canonicalPath,
        )
        // The log entry is already written, so a failed build is logged before the exception
        // leaves.
        if (exitCode != 0) {
            throw IllegalStateException(enrichCommandOutput(buildCommand, output, exitCode))
        }
        onProgress(0.88f, "正在验证构建产物")
        // Exit code 0 alone is not enough: the artifact must exist and be non-empty.
        require(artifact.isFile && artifact.length() > 0L) { "构建未生成输出文件" }
        onProgress(1f, "构建完成")
        val elapsed = System.currentTimeMillis() - startedAt
        return BinaryBuildResult(artifact, elapsed, project.language)
    }

    /**
     * Builds an Android.mk project with the NDK extension's ndk-build in a staging copy, then
     * copies the library or executable into the builds directory and the cache. A matching cache
     * entry is reused without building. compatibilityAttempt marks a build of the copy from
     * prepareLegacyTmCompatibilityProject: it blocks any further retry, shifts progress values and
     * enters the cache key. logRoot is the user's original root and receives the logs and the
     * cache.
     */
    private fun buildAndroidNdkProject(
        project: LuaProject,
        root: File,
        compatibilityAttempt: Boolean = false,
        logRoot: File = root,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): BinaryBuildResult {
        onProgress(if (compatibilityAttempt) 0.55f else 0.20f, "正在分析 Android NDK 工程")
        // A jni subdirectory is used when present. Otherwise the project root itself holds
        // Android.mk.
        val jniDirectory = File(root, "jni").takeIf(File::isDirectory) ?: root
        val android = File(jniDirectory, "Android.mk")
        require(android.isFile) { "NDK 工程缺少 Android.mk" }
        val nativeBuildText = android.readText(Charsets.UTF_8)
        val application = File(jniDirectory, "Application.mk").takeIf(File::isFile)
        val applicationText = application?.readText(Charsets.UTF_8).orEmpty()
        // Takes the first LOCAL_MODULE line with = or :=, up to a '#' or the line end, trimmed.
        // For example, "LOCAL_MODULE := game # main" gives "game". A missing or blank value falls
        // back to the project name.
        val module = Regex("(?m)^\\s*LOCAL_MODULE\\s*:?=\\s*([^#\\r\\n]+)")
            .find(nativeBuildText)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: project.name
        // Any occurrence of BUILD_SHARED_LIBRARY in Android.mk, even in a comment, selects
        // "lib<module>.so", so module game gives libgame.so. Otherwise the module name itself is
        // the executable.
        val outputName = if (nativeBuildText.contains("BUILD_SHARED_LIBRARY")) "lib$module.so" else module
        val artifactDirectory = File(WorkspacePaths.buildsRoot(), project.name).also { it.mkdirs() }
        val artifact = File(artifactDirectory, outputName)
        // Only files under jni/src are listed here. They must exist and their count goes into the
        // log. ndk-build itself compiles whatever Android.mk names.
        val sources = File(jniDirectory, "src").walkTopDown().filter { file ->
            file.isFile && file.extension.lowercase(Locale.ROOT) in setOf("c", "cc", "cpp", "cxx")
        }.toList()
        require(sources.isNotEmpty()) { "NDK 工程的 jni/src 中没有 C/C++ 源文件" }
        // Uses the first APP_ABI value and defaults to arm64-v8a. The value must contain arm64-v8a
        // as a whitespace-separated token: "armeabi-v7a arm64-v8a" passes and "all" fails. The
        // build below is forced to arm64-v8a regardless.
        val abi = Regex("(?m)^\\s*APP_ABI\\s*:?=\\s*([^#\\r\\n]+)")
            .find(applicationText)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
            .ifBlank { "arm64-v8a" }
        require(abi.split(Regex("\\s+")).contains("arm64-v8a")) {
            "当前 Clang/LLVM 扩展只支持 arm64-v8a，项目配置为 $abi"
        }
        // api and standard are not passed to ndk-build. They feed only the cache key, the log and
        // the summary. API defaults to 21, and standard is the first -std=c++NN or gnu++NN in
        // Android.mk, otherwise -std=c++17.
        val api = Regex("(?m)^\\s*APP_PLATFORM\\s*:?=\\s*android-(\\d+)")
            .find(applicationText)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
            .ifBlank { "21" }
        val standard = Regex("-std=(c\\+\\+\\d+|gnu\\+\\+\\d+)")
            .find(nativeBuildText)
            ?.value
            ?: "-std=c++17"
        // A missing payload raises an error that asks for the NDK extension. ndk-build is expected
        // at ndk/ndk-build inside it.
        val ndkPayloadRoot = extensions.payloadDirectory("calnevia.ndk.android.arm64")
            ?: error("该项目使用 Android.mk/Application.mk，请先在扩展商店安装 Android NDK")
        val ndkBuild = File(ndkPayloadRoot, "ndk/ndk-build")
        require(ndkBuild.isFile) { "Android NDK 扩展不完整：缺少 ndk-build" }

        val executionDirectory = privateExecutionDirectory(root)
        // The key covers the jni tree's contents plus a salt of the payload's parent directory
        // name, module, ABI, API, standard and compatibility flag. Changing any of these misses
        // the cache.
        val fingerprint = nativeTreeFingerprint(
            jniDirectory,
            "${ndkPayloadRoot.parentFile?.name}|$module|$abi|$api|$standard|compat=$compatibilityAttempt",
        )
        // The cache sits in the private directory of logRoot, so the original build and the
        // compatibility build of one project share a location and differ only by the flag in the
        // key.
        val cacheRoot = File(privateExecutionDirectory(logRoot), "ndk-cache/$fingerprint")
        val cachedArtifact = File(cacheRoot, outputName)
        // On a cache hit the artifact is copied, an executable bit for all users is attempted
        // (failure ignored), and the result reports 0 ms elapsed.
        if (cachedArtifact.isFile && cachedArtifact.length() > 0L) {
            cachedArtifact.copyTo(artifact, overwrite = true)
            runCatching { artifact.setExecutable(true, false) }
            StudioLog.append("BUILD", "ndk-cache-hit module=$module fingerprint=$fingerprint artifact=${cachedArtifact.absolutePath}", logRoot.canonicalPath, "android-ndk")
            onProgress(1f, "已复用 NDK 构建缓存")
            return BinaryBuildResult(
                artifact,
                0L,
                project.language,
                "NDK 构建完成（已复用缓存）：$outputName（$abi，API $api，$standard）",
            )
        }

        // The staging directory is named by nanoTime so separate builds do not share it. The jni
        // tree is copied into temp/project/jni; without a jni folder, the project root's contents
        // go there.
        val temp = File(executionDirectory, "ndk-${System.nanoTime()}").also { it.mkdirs() }
        val tempProject = File(temp, "project").also { it.mkdirs() }
        val tempJni = File(tempProject, "jni")
        check(jniDirectory.copyRecursively(tempJni, overwrite = true)) { "NDK 临时构建目录创建失败" }
        val tempAndroid = File(tempJni, "Android.mk")
        val tempApplication = File(tempJni, "Application.mk")
        val objectDirectory = File(temp, "obj")
        val libraryDirectory = File(temp, "libs")
        // Outputs and objects are placed under the staging directory. Parallelism is the CPU count
        // clamped to 2..4: 8 cores give -j4 and 1 core gives -j2.
        val command = buildList {
            add(ndkBuild.absolutePath)
            add("-C")
            add(tempProject.absolutePath)
            add("NDK_PROJECT_PATH=${tempProject.absolutePath}")
            add("APP_BUILD_SCRIPT=${tempAndroid.absolutePath}")
            if (tempApplication.isFile) add("NDK_APPLICATION_MK=${tempApplication.absolutePath}")
            add("NDK_OUT=${objectDirectory.absolutePath}")
            add("NDK_LIBS_OUT=${libraryDirectory.absolutePath}")
            add("APP_ABI=arm64-v8a")
            add("SHELL=/system/bin/sh")
            add("-j${Runtime.getRuntime().availableProcessors().coerceIn(2, 4)}")
        }
        val startedAt = System.currentTimeMillis()
        // The process inherits the app's own environment, not buildEnvironment. Only SHELL and
        // TMPDIR are overridden, with TMPDIR pointing at a tmp folder inside the staging
        // directory.
        val process = ProcessBuilder(command)
            .directory(tempProject)
            .redirectErrorStream(true)
            .apply {
                val ndkTemp = File(temp, "tmp").also(File::mkdirs)
                environment()["SHELL"] = "/system/bin/sh"
                environment()["TMPDIR"] = ndkTemp.absolutePath
            }
            .start()
        onProgress(if (compatibilityAttempt) 0.72f else 0.48f, "正在编译 NDK 源码")
        // Output is read fully before waiting, and ndk-build has no timeout.
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val exitCode = process.waitFor()
        // ndk-build places the output at libs/arm64-v8a/<outputName>. It is copied to the artifact
        // and the cache only when the exit code is 0 and the file exists.
        val built = File(libraryDirectory, "arm64-v8a/$outputName")
        if (exitCode == 0 && built.isFile) {
            built.copyTo(artifact, overwrite = true)
            cacheRoot.mkdirs()
            built.copyTo(cachedArtifact, overwrite = true)
        }
        // The log is written before any retry or exception, so both attempts of a retried build
        // appear.
        StudioLog.append(
            "BUILD",
            "android-ndk-build module=$module abi=$abi api=$api standard=$standard sources=${sources.size} compatibilityAttempt=$compatibilityAttempt staged=true\ncommand=${command.joinToString(" ") { shellQuote(it) } }\nexitCode=$exitCode\n$output",
            logRoot.canonicalPath,
            "android-ndk",
        )
        // Allows a single retry: the first attempt failed with the ambiguous-tm error, so the
        // staging directory is removed and the compatibility copy is built.
        // compatibilityAttempt=true in the recursive call stops a second retry. The copy serves as
        // both project root and build root, while logRoot stays on the original.
        if (exitCode != 0 && !compatibilityAttempt && isLegacyTmConflict(output)) {
            temp.deleteRecursively()
            val compatibilityProject = prepareLegacyTmCompatibilityProject(root, executionDirectory)
            StudioLog.append(
                "BUILD",
                "检测到旧 NDK 源码变量 tm 与 libc++ std::tm 冲突；临时副本仅在声明该变量的源码文件内重命名为 calnevia_tm_alpha 后重试，用户源码保持不变。",
                logRoot.canonicalPath,
                "ndk-compat",
            )
            return buildAndroidNdkProject(project.copy(root = compatibilityProject), compatibilityProject, true, logRoot, onProgress)
        }
        temp.deleteRecursively()
        // The staging directory is already deleted, so a failure throws only the enriched output.
        if (exitCode != 0) throw IllegalStateException(enrichCommandOutput(command.joinToString(" ") { shellQuote(it) }, output, exitCode))
        // Exit code 0 without the expected file fails here.
        require(artifact.isFile && artifact.length() > 0L) { "NDK 构建未生成 $outputName" }
        onProgress(0.90f, "正在验证 NDK 构建产物")
        runCatching { artifact.setExecutable(true, false) }
        onProgress(1f, "构建完成")
        // Elapsed time counts from the ndk-build start and excludes analysis and copying.
        return BinaryBuildResult(
            artifact = artifact,
            elapsedMillis = System.currentTimeMillis() - startedAt,
            language = project.language,
            summary = "NDK 构建完成：$outputName（$abi，API $api，$standard${if (compatibilityAttempt) "，已应用旧源码 tm 兼容" else ""}）",
        )
    }

    /**
     * Requires both texts, which clang prints together when a global tm clashes with std::tm
     * pulled in by libc++.
     */
    private fun isLegacyTmConflict(output: String): Boolean =
        output.contains("reference to 'tm' is ambiguous") && output.contains("std::tm")

    /**
     * Walks the jni directory (or the root) over files with the fingerprint extensions, including
     * .mk, and stops at the first match. A file that cannot be read counts as no match.
     */
    private fun declaresLegacyTm(root: File): Boolean {
        val jni = File(root, "jni").takeIf(File::isDirectory) ?: root
        return jni.walkTopDown()
            .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in NDK_FINGERPRINT_EXTENSIONS }
            .any { file ->
                runCatching { LEGACY_NDK_TM_DECLARATION.containsMatchIn(file.readText(Charsets.UTF_8)) }
                    .getOrDefault(false)
            }
    }

    /**
     * Feeds the salt, then, for each matching file in sorted relative-path order, its
     * '/'-separated path followed by its bytes. The result is 64 lowercase hex characters. Sorting
     * makes the key independent of walk order, and hashing paths means a rename changes the key.
     * Only files with the listed extensions or names contribute, so edits to any other file leave
     * the key unchanged.
     */
    private fun nativeTreeFingerprint(root: File, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt.toByteArray(Charsets.UTF_8))
        root.walkTopDown()
            .filter { it.isFile && (it.extension.lowercase(Locale.ROOT) in NDK_FINGERPRINT_EXTENSIONS || it.name in NDK_FINGERPRINT_NAMES) }
            .sortedBy { it.relativeTo(root).invariantSeparatorsPath }
            .forEach { file ->
                digest.update(file.relativeTo(root).invariantSeparatorsPath.toByteArray(Charsets.UTF_8))
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
            }
        // "%02x" prints each signed byte as two hex digits, so -1 becomes "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Rebuilds ndk-compat-project inside executionDirectory from scratch and copies the jni folder
     * into its jni subfolder. Without a jni folder, the whole root is copied to the copy's top
     * level, which keeps the layout buildAndroidNdkProject expects. It then renames tm in the
     * copy's C/C++ sources and headers and returns the copy's root. It throws when no file
     * declares float tm or when no file changes. The user's files are never written.
     */
    private fun prepareLegacyTmCompatibilityProject(root: File, executionDirectory: File): File {
        val jni = File(root, "jni").takeIf(File::isDirectory) ?: root
        val compatibility = File(executionDirectory, "ndk-compat-project")
        val compatibilityJni = if (jni == root) compatibility else File(compatibility, "jni")
        // Removing the old copy keeps files from an earlier run out of the new build.
        if (compatibility.exists()) compatibility.deleteRecursively()
        compatibilityJni.mkdirs()
        check(jni.copyRecursively(compatibilityJni, overwrite = true)) { "NDK 兼容临时目录创建失败" }
        val sources = compatibilityJni.walkTopDown()
            .filter { file ->
                file.isFile && file.extension.lowercase(Locale.ROOT) in setOf("c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx")
            }
            .toList()
        val hasLegacyTm = sources.any { file ->
            LEGACY_NDK_TM_DECLARATION.containsMatchIn(file.readText(Charsets.UTF_8))
        }
        require(hasLegacyTm) { "检测到 tm 冲突，但没有找到旧版 float tm 声明" }
        // Passing true renames tm even in files without the declaration. Only files whose text
        // changes are written back and counted.
        val changedFiles = sources.count { file ->
            val source = file.readText(Charsets.UTF_8)
            val updated = applyLegacyNdkSourceCompatibility(source, true)
            if (updated != source) {
                file.writeText(updated, Charsets.UTF_8)
                true
            } else {
                false
            }
        }
        require(changedFiles > 0) { "检测到 tm 冲突，但没有找到可兼容的项目源码" }
        return compatibility
    }

    /**
     * Checks only two places: jni/Android.mk and Android.mk in the root.
     */
    private fun isAndroidNdkProject(root: File): Boolean =
        File(root, "jni/Android.mk").isFile || File(root, "Android.mk").isFile

    /**
     * Checks one file with the tool chosen by its extension and returns success or a single
     * diagnostic. The file must lie inside root, and the separator in the prefix test rejects
     * /work/app2/x.c for root /work/app. An extension without a checker returns success without
     * running anything.
     */
    fun validateSyntax(project: LuaProject, file: File): LuaSyntaxResult {
        val root = project.root.canonicalFile
        val source = file.canonicalFile
        require(source.isFile && source.path.startsWith(root.path + File.separator)) { "语法检查文件不属于当前项目" }
        val executionDirectory = privateExecutionDirectory(root)
        val environment = buildEnvironment(
            root = root,
            executionDirectory = executionDirectory,
            bins = extensions.enabledEnvironmentBinDirectories(project.language),
            libs = extensions.enabledEnvironmentLibDirectories(project.language),
            language = project.language,
        )
        val relative = source.relativeTo(root).invariantSeparatorsPath
        // Each command runs via sh -c in root with the quoted relative path.
        // CALNEVIA_SYNTAX_CFLAGS and CALNEVIA_RUSTFLAGS are left unquoted so the shell splits them
        // into separate arguments.
        val command = when (source.extension.lowercase(Locale.ROOT)) {
            "c" -> "${shellQuote(resolveExecutable(project.language, "cc", "clang"))} \$CALNEVIA_SYNTAX_CFLAGS -fsyntax-only ${shellQuote(relative)}"
            "h" -> if (shouldParseHeaderAsCpp(root, source)) {
                "${shellQuote(resolveExecutable(project.language, "c++", "clang++"))} \$CALNEVIA_SYNTAX_CFLAGS -x c++ -fsyntax-only ${shellQuote(relative)}"
            } else {
                "${shellQuote(resolveExecutable(project.language, "cc", "clang"))} \$CALNEVIA_SYNTAX_CFLAGS -x c -fsyntax-only ${shellQuote(relative)}"
            }
            "cc", "hh", "cpp", "cxx", "hpp", "hxx" -> "${shellQuote(resolveExecutable(project.language, "c++", "clang++"))} \$CALNEVIA_SYNTAX_CFLAGS -fsyntax-only ${shellQuote(relative)}"
            "go" -> {
                // Exit status 1 from gofmt is treated as success.
                val fmt = shellQuote(resolveExecutable(project.language, "gofmt"))
                "$fmt -e -d ${shellQuote(relative)} >/dev/null; " +
                    "status=$?; if [ \$status -eq 1 ]; then exit 0; else exit \$status; fi"
            }
            "js", "cjs", "mjs" -> "${shellQuote(resolveExecutable(project.language, "node"))} --check ${shellQuote(relative)}"
            "py" -> "${shellQuote(resolveExecutable(project.language, "python", "python3"))} -c ${shellQuote("import ast,pathlib,sys; p=sys.argv[1]; ast.parse(pathlib.Path(p).read_text(encoding='utf-8'), filename=p)")} ${shellQuote(relative)}"
            "rs" -> {
                // The metadata output goes to syntax-check.rmeta in the private directory rather
                // than the project, and each check overwrites it.
                val rustc = shellQuote(resolveExecutable(project.language, "rustc"))
                val sourcePath = shellQuote(relative)
                val syntaxOutput = shellQuote(executionDirectory.resolve("syntax-check.rmeta").absolutePath)
                "$rustc \$CALNEVIA_RUSTFLAGS --emit metadata $sourcePath -o $syntaxOutput"
            }
            "php", "phtml" -> "${shellQuote(resolveExecutable(project.language, "php"))} -l ${shellQuote(relative)}"
            else -> return LuaSyntaxResult(true)
        }
        val process = ProcessBuilder("/system/bin/sh", "-c", command)
            .directory(root)
            .redirectErrorStream(true)
            .apply { environment().putAll(environment) }
            .start()
        // The check is abandoned after SYNTAX_TIMEOUT_SECONDS (12 s); output is read on a
        // separate thread while the process runs.
        var output = ""
        // The join after the process exits makes the thread's write to output visible here. A read
        // failure leaves "".
        val outputReader = Thread {
            output = runCatching { process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }.getOrDefault("")
        }.apply { isDaemon = true; start() }
        // On timeout nothing is logged and the diagnostic carries no line number.
        if (!process.waitFor(SYNTAX_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroy()
            if (process.isAlive) process.destroyForcibly()
            return LuaSyntaxResult(false, LuaDiagnostic(source, null, "语法检查超时，请查看 calnevia.log"))
        }
        outputReader.join()
        val exitCode = process.exitValue()
        // The include list is computed only for the log entry.
        val includeDirectories = nativeProjectIncludeDirectories(root)
            .joinToString(File.pathSeparator) { it.absolutePath }
        StudioLog.append(
            "EDITOR",
            "syntax command=$command\nprojectIncludes=$includeDirectories\nexitCode=$exitCode\n$output",
            root.absolutePath,
            "syntax-${source.extension.lowercase(Locale.ROOT)}",
        )
        // Exit code 0 counts as success whatever the output contains, so warnings are not
        // reported.
        if (exitCode == 0) return LuaSyntaxResult(true)
        return parseSyntaxDiagnostic(source, output)
    }

    /**
     * Decides whether a .h file is C++. It checks the first 65,536 characters for a line-leading
     * C++ construct or an include of a listed C++ standard header, then looks for any .cc, .cpp,
     * .cxx or .mm file within 6 levels of root. A header holding only C declarations in a project
     * with src/main.cpp is therefore parsed as C++. An unreadable header leaves only the project
     * walk to decide.
     */
    private fun shouldParseHeaderAsCpp(root: File, source: File): Boolean {
        val header = runCatching { source.readText(Charsets.UTF_8).take(65_536) }.getOrDefault("")
        if (Regex("(?m)^\\s*(namespace|template\\s*<|class\\s+|using\\s+\\w+\\s*=|extern\\s+\"C\\+\\+\")").containsMatchIn(header)) return true
        if (Regex("(?m)^\\s*#\\s*include\\s*[<\"](?:memory|string|vector|array|map|set|type_traits|cstddef|iostream)").containsMatchIn(header)) return true
        // Bounded walk for C++ sources elsewhere in the project.
        return root.walkTopDown()
            .maxDepth(6)
            .any { it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("cc", "cpp", "cxx", "mm") }
    }

    private fun parseSyntaxDiagnostic(file: File, rawOutput: String): LuaSyntaxResult {
        val output = rawOutput.replace(Regex("\\u001B\\[[;\\d]*m"), "").trim()

        // Prefer the compiler's error line, then other line hints in the output.
        val compilerMatch = Regex(
            """(?m)^.*?:(\d+):(?:(\d+):)?\s*(?:fatal\s+)?error(?:\[[^]]+])?:\s*(.+)$""",
        ).find(output)
        val onLine = Regex("""(?i)\bon line\s+(\d+)""").find(output)
            ?.groupValues?.getOrNull(1)?.toIntOrNull()
        val plainLine = Regex("""(?i)\bline\s+(\d+)""").find(output)
            ?.groupValues?.getOrNull(1)?.toIntOrNull()
        val locationLine = Regex("""(?m)^.*?:(\d+)(?::\d+)?$""").find(output)
            ?.groupValues?.getOrNull(1)?.toIntOrNull()
        val line = compilerMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: onLine
            ?: plainLine
            ?: locationLine

        // The message falls back to the last line mentioning SyntaxError, Parse error, error: or
        // expected (case-insensitive), with absolute paths before a ':' removed. Next comes the
        // first non-blank cleaned line, then a fixed text. It is cut to 500 characters.
        val message = compilerMatch?.groupValues?.getOrNull(3)?.trim()
            ?: output.lineSequence()
                .map { it.replace(Regex("(?:^|\\s)/[^\\s:]+(?=:)"), "") }
                .lastOrNull { it.contains("SyntaxError", true) || it.contains("Parse error", true) || it.contains("error:", true) || it.contains("expected", true) }
            ?: output.lineSequence()
                .map { it.replace(Regex("(?:^|\\s)/[^\\s:]+(?=:)"), "").trim() }
                .firstOrNull { it.isNotBlank() }
            ?: "语法检查失败"

        return LuaSyntaxResult(
            success = false,
            diagnostic = LuaDiagnostic(file, line, message.take(500)),
        )
    }

    /**
     * Returns the argv used by run(). C, C++ and Rust get ["/system/bin/sh", path of run.sh] after
     * the script is written. Go runs the package in root. JavaScript and Python pass only
     * entry.name, resolved against root as the working directory. PHP starts its built-in server
     * on all interfaces at a probed port, serving public/ when that folder exists.
     */
    private fun commandFor(language: ProjectLanguage, root: File, entry: File, privateDirectory: File): List<String> =
        when (language) {
            ProjectLanguage.JAVASCRIPT_SCRIPT -> listOf(resolveExecutable(language, "node"), entry.name)

            ProjectLanguage.GO_CONSOLE -> listOf(resolveExecutable(language, "go"), "run", ".")
            ProjectLanguage.C_CONSOLE -> compileAndRunScript(
                compiler = resolveExecutable(language, "cc", "clang"),
                flagsVariable = "CALNEVIA_CFLAGS",
                entry = entry,
                output = File(privateDirectory, "main"),
                isolateRuntime = true,
            )
            ProjectLanguage.CPP_CONSOLE -> compileAndRunScript(
                compiler = resolveExecutable(language, "c++", "clang++"),
                flagsVariable = "CALNEVIA_CXXFLAGS",
                entry = entry,
                output = File(privateDirectory, "main"),
                isolateRuntime = true,
            )
            ProjectLanguage.RUST_CONSOLE -> compileAndRunScript(
                compiler = resolveExecutable(language, "rustc"),
                flagsVariable = "CALNEVIA_RUSTFLAGS",
                entry = entry,
                output = File(privateDirectory, "main"),
                optimization = "-O",
                isolateRuntime = true,
            )

            ProjectLanguage.PYTHON_SCRIPT -> listOf(resolveExecutable(language, "python", "python3"), entry.name)
            ProjectLanguage.PHP_WEB -> {
                val port = findAvailablePhpPort(root)
                val documentRoot = if (File(root, "public").isDirectory) "public" else "."
                listOf(resolveExecutable(language, "php"), "-S", "0.0.0.0:$port", "-t", documentRoot)
            }
            else -> error("该项目不支持终端运行")
        }

    /**
     * Writes run.sh beside output, replacing any previous script. The script compiles the entry by
     * name into output and then runs it, and each stage prints its own failure marker. The
     * returned argv starts the script through sh, so it runs even if setting the executable bit
     * fails.
     */
    private fun compileAndRunScript(
        compiler: String,
        flagsVariable: String,
        entry: File,
        output: File,
        optimization: String = "-O0",
        isolateRuntime: Boolean = false,
    ): List<String> {
        val script = File(output.parentFile, "run.sh")
        val entryPath = shellQuote(entry.name)
        val outputPath = shellQuote(output.absolutePath)
        val compilerPath = shellQuote(compiler)
        val commands = StringBuilder("#!/system/bin/sh\n")
        // Only the C++ flags variable adds the preflight that stops when static runtime libraries
        // are missing.
        if (flagsVariable == "CALNEVIA_CXXFLAGS") {
            commands.append(
                "if [ -n \"\$CALNEVIA_CPP_RUNTIME_MISSING\" ]; then " +
                    "printf '[工具链诊断] C++ 静态运行库缺失：%s\\n请重新安装或更新 Clang/LLVM 扩展。\\n' \"\$CALNEVIA_CPP_RUNTIME_MISSING\"; exit 1; fi\n",
            )
        }
        // The flags variable is expanded unquoted so its words become separate arguments. C and
        // C++ use -O0, and Rust passes -O.
        commands.append("$compilerPath $entryPath $optimization -o $outputPath \$$flagsVariable\n")
            .append("compile_status=\$?\n")
            .append("if [ \$compile_status -ne 0 ]; then ")
            .append("printf '\\n[编译阶段失败，退出码 %s]\\n' \"\$compile_status\"; exit \"\$compile_status\"; fi\n")
        // The export happens after compilation, so the compiler still runs with buildEnvironment's
        // LD_LIBRARY_PATH, while the program sees only the copied runtime libraries or no library
        // path at all.
        if (isolateRuntime) {
            // Run the program with only the private runtime library directory, if any.
            commands
                .append("if [ -n \"\$CALNEVIA_RUNTIME_LIBRARY_PATH\" ]; then ")
                .append("export LD_LIBRARY_PATH=\"\$CALNEVIA_RUNTIME_LIBRARY_PATH\"; ")
                .append("else unset LD_LIBRARY_PATH; fi\n")
        }
        commands
            .append(outputPath).append("\n")
            .append("run_status=\$?\n")
            .append("if [ \$run_status -ne 0 ]; then ")
            .append("printf '\\n[运行阶段失败，退出码 %s]\\n' \"\$run_status\"; fi\n")
        // After a failed run, if llvm-readelf is on PATH, up to 8 INTERP/LOAD program headers and
        // 12 NEEDED entries are printed to help diagnose loader failures.
        if (isolateRuntime) {
            commands
                .append("if [ \$run_status -ne 0 ] && command -v llvm-readelf >/dev/null 2>&1; then ")
                .append("printf '[诊断] ELF 依赖与 LOAD 对齐：\\n'; ")
                .append("llvm-readelf -l $outputPath 2>/dev/null | grep -E ")
                .append("'INTERP|LOAD' | head -8; ")
                .append("llvm-readelf -d $outputPath 2>/dev/null | grep NEEDED | head -12; fi")
            commands.append('\n')
        }
        // The script's status is the program's status. A failed compile has already exited with
        // the compiler's status.
        commands.append("exit \"\$run_status\"\n")
        script.writeText(commands.toString(), Charsets.UTF_8)
        runCatching { script.setExecutable(true) }
        return listOf("/system/bin/sh", script.absolutePath)
    }

    /**
     * Creates the private directory, the project's .calnevia home and gitconfig, and the Go and
     * Cargo folders, and prepares runtime-library copies and php.ini when they apply. It then
     * returns variables that callers putAll over the inherited environment, replacing same-named
     * keys such as PATH. It must run before the process starts because the variables point at the
     * directories it creates.
     */
    private fun buildEnvironment(root: File, executionDirectory: File, bins: List<File>, libs: List<File>, language: ProjectLanguage?): Map<String, String> {
        executionDirectory.mkdirs()
        runCatching { executionDirectory.setExecutable(true, false) }
        // Extension bin directories come first, in their given order, followed by the system
        // directories, with duplicates removed. Extension tools therefore shadow system tools.
        val paths = bins.plus(File("/system/bin")).plus(File("/system/xbin")).distinctBy { it.absolutePath }
        val pathValue = paths.joinToString(File.pathSeparator) { it.absolutePath }
        val includeDirectories = extensions.enabledEnvironmentIncludeDirectories(language)
        // Project include directories are added only for C and C++, after the extension includes
        // and deduplicated by canonical path. The same list fills CPATH, C_INCLUDE_PATH and
        // CPLUS_INCLUDE_PATH.
        val projectIncludes = if (language == ProjectLanguage.C_CONSOLE || language == ProjectLanguage.CPP_CONSOLE) {
            nativeProjectIncludeDirectories(root)
        } else {
            emptyList()
        }
        val nativeIncludes = includeDirectories
            .plus(projectIncludes)
            .distinctBy { it.canonicalPath }
        val cPath = nativeIncludes.joinToString(File.pathSeparator) { it.absolutePath }
        // LD_LIBRARY_PATH gets these directories as they are. LIBRARY_PATH, the compiler flags and
        // the Rust flags use the result of nativeLinkerSearchPaths.
        val libraryDirectories = libs.plus(extensions.enabledEnvironmentLibraryDirectories(language)).distinctBy { it.absolutePath }
        val libraryPath = libraryDirectories.joinToString(File.pathSeparator) { it.absolutePath }
        val allLibraryDirectories = nativeLinkerSearchPaths(libraryDirectories)
        val linkerLibraryPath = allLibraryDirectories.joinToString(File.pathSeparator) { it.absolutePath }
        val sysroot = extensions.enabledEnvironmentSysroot(language)
        val compilerFlags = nativeCompilerFlags(language, sysroot, includeDirectories, allLibraryDirectories)
        val syntaxCompilerFlags = nativeSyntaxCompilerFlags(sysroot, includeDirectories)
        // Only for C++: the names of missing static runtime libraries, joined with ", ". An empty
        // string means none are missing, which the scripts test with -n.
        val missingCppRuntime = if (language == ProjectLanguage.CPP_CONSOLE) {
            missingStaticCppRuntimeLibraries(allLibraryDirectories).joinToString(", ")
        } else {
            ""
        }
        // With one directory /x/lib and no sysroot, this yields "-C link-arg=-L/x/lib -C
        // link-arg=-Wl,-z,max-page-size=16384".
        val rustFlags = buildList {
            allLibraryDirectories.forEach { add("-C link-arg=-L${it.absolutePath}") }
            sysroot?.let { add("-C link-arg=--sysroot=${it.absolutePath}") }
            add("-C link-arg=-Wl,-z,max-page-size=16384")
        }.joinToString(" ")

        val opensslConf = extensions.enabledEnvironmentConfigFile("etc/tls/openssl.cnf", language)
        val certificateBundle = extensions.enabledEnvironmentConfigFile("etc/tls/cert.pem", language)
        val opensslModules = extensions.enabledEnvironmentConfigFile("lib/ossl-modules", language)
        val nodePath = extensions.enabledEnvironmentConfigFile("lib/node_modules", language)
        // Combined with GIT_CONFIG_NOSYSTEM and GIT_CONFIG_GLOBAL below, git reads this file as
        // its global configuration and skips the system one.
        val gitConfig = root.resolve(".calnevia/gitconfig").also {
            it.parentFile?.mkdirs()
            // Project-local Git config, written once; marks every directory as safe.
            if (!it.isFile) it.writeText(DEFAULT_GIT_CONFIG, Charsets.UTF_8)
        }
        // The copy is made only for languages that usesBundledExecutableRuntime accepts. Otherwise
        // the empty value makes run.sh unset LD_LIBRARY_PATH.
        val nativeRuntimeLibraryPath = if (usesBundledExecutableRuntime(language)) {
            prepareNativeRuntimeLibraries(executionDirectory, libraryDirectories)
        } else {
            ""
        }
        val phpIniFile = if (language == ProjectLanguage.PHP_WEB) preparePhpIni(executionDirectory) else null
        // HOME lives in the project's .calnevia folder. TMPDIR and the Go and Cargo caches live in
        // the private directory and are reused across runs of the same project.
        val userHome = root.resolve(".calnevia/home").also(File::mkdirs)
        val goTemp = executionDirectory.resolve("go-tmp").also(File::mkdirs)
        val goBuildCache = executionDirectory.resolve("go-cache").also(File::mkdirs)
        val goModuleCache = executionDirectory.resolve("go-mod-cache").also(File::mkdirs)
        val cargoHome = executionDirectory.resolve("cargo-home").also(File::mkdirs)
        return buildMap {
            put("PATH", pathValue)
            put("LD_LIBRARY_PATH", libraryPath)
            put("LIBRARY_PATH", linkerLibraryPath)
            put("CPATH", cPath)
            put("C_INCLUDE_PATH", cPath)
            put("CPLUS_INCLUDE_PATH", cPath)
            put("CALNEVIA_CFLAGS", compilerFlags)
            put("CALNEVIA_CXXFLAGS", compilerFlags)
            put("CALNEVIA_SYNTAX_CFLAGS", syntaxCompilerFlags)
            put("CALNEVIA_CPP_RUNTIME_MISSING", missingCppRuntime)
            put("CALNEVIA_RUSTFLAGS", rustFlags)
            put("CALNEVIA_RUNTIME_LIBRARY_PATH", nativeRuntimeLibraryPath)
            put("HOME", userHome.absolutePath)
            put("TMPDIR", executionDirectory.absolutePath)
            put("GOTMPDIR", goTemp.absolutePath)
            put("GOCACHE", goBuildCache.absolutePath)
            put("GOMODCACHE", goModuleCache.absolutePath)
            put("CARGO_HOME", cargoHome.absolutePath)
            put("CALNEVIA_PROJECT_ROOT", root.absolutePath)
            put("CALNEVIA_EXEC_DIR", executionDirectory.absolutePath)
            put("GIT_CONFIG_NOSYSTEM", "1")
            put("GIT_CONFIG_GLOBAL", gitConfig.absolutePath)
            put("CALNEVIA_PHP_INI_SCAN_DIR", "")
            // Optional entries are added only when the extension supplies the file or directory.
            // An absent entry is not put at all, so an inherited value of that name stays in
            // effect.
            phpIniFile?.let { put("CALNEVIA_PHP_INI", it.absolutePath) }
            opensslConf?.let { put("OPENSSL_CONF", it.absolutePath) }
            certificateBundle?.let { put("SSL_CERT_FILE", it.absolutePath) }
            opensslModules?.let { put("OPENSSL_MODULES", it.absolutePath) }
            nodePath?.let { put("NODE_PATH", it.absolutePath) }
            sysroot?.let { put("CALNEVIA_SYSROOT", it.absolutePath) }
        }
    }

    /**
     * Copies top-level files named in requiredNames, plus any libstd-*.so, from each library
     * directory. A destination is skipped only when its length equals the source's, so a
     * same-named file of different size from a later directory overwrites it. Copy failures are
     * ignored, and files left from earlier runs count toward the non-empty check.
     */
    private fun prepareNativeRuntimeLibraries(executionDirectory: File, libraryDirectories: List<File>): String {
        // Copies the required shared runtime libraries into a private directory;
        // returns its path, or an empty string when it holds no files.
        val runtimeDirectory = executionDirectory.resolve("runtime-libs").also(File::mkdirs)
        val requiredNames = setOf("libc++_shared.so", "libandroid-execinfo.so", "libexecinfo.so")
        libraryDirectories.forEach { directory ->
            directory.listFiles().orEmpty().forEach { source ->
                val required = source.isFile && (
                    source.name in requiredNames ||
                        (source.name.startsWith("libstd-") && source.name.endsWith(".so"))
                )
                if (!required) return@forEach
                val destination = runtimeDirectory.resolve(source.name)
                if (destination.isFile && destination.length() == source.length()) return@forEach
                runCatching { source.copyTo(destination, overwrite = true) }
            }
        }
        return if (runtimeDirectory.listFiles().orEmpty().any(File::isFile)) {
            runtimeDirectory.absolutePath
        } else {
            ""
        }
    }

    /**
     * Points PHP's temp, upload and session paths at a php-tmp folder in the private directory and
     * turns opcache off. The file is rewritten only when its text differs, so repeated runs leave
     * it untouched. Backslashes become '/' inside the quoted paths.
     */
    private fun preparePhpIni(executionDirectory: File): File {
        val phpTemporaryDirectory = executionDirectory.resolve("php-tmp").also(File::mkdirs)
        val iniFile = executionDirectory.resolve("calnevia-php.ini")
        val temporaryPath = phpTemporaryDirectory.absolutePath.replace("\\", "/")
        val content = """
            ; Generated by CalneVia Studio. Keep PHP independent of any external shell app.
            sys_temp_dir = "$temporaryPath"
            upload_tmp_dir = "$temporaryPath"
            session.save_path = "$temporaryPath"
            opcache.enable = 0
            opcache.enable_cli = 0
        """.trimIndent() + "\n"
        if (!iniFile.isFile || iniFile.readText(Charsets.UTF_8) != content) {
            iniFile.writeText(content, Charsets.UTF_8)
        }
        return iniFile
    }

    // Probes ports 18000-18999, starting at an offset derived from the project name.
    private fun findAvailablePhpPort(root: File): Int {
        // seed is the name's hash made non-negative, modulo 1000. Seed 437 tries 18437 through
        // 18999, then 18000 through 18436, for 1000 attempts in total. Each probe binds and
        // immediately closes a socket. If none binds, 18437 is returned anyway.
        val seed = (root.name.hashCode() and 0x7fffffff) % 1_000
        val start = 18_000 + seed
        repeat(1_000) { offset ->
            val port = 18_000 + ((seed + offset) % 1_000)
            val available = runCatching {
                ServerSocket().use { socket ->
                    socket.bind(InetSocketAddress("0.0.0.0", port))
                }
            }.isSuccess
            if (available) return port
        }
        return start
    }

    /**
     * Uses the first 20 hex characters (80 bits) of the SHA-256 of the canonical path, so a root
     * always maps to the same directory, which is created when missing.
     */
    private fun privateExecutionDirectory(projectRoot: File): File {
        val hash = pathDigest(projectRoot.canonicalFile.absolutePath).take(20)
        return File(executionRoot, hash).also { it.mkdirs() }
    }

    /**
     * Exit code 0 returns the output untouched. Otherwise the checks run in order and the first
     * match appends its hint after the output's trailing whitespace is trimmed. Unmatched output
     * is returned unchanged.
     */
    private fun enrichCommandOutput(command: String, output: String, exitCode: Int): String {
        if (exitCode == 0) return output
        if (output.contains("unable to find library -lunwind")) {
            return output.trimEnd() +
                "\n\n[工具链诊断] Rust 链接器找不到 libunwind。\n" +
                "请确认 Rust 与 Clang/LLVM 扩展均已安装并启用；新版运行器会自动把扩展库目录加入 LIBRARY_PATH。\n"
        }
        if (output.contains("unable to find library -lc++")) {
            return output.trimEnd() +
                "\n\n[工具链诊断] C++ 静态 libc++ 组件缺失或版本不完整。\n" +
                "请安装包含 libc++_static.a、libc++abi.a 和 libunwind.a 的 Clang/LLVM 扩展后重试。\n"
        }
        if (Regex("fatal error: ['\"](?:stdio\\.h|iostream)['\"] file not found").containsMatchIn(output)) {
            return output.trimEnd() +
                "\n\n[工具链诊断] C/C++ 标准头文件未装入当前扩展。\n" +
                "请更新 Clang/LLVM 扩展到包含 include 与 sysroot 的版本后重试。\n"
        }
        if (
            output.contains("OpenSSL configuration error") ||
            (output.contains("BIO_new_file") && output.contains("openssl.cnf"))
        ) {
            return output.trimEnd() +
                "\n\n[工具链诊断] Node.js 未找到可重定位的 OpenSSL 配置。\n" +
                "运行器已注入 OPENSSL_CONF、SSL_CERT_FILE 与 NODE_PATH；请更新 Node.js 扩展后重试。\n"
        }
        // If the module name cannot be extracted, the output falls through unchanged. The
        // reinstall suffix is added only when the command text begins with "python", meaning a
        // bare name rather than a resolved absolute path.
        if (output.contains("ModuleNotFoundError: No module named")) {
            val moduleName = Regex("ModuleNotFoundError: No module named ['\"]([^'\"]+)['\"]")
                .find(output)
                ?.groupValues
                ?.getOrNull(1)
                .orEmpty()
            if (moduleName.isNotBlank()) {
                return buildString {
                    append(output.trimEnd())
                    append("\n\n")
                    append("[依赖提示] Python 运行环境已正常启动，但项目缺少模块 $moduleName。\n")
                    append("- 如果它是项目源码，请把 $moduleName.py 或对应目录放入当前项目。\n")
                    append("- 如果它是第三方包，请执行：python -m pip install $moduleName")
                    if (command.startsWith("python")) append("，安装后重新运行项目")
                }
            }
        }
        return output
    }

    /**
     * Names are tried in priority order, and each is checked across the bin directories in order.
     * The first existing file is returned as an absolute path, otherwise the bare first name is
     * returned for PATH lookup. ("cc", "clang") with only clang in an extension gives that clang's
     * path; with neither present, it gives "cc".
     */
    private fun resolveExecutable(language: ProjectLanguage, vararg names: String): String {
        val binDirectories = extensions.enabledEnvironmentBinDirectories(language)
        return names.firstNotNullOfOrNull { name ->
            binDirectories
                .firstOrNull { File(it, name).isFile }
                ?.resolve(name)
                ?.absolutePath
        } ?: names.first()
    }

    /**
     * Each embedded quote becomes '\'' so the whole value stays one word: it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    private companion object {
        /**
         * 131,072 characters: the output limit for runCommand and run.
         */
        const val MAX_OUTPUT_CHARS = 128 * 1024
        const val SYNTAX_TIMEOUT_SECONDS = 12L
        /**
         * These sets decide which files enter the NDK cache key and which files are scanned for
         * the float tm declaration.
         */
        val NDK_FINGERPRINT_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx", "mk")
        val NDK_FINGERPRINT_NAMES = setOf("Android.mk", "Application.mk", "CMakeLists.txt")
        /**
         * Written into a project's .calnevia/gitconfig only when that file does not exist yet.
         */
        const val DEFAULT_GIT_CONFIG = """[init]
    defaultBranch = main
[core]
    autocrlf = false
[safe]
    directory = *
"""

        /**
         * Returns 64 lowercase hex characters. privateExecutionDirectory keeps the first 20.
         */
        fun pathDigest(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
