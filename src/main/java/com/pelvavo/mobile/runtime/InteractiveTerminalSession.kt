/*
 * Runs one long-lived /system/bin/sh for a project, using a native PTY when it can and a piped
 * process otherwise, and streams its output to main-thread callbacks. submit hands each line to a
 * single-thread executor. sendToShell writes the line to the live shell, or starts a shell with
 * buildEnvironment and keeps the line as the pending first command. Generated rc files set PS1 to
 * a marker, so consumeShellOutput splits output at each marker, shows a project prompt in its
 * place and ends the command. State shared by the executor, reader threads and PTY callbacks is
 * guarded by lock.
 */
package com.pelvavo.mobile.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.RootAccessManager
import com.pelvavo.mobile.data.StudioLog
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Length of the longest tail of [value] that matches the start of one of [markers]
 * without being a complete marker.
 */
fun promptMarkerSuffixLength(value: CharSequence, vararg markers: String): Int {
    if (value.isEmpty() || markers.isEmpty()) return 0
    var retained = 0
    markers.forEach { marker ->
        for (length in 1..minOf(value.length, marker.length - 1)) {
            // For example, value "ab__" with marker "__X" matches at lengths 1 and 2, so the
            // result is 2.
            if (value.subSequence(value.length - length, value.length).toString() == marker.substring(0, length)) {
                retained = max(retained, length)
            }
        }
    }
    return retained
}

/**
 * Removes only trailing CR and LF characters. Other whitespace is kept.
 */
fun normalizeInteractiveCommand(command: String): String = command.trimEnd('\r', '\n')

class InteractiveTerminalSession(
    private val appContext: Context,
    private val extensions: ExtensionRepository,
    initialDirectory: File,
    private val executionRoot: File,
    private val projectLanguage: ProjectLanguage? = null,
    private val onOutput: (String) -> Unit,
    private val onState: (InteractiveTerminalState) -> Unit
) : AutoCloseable {
    private val mainHandler = Handler(Looper.getMainLooper())
    // Running on one thread puts shell writes, the first-command timer and the delayed kill in
    // order. A sleeping task delays every task queued after it.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "calnevia-interactive-terminal").apply { isDaemon = true }
    }
    // Guards process, nativeSession, both buffers and the prompt and command flags.
    private val lock = Any()
    private var process: Process? = null
    private var nativeSession: NativePtySession? = null
    private val outputFilter = TerminalOutputFilter(projectLanguage)
    // Shown in place of each prompt marker. A blank directory name falls back to a fixed name.
    private val projectPrompt = "${initialDirectory.name.ifBlank { "CalneVia" }} $ "
    private val shellPromptFilter = ShellPromptOutputFilter(suppressDuplicatePrompt = true)
    private val chunkSpacingFilter = TerminalChunkSpacingFilter()
    private val rootProjectPrompt = "${initialDirectory.name.ifBlank { "CalneVia" }} # "
    private val logProjectPath = initialDirectory.canonicalFile.absolutePath
    // Raw shell output that has not yet been split at a marker.
    private val shellOutputPending = StringBuilder()
    // Output of the current command, capped at MAX_CAPTURE_CHARS and cleared at each prompt. Only
    // the Python hint reads it.
    private val commandOutput = StringBuilder()
    // Named by the first 20 hex characters of the SHA-256 of the canonical project path, so each
    // project gets its own stable directory under executionRoot. A failure to set the execute bit
    // is ignored.
    private val privateExecutionDirectory = File(
        executionRoot,
        pathDigest(initialDirectory.canonicalFile.absolutePath).take(20)
    ).apply {
        mkdirs()
        runCatching { setExecutable(true, false) }
    }
    // Rewritten on every construction. ENV makes the root shell source it, so root prompts print
    // the root marker.
    private val rootShellProfile = privateExecutionDirectory.resolve("root-shell.rc").apply {
        writeText(
            "export PS1='$ROOT_PROMPT_MARKER'\n",
            Charsets.UTF_8
        )
    }
    // Bare su starts an interactive root sh that uses the root profile and marker. su with
    // arguments passes them through. The ${'$'} escapes produce the shell's own $# and $@.
    private val shellProfile = privateExecutionDirectory.resolve("shell.rc").apply {
        writeText(
            """
                export PS1='$PROMPT_MARKER'
                su() {
                    if [ "${'$'}#" -eq 0 ]; then
                        command su -c 'export ENV="${rootShellProfile.absolutePath}"; export PS1="$ROOT_PROMPT_MARKER"; exec /system/bin/sh -i'
                    else
                        command su "${'$'}@"
                    fi
                }
            """.trimIndent() + "\n",
            Charsets.UTF_8
        )
    }
    // True once the first prompt has arrived or the first command has been sent directly.
    private var shellPromptSeen = false
    // Set when the timer sent the first command before any prompt, so the startup prompt that
    // arrives late is not taken as the end of that command.
    private var ignoreNextPrompt = false
    private var pendingFirstCommand: String? = null
    private var closed = false
    // Set by submit and cleared only by finishCommand.
    private var commandInFlight = false
    private var commandStartedAt = 0L

    // Volatile because dispatchState reads it from worker threads.
    @Volatile
    var workingDirectory: File = initialDirectory.canonicalFile.apply {
        mkdirs()
    }
        private set

    init {
        logEvent(
            "SYSTEM",
            "Interactive terminal ready; cwd=${workingDirectory.absolutePath}; backend=android-pty"
        )
    }

    fun isRunning(): Boolean = synchronized(lock) { commandInFlight }

    // Returns false only when the session is closed or the line is blank. Bare su without a root
    // grant prints the prompt and a not-granted message and reports exit 126, without starting a
    // shell.
    fun submit(line: String): Boolean {
        val input = line.trimEnd('\r', '\n')
        if (closed || input.isBlank()) return false
        if (input.trim() == "su" && !RootAccessManager.isGranted(appContext)) {
            dispatchOutput(
                buildString {
                    append(projectPrompt)
                    append("su\n")
                    append("Root 权限未授权，请先在设置中心申请权限。\n")
                    append(projectPrompt)
                }
            )
            dispatchState(running = false, exitCode = 126)
            return true
        }
        logEvent("COMMAND", input)
        // help is answered locally with a fixed command list and exit 0, and never reaches the
        // shell.
        val nativeHelp = input.trim() == "help"
        if (nativeHelp) {
            dispatchOutput(
                buildString {
                    append(projectPrompt)
                    append("help\n")
                    append("常用命令\n")
                    append("  ls          查看项目文件\n")
                    append("  cd DIR      切换目录\n")
                    append("  pwd         查看当前位置\n")
                    append("  clear       清空终端\n")
                    append("  python FILE 运行 Python 脚本\n")
                    append("  exit        结束当前会话\n")
                    append(projectPrompt)
                }
            )
            dispatchState(running = false, exitCode = 0)
            return true
        }
        // Setting the flag before queueing makes isRunning true at once, even while a shell is
        // still starting.
        synchronized(lock) {
            commandInFlight = true
            commandStartedAt = System.currentTimeMillis()
        }
        dispatchState(running = true)
        executor.execute {
            sendToShell(input)
        }
        return true
    }

    // With a PTY, it writes ETX, the character a terminal turns into an interrupt for the
    // foreground job, and the shell survives. A pipe has no terminal, so the whole shell is
    // destroyed. If it is still alive after 350 ms on the executor, it is killed forcibly, and the
    // waiter thread then runs finishShell.
    fun interrupt() {
        val nativeProcess = synchronized(lock) { nativeSession?.takeIf { it.isOpen } }
        if (nativeProcess != null) {
            nativeProcess.write("\u0003")
            return
        }
        val currentProcess = synchronized(lock) { process }
        if (currentProcess?.isAlive == true) {
            currentProcess.destroy()
            executor.execute {
                Thread.sleep(350L)
                if (currentProcess.isAlive) currentProcess.destroyForcibly()
            }
        }
    }

    // Returns false when there is no open PTY, which covers pipe mode and a shell not yet started.
    fun resize(rows: Int, cols: Int): Boolean {
        return synchronized(lock) {
            val native = nativeSession?.takeIf { it.isOpen } ?: return false
            native.resize(rows, cols)
        }
    }

    // Runs on the executor. An open PTY is used first, then a live pipe process. Otherwise a new
    // shell starts, with this command held until its first prompt. A failed write ends the command
    // with -1.
    private fun sendToShell(command: String) {
        if (closed) return
        val native = synchronized(lock) { nativeSession?.takeIf { it.isOpen } }
        if (native != null) {
            logEvent("STDIN", "<pty input length=${command.length}>")
            if (!native.write("$command\n")) {
                finishCommand(exitCode = -1)
            }
            return
        }
        val currentProcess = synchronized(lock) { process?.takeIf { it.isAlive } }
        if (currentProcess == null) {
            startShell(command)
            return
        }
        logEvent("STDIN", "<pipe input length=${command.length}>")
        runCatching {
            currentProcess.outputStream.write("$command\n".toByteArray(Charsets.UTF_8))
            currentProcess.outputStream.flush()
        }.onFailure {
            finishCommand(exitCode = -1)
        }
    }

    // Resets the filters and prompt state so leftovers from an earlier shell do not affect the new
    // one. On a start failure, it prints the error and ends the command with -1.
    private fun startShell(firstCommand: String) {
        if (closed) return
        outputFilter.reset()
        shellPromptFilter.reset()
        chunkSpacingFilter.reset()
        synchronized(lock) {
            shellPromptSeen = false
            ignoreNextPrompt = false
            pendingFirstCommand = firstCommand
            shellOutputPending.clear()
        }
        val binDirs = extensions.enabledEnvironmentBinDirectories(projectLanguage)
        val libDirs = extensions.enabledEnvironmentLibDirectories(projectLanguage)
        val environment = buildEnvironment(
            root = workingDirectory,
            bins = binDirs,
            libs = libDirs,
            language = projectLanguage
        )
        logEvent(
            "PROCESS",
            "starting persistent shell cwd=${workingDirectory.absolutePath} " +
                "execDir=${privateExecutionDirectory.absolutePath} " +
                "python=${resolveExecutable(binDirs, "python", "python3") ?: "missing"} " +
                "includeDirs=${environment["CPATH"].orEmpty()} " +
                "libraryDirs=${environment["LIBRARY_PATH"].orEmpty()} " +
                "sysroot=${environment["CALNEVIA_SYSROOT"].orEmpty()} " +
                "openssl=${environment["OPENSSL_CONF"].orEmpty()}"
        )
        // startNativeShell also returns true when the session closed during start. The fallback
        // then sends nothing, because sendToShell checks closed.
        if (NativePty.available && startNativeShell(firstCommand, environment)) {
            scheduleFirstCommandFallback()
            return
        }
        val process = runCatching {
            ProcessBuilder(*shellCommand())
                .directory(workingDirectory)
                .redirectErrorStream(true)
                .apply { environment().putAll(shellEnvironment(environment)) }
                .start()
        }.getOrElse { error ->
            logEvent("ERROR", error.stackTraceToString())
            dispatchOutput((error.message ?: "命令启动失败") + "\n")
            finishCommand(exitCode = -1)
            return
        }
        synchronized(lock) {
            // close may have run while the process was starting. In that case the new process is
            // killed and never stored.
            if (closed) {
                process.destroyForcibly()
                return
            }
            this.process = process
        }

        // Reads 1024-character chunks until end of stream. An IOException ends the loop.
        val reader = Thread {
            try {
                InputStreamReader(process.inputStream, Charsets.UTF_8).use { reader ->
                    val chunk = CharArray(1024)
                    while (true) {
                        val count = reader.read(chunk)
                        if (count < 0) break
                        val text = String(chunk, 0, count)
                        consumeShellOutput(text)
                    }
                }
            } catch (ignored: IOException) {
                // Reading stops once the pipe can no longer be read.
            }
        }.apply {
            isDaemon = true
            name = "calnevia-terminal-pipe-reader"
        }
        // After the shell exits, the reader gets up to 1 s to drain remaining output. The hint is
        // then checked against the real exit code before finishShell.
        val waiter = Thread {
            val code = runCatching { process.waitFor() }.getOrDefault(-1)
            reader.join(1000L)
            pythonDependencyHint(synchronized(lock) { commandOutput.toString() }, code)?.let { hint -> dispatchOutput("\n$hint\n") }
            finishShell(code)
        }.apply {
            isDaemon = true
            name = "calnevia-terminal-pipe-waiter"
        }
        reader.start()
        waiter.start()
        logEvent("PROCESS", "persistent pipe shell started")
        scheduleFirstCommandFallback()
    }

    // After FIRST_COMMAND_GRACE_MILLIS with no prompt, the pending command is sent directly. This
    // covers shells whose first prompt is slow to arrive or never arrives.
    private fun scheduleFirstCommandFallback() {
        executor.execute {
            Thread.sleep(FIRST_COMMAND_GRACE_MILLIS)
            takePendingFirstCommand(expectLatePrompt = true)?.let { command ->
                logEvent("PTY", "startup prompt timeout; submitting first command directly")
                sendToShell(command)
            }
        }
    }

    // Hands the first command to exactly one caller, either the prompt handler or the timer,
    // because both check and set shellPromptSeen under lock. Returns null when a prompt was
    // already seen.
    private fun takePendingFirstCommand(expectLatePrompt: Boolean = false): String? {
        synchronized(lock) {
            if (shellPromptSeen) return null
            return pendingFirstCommand?.also {
                pendingFirstCommand = null
                shellPromptSeen = true
                if (expectLatePrompt) ignoreNextPrompt = true
            }
        }
    }

    // Returns false only when NativePtySession.start returns null. Its output and exit callbacks
    // feed the same path as the pipe reader and waiter.
    private fun startNativeShell(
        firstCommand: String,
        environment: Map<String, String>
    ): Boolean {
        val session = NativePtySession.start(
            executable = File("/system/bin/sh"),
            arguments = shellArguments(),
            environment = shellEnvironment(environment),
            workingDirectory = workingDirectory,
            onOutput = { output ->
                consumeShellOutput(output)
            },
            onExit = { code ->
                logEvent("PTY", "shell exited exitCode=$code")
                pythonDependencyHint(synchronized(lock) { commandOutput.toString() }, code)?.let { hint -> dispatchOutput("\n$hint\n") }
                finishShell(code)
            }
        ) ?: run {
            logEvent("PTY", "native PTY start failed; using pipe process")
            return false
        }
        synchronized(lock) {
            if (closed) {
                session.close()
                return true
            }
            nativeSession = session
        }
        logEvent("PROCESS", "persistent PTY shell started")
        return true
    }

    // Keys on the right of + override those in environment, so PS1 and ENV always point at the
    // marker and the profile.
    private fun shellEnvironment(environment: Map<String, String>): Map<String, String> = environment + mapOf(
        "TERM" to "xterm-256color",
        "LANG" to "C.UTF-8",
        "SHELL" to "/system/bin/sh",
        "ENV" to shellProfile.absolutePath,
        "PS1" to PROMPT_MARKER
    )

    // Sources the profile explicitly as well as through ENV. exec replaces the wrapper shell, so
    // the reported exit code comes from the interactive shell.
    private fun shellArguments(): List<String> = listOf(
        "-c",
        "export ENV='${shellProfile.absolutePath}'; . '${shellProfile.absolutePath}'; " +
            "export PS1='$PROMPT_MARKER'; exec /system/bin/sh -i"
    )

    // For example, pending "ls\nfoo\n<marker>bar" emits "ls\nfoo\n", drops the marker, shows the
    // prompt, then loops and keeps "bar". Before the first prompt, output without a marker is held
    // back completely, and it is emitted just before that first prompt.
    private fun consumeShellOutput(chunk: String) {
        if (chunk.isEmpty()) return
        synchronized(lock) {
            shellOutputPending.append(chunk)
        }
        while (true) {
            val index: Int
            val useRootPrompt: Boolean
            val output: String
            synchronized(lock) {
                val readyIndex = shellOutputPending.indexOf(PROMPT_MARKER)
                val rootReadyIndex = shellOutputPending.indexOf(ROOT_PROMPT_MARKER)
                // When both markers are present, the earlier one is handled first.
                useRootPrompt = rootReadyIndex >= 0 && (readyIndex < 0 || rootReadyIndex < readyIndex)
                index = if (useRootPrompt) rootReadyIndex else readyIndex
                val markerLength = if (useRootPrompt) ROOT_PROMPT_MARKER.length else PROMPT_MARKER.length
                output = if (index < 0) {
                    if (shellPromptSeen) {
                        // Hold back a trailing partial marker until the next chunk completes it.
                        val markerSuffixLength = promptMarkerSuffixLength(shellOutputPending)
                        // For example, pending "abc__CAL" keeps the 5-character partial marker and
                        // emits "abc".
                        val safeLength = shellOutputPending.length - markerSuffixLength
                        if (safeLength > 0) {
                            shellOutputPending.substring(0, safeLength).also {
                                shellOutputPending.delete(0, safeLength)
                            }
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                } else {
                    shellOutputPending.substring(0, index).also {
                        shellOutputPending.delete(0, index + markerLength)
                    }
                }
            }
            if (output.isNotEmpty()) {
                synchronized(lock) {
                    // For example, with 65,530 characters already held, only 6 more are appended.
                    if (commandOutput.length < MAX_CAPTURE_CHARS) {
                        commandOutput.append(output.take(MAX_CAPTURE_CHARS - commandOutput.length))
                    }
                }
                dispatchProcessOutput(output)
            }
            if (index < 0) break

            // The late startup prompt uses up the flag once. It neither shows a prompt nor ends
            // the command.
            val ignorePrompt = synchronized(lock) {
                if (ignoreNextPrompt) {
                    ignoreNextPrompt = false
                    true
                } else {
                    false
                }
            }
            if (ignorePrompt) continue

            val finishedOutput = synchronized(lock) {
                commandOutput.toString().also { commandOutput.clear() }
            }
            // A printed ModuleNotFoundError traceback means the script ended with a nonzero status.
            pythonDependencyHint(finishedOutput, exitCode = 1)?.let { hint -> dispatchOutput("\n$hint\n") }
            dispatchProcessOutput(if (useRootPrompt) rootProjectPrompt else projectPrompt)
            // The first prompt of a new shell sends the held command instead of ending one. Any
            // later prompt ends the running command with exit 0, because the shell's real status
            // is not read here.
            val nextCommand = takePendingFirstCommand(expectLatePrompt = false)
            if (nextCommand != null) {
                executor.execute { sendToShell(nextCommand) }
            } else {
                finishCommand(exitCode = 0)
            }
        }
    }

    private fun updateWorkingDirectory(directory: File) {
        val candidate = directory.takeIf(File::isDirectory) ?: return
        if (candidate.canonicalPath != workingDirectory.canonicalPath) {
            workingDirectory = candidate
            logEvent("DIRECTORY", candidate.absolutePath)
        }
    }

    // Returns early when no command is running, so the prompt path and shell exit cannot both
    // report an end. Elapsed time is clamped at 0 in case the clock moves backwards.
    private fun finishCommand(exitCode: Int?) {
        val elapsed = synchronized(lock) {
            if (!commandInFlight) return
            commandInFlight = false
            (System.currentTimeMillis() - commandStartedAt).coerceAtLeast(0L)
        }
        logEvent("COMMAND_END", "exitCode=${exitCode ?: "unknown"} elapsedMs=$elapsed")
        dispatchVisibleOutput(outputFilter.finish())
        dispatchState(running = false, exitCode = exitCode, elapsedMillis = elapsed)
    }

    // Flushes held output, including any partial marker, and clears both shell handles so the next
    // submit starts a new shell.
    private fun finishShell(exitCode: Int) {
        val pending = synchronized(lock) {
            shellOutputPending.toString().also { shellOutputPending.clear() }
        }
        if (pending.isNotEmpty()) {
            dispatchProcessOutput(pending)
        }
        shellPromptFilter.finish().takeIf(String::isNotEmpty)?.let { output ->
            dispatchVisibleOutput(outputFilter.accept(output))
        }
        synchronized(lock) {
            process = null
            nativeSession = null
        }
        logEvent("PROCESS", "shell finished exitCode=$exitCode")
        finishCommand(exitCode)
    }

    private fun buildEnvironment(
        root: File,
        bins: List<File>,
        libs: List<File>,
        language: ProjectLanguage?
    ): Map<String, String> {
        privateExecutionDirectory.mkdirs()
        // Extension bin directories come before the system directories. For a duplicate path, only
        // the first one is kept.
        val pathDirectories = (bins + File("/system/bin") + File("/system/xbin"))
            .distinctBy { it.absolutePath }
        val pathText = pathDirectories.joinToString(File.pathSeparator) { it.absolutePath }
        val enabledIncludeDirectories = extensions.enabledEnvironmentIncludeDirectories(language)
        val nativeIncludeDirectories = if (
            language == ProjectLanguage.C_CONSOLE || language == ProjectLanguage.CPP_CONSOLE
        ) {
            nativeProjectIncludeDirectories(root)
        } else {
            emptyList()
        }
        // Project include directories are added only for C and C++ consoles. They go into the
        // include path variables, but compilerFlags receives only the extension include
        // directories.
        val includeDirectories = (enabledIncludeDirectories + nativeIncludeDirectories)
            .distinctBy { it.canonicalPath }
        val allLibraryDirectories = (libs + extensions.enabledEnvironmentLibraryDirectories(language))
            .distinctBy { it.absolutePath }
        val linkerSearchDirectories = nativeLinkerSearchPaths(allLibraryDirectories)
        val includePath = includeDirectories.joinToString(File.pathSeparator) { it.absolutePath }
        val linkerPath = linkerSearchDirectories.joinToString(File.pathSeparator) { it.absolutePath }
        val libraryPath = allLibraryDirectories.joinToString(File.pathSeparator) { it.absolutePath }
        val sysroot = extensions.enabledEnvironmentSysroot(language)
        val compilerFlags = nativeCompilerFlags(
            language = language,
            sysroot = sysroot,
            includeDirectories = enabledIncludeDirectories,
            linkerDirectories = linkerSearchDirectories
        )
        val syntaxCompilerFlags = nativeSyntaxCompilerFlags(sysroot, enabledIncludeDirectories)
        val missingCppRuntime = if (language == ProjectLanguage.CPP_CONSOLE) {
            missingStaticCppRuntimeLibraries(linkerSearchDirectories).joinToString(", ")
        } else {
            ""
        }
        // Passes each linker search directory, the sysroot if one exists, and a 16384-byte maximum
        // page size to the linker through rustc.
        val rustFlags = (
            linkerSearchDirectories.map { "-C link-arg=-L${it.absolutePath}" } +
                listOfNotNull(sysroot?.let { "-C link-arg=--sysroot=${it.absolutePath}" }) +
                listOf("-C link-arg=-Wl,-z,max-page-size=16384")
            ).joinToString(" ")
        val opensslConfig = extensions.enabledEnvironmentConfigFile("etc/tls/openssl.cnf", language)
        val certificateFile = extensions.enabledEnvironmentConfigFile("etc/tls/cert.pem", language)
        val opensslModules = extensions.enabledEnvironmentConfigFile("lib/ossl-modules", language)
        val nodePath = extensions.enabledEnvironmentConfigFile("lib/node_modules", language)
        // Written only when absent, so edits to the project's git config persist.
        // GIT_CONFIG_GLOBAL and GIT_CONFIG_NOSYSTEM make git use this file.
        val gitConfig = root.resolve(".calnevia/gitconfig").apply {
            parentFile?.mkdirs()
            if (!isFile) writeText(DEFAULT_GIT_CONFIG, Charsets.UTF_8)
        }
        val nativeRuntimeLibraryPath = if (usesBundledExecutableRuntime(language)) {
            prepareNativeRuntimeLibraries(privateExecutionDirectory, allLibraryDirectories)
        } else {
            ""
        }
        val phpIni = if (language == ProjectLanguage.PHP_WEB) {
            preparePhpIni(privateExecutionDirectory)
        } else {
            null
        }
        val homeDirectory = root.resolve(".calnevia/home").apply { mkdirs() }
        val goTemporaryDirectory = privateExecutionDirectory.resolve("go-tmp").apply { mkdirs() }
        val goBuildCache = privateExecutionDirectory.resolve("go-cache").apply { mkdirs() }
        val goModuleCache = privateExecutionDirectory.resolve("go-mod-cache").apply { mkdirs() }
        val cargoHome = privateExecutionDirectory.resolve("cargo-home").apply { mkdirs() }

        // Insertion order is kept. The optional variables below are added only when the extension
        // or language supplies them.
        return linkedMapOf(
            "PATH" to pathText,
            "LD_LIBRARY_PATH" to libraryPath,
            "LIBRARY_PATH" to linkerPath,
            "CPATH" to includePath,
            "C_INCLUDE_PATH" to includePath,
            "CPLUS_INCLUDE_PATH" to includePath,
            "CALNEVIA_CFLAGS" to compilerFlags,
            "CALNEVIA_CXXFLAGS" to compilerFlags,
            "CALNEVIA_SYNTAX_CFLAGS" to syntaxCompilerFlags,
            "CALNEVIA_CPP_RUNTIME_MISSING" to missingCppRuntime,
            "CALNEVIA_RUSTFLAGS" to rustFlags,
            "CALNEVIA_RUNTIME_LIBRARY_PATH" to nativeRuntimeLibraryPath,
            "HOME" to homeDirectory.absolutePath,
            "TMPDIR" to privateExecutionDirectory.absolutePath,
            "GOTMPDIR" to goTemporaryDirectory.absolutePath,
            "GOCACHE" to goBuildCache.absolutePath,
            "GOMODCACHE" to goModuleCache.absolutePath,
            "CARGO_HOME" to cargoHome.absolutePath,
            "CALNEVIA_PROJECT_ROOT" to root.absolutePath,
            "CALNEVIA_EXEC_DIR" to privateExecutionDirectory.absolutePath,
            "PYTHONUNBUFFERED" to "1",
            "GIT_CONFIG_NOSYSTEM" to "1",
            "GIT_CONFIG_GLOBAL" to gitConfig.absolutePath,
            "CALNEVIA_PHP_INI_SCAN_DIR" to ""
        ).apply {
            phpIni?.let { put("CALNEVIA_PHP_INI", it.absolutePath) }
            opensslConfig?.let { put("OPENSSL_CONF", it.absolutePath) }
            certificateFile?.let { put("SSL_CERT_FILE", it.absolutePath) }
            opensslModules?.let { put("OPENSSL_MODULES", it.absolutePath) }
            nodePath?.let { put("NODE_PATH", it.absolutePath) }
            sysroot?.let { put("CALNEVIA_SYSROOT", it.absolutePath) }
        }
    }

    // Uses the same arguments as the PTY path, so both backends start the same way.
    private fun shellCommand(): Array<String> {
        return arrayOf("/system/bin/sh", *shellArguments().toTypedArray())
    }

    // Copies only the selected runtime libraries into a private directory; returns "" when it holds no files.
    private fun prepareNativeRuntimeLibraries(
        executionDirectory: File,
        libraryDirectories: List<File>
    ): String {
        val runtimeDirectory = executionDirectory.resolve("runtime-libs").apply { mkdirs() }
        libraryDirectories.forEach { directory ->
            directory.listFiles().orEmpty()
                .filter { file ->
                    file.isFile && (
                        file.name == "libc++_shared.so" ||
                            file.name == "libandroid-execinfo.so" ||
                            file.name == "libexecinfo.so" ||
                            (file.name.startsWith("libstd-") && file.name.endsWith(".so"))
                        )
                }
                .forEach { library ->
                    val target = runtimeDirectory.resolve(library.name)
                    // A file of equal length is taken as current and not copied again. For the
                    // same name in two directories, a later file whose length differs replaces the
                    // earlier copy. Copy failures are ignored.
                    if (!target.isFile || target.length() != library.length()) {
                        runCatching { library.copyTo(target, overwrite = true) }
                    }
                }
        }
        // Files left from earlier runs also count.
        return if (runtimeDirectory.listFiles().orEmpty().any(File::isFile)) {
            runtimeDirectory.absolutePath
        } else {
            ""
        }
    }

    // The file is rewritten only when its content differs. Backslashes in the temporary path
    // become forward slashes.
    private fun preparePhpIni(executionDirectory: File): File {
        val temporaryDirectory = executionDirectory.resolve("php-tmp").apply { mkdirs() }
        val iniFile = executionDirectory.resolve("calnevia-php.ini")
        val temporaryPath = temporaryDirectory.absolutePath.replace("\\", "/")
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

    // Names are tried in order across all directories, so python in any directory wins over
    // python3 in an earlier one.
    private fun resolveExecutable(bins: List<File>, vararg names: String): String? {
        return names.firstNotNullOfOrNull { name ->
            bins.firstNotNullOfOrNull { dir -> File(dir, name).takeIf(File::isFile)?.absolutePath }
        }
    }

    // Returns null for exit code 0 or when the marker text is absent. For example, "No module
    // named 'requests'" yields a hint naming requests, suggesting a project file or pip install.
    private fun pythonDependencyHint(output: String, exitCode: Int): String? {
        if (exitCode == 0 || !output.contains("ModuleNotFoundError: No module named")) return null
        val module = Regex("ModuleNotFoundError: No module named ['\"]([^'\"]+)['\"]")
            .find(output)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
        if (module.isBlank()) return null
        return """
            [依赖提示] Python 环境已正常启动，但项目缺少模块 $module。
            - 项目模块：请加入 $module.py 或对应目录。
            - 第三方包：python -m pip install $module
        """.trimIndent()
    }

    // For text the session writes itself: it is logged and shown without passing through the
    // output filters.
    private fun dispatchOutput(value: String) {
        if (value.isEmpty()) return
        logEvent("OUTPUT", value)
        dispatchVisibleOutput(value)
    }

    // Each filter keeps state across chunks, and startShell resets them all.
    private fun dispatchProcessOutput(value: String) {
        if (value.isEmpty()) return
        logEvent("OUTPUT", value)
        dispatchVisibleOutput(
            chunkSpacingFilter.accept(
                outputFilter.accept(
                    shellPromptFilter.accept(
                        stripPipeShellNoise(value)
                    )
                )
            )
        )
    }

    // Removes backspaces, CSI escape sequences and two bash job-control warnings. Any run of
    // newlines collapses to one, so "a\n\n\nb" becomes "a\nb".
    private fun stripPipeShellNoise(value: String): String {
        return value
            .replace("\u0008", "")
            .replace(Regex("\\u001B\\[[0-9;?]*[ -/]*[@-~]"), "")
            .replace(Regex("\\n{2,}"), "\n")
            .replace(Regex("(?m)^bash: cannot set terminal process group \\(\\d+\\): Permission denied\\s*"), "")
            .replace(Regex("(?m)^bash: no job control in this shell\\s*"), "")
    }

    private fun dispatchVisibleOutput(value: String) {
        if (value.isEmpty()) return
        // closed is checked when the post runs, so output queued before close is dropped.
        mainHandler.post { if (!closed) onOutput(value) }
    }

    private fun dispatchState(running: Boolean, exitCode: Int? = null, elapsedMillis: Long = 0L) {
        val state = InteractiveTerminalState(running, workingDirectory, exitCode, elapsedMillis)
        mainHandler.post { if (!closed) onState(state) }
    }

    // closed is set first so that queued posts and sendToShell calls stop. shutdown lets queued
    // tasks finish, and they return early because they check closed.
    override fun close() {
        logEvent("SYSTEM", "Interactive terminal closed")
        closed = true
        synchronized(lock) { nativeSession }?.close()
        val currentProcess = synchronized(lock) { process }
        if (currentProcess != null) {
            if (currentProcess.isAlive) currentProcess.destroyForcibly()
            runCatching { currentProcess.outputStream.close() }
        }
        executor.shutdown()
    }

    private fun promptMarkerSuffixLength(value: CharSequence): Int =
        promptMarkerSuffixLength(value, PROMPT_MARKER, ROOT_PROMPT_MARKER)

    // Synchronized on the session, so appends from its several threads do not interleave.
    @Synchronized
    private fun logEvent(level: String, message: String) {
        StudioLog.append("TERMINAL", "[$level] $message", logProjectPath)
    }

    private companion object {
        const val MAX_CAPTURE_CHARS = 65_536
        const val FIRST_COMMAND_GRACE_MILLIS = 160L
        /**
         * sh prints PS1 at each prompt, so these strings mark where command output ends. They are
         * assumed not to appear in normal output.
         */
        const val PROMPT_MARKER = "__CALNEVIA_READY__"
        const val ROOT_PROMPT_MARKER = "__CALNEVIA_ROOT_READY__"
        /**
         * Sets the default branch to main, turns off line-ending conversion, and sets
         * safe.directory to *, so git skips its ownership check for every directory.
         */
        const val DEFAULT_GIT_CONFIG =
            "[init]\n    defaultBranch = main\n[core]\n    autocrlf = false\n[safe]\n    directory = *\n"

        /**
         * Lowercase hex of the SHA-256 hash, 64 characters long.
         */
        fun pathDigest(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
