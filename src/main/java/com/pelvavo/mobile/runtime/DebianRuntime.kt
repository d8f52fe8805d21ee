package com.pelvavo.mobile.runtime

import android.content.Context
import android.os.SystemClock
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.RootAccessManager
import com.pelvavo.mobile.data.StudioLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

/**
 * User-space Debian runtime that runs a Debian rootfs under PRoot.
 */
object DebianRuntime {
    const val DISTRIBUTION_ID = "debian-12"

    enum class ProotCapability {
        WORKS,
        PTRACE_BLOCKED,
        BROKEN
    }

    fun root(context: Context): File = File(context.filesDir, "linux")

    fun binDirectory(context: Context): File = root(context).resolve("bin")

    fun rootfs(context: Context): File = root(context).resolve("distros/$DISTRIBUTION_ID/rootfs")

    fun prepareHostRuntime(context: Context): Result<Unit> = runCatching {
        val binDirectory = binDirectory(context)
        binDirectory.mkdirs()
        check(binDirectory.isDirectory) { binDirectory.absolutePath }
        mapOf(
            "libbash.so" to "bash",
            "libbusybox.so" to "busybox",
            "libloader.so" to "loader",
            "libproot.so" to "proot",
            "liblibtalloc.so.2.so" to "libtalloc.so.2",
            "libsudo.so" to "sudo",
        ).forEach { (asset, executable) ->
            val target = binDirectory.resolve(executable)
            context.assets.open("linux-runtime/arm64/$asset").use { input ->
                val expectedSize = input.available().toLong()
                if (!target.isFile || target.length() != expectedSize) {
                    target.outputStream().buffered().use { output -> input.copyTo(output) }
                }
            }
            check(target.isFile && target.length() > 0L) { target.name }
            if (!target.setExecutable(true, false) && !target.canExecute()) {
                error("无法设置 Debian 运行组件权限：${target.name}")
            }
        }
        StudioLog.append("TERMINAL", "debian-runtime-host-ready bin=${binDirectory.absolutePath}", scope = "linux-runtime")
    }

    fun isReady(context: Context): Boolean {
        val bin = binDirectory(context)
        val rootfs = rootfs(context)
        return bin.resolve("proot").isFile &&
            bin.resolve("loader").isFile &&
            rootfs.resolve("usr/bin/env").isFile &&
            (rootfs.resolve("bin/bash").isFile || rootfs.resolve("usr/bin/bash").isFile)
    }

    /**
     * Maps the roots of enabled extensions to /opt/calnevia/<extension id> bind mounts inside the guest.
     */
    fun linuxExtensionMounts(context: Context): List<Pair<File, String>> {
        val repository = ExtensionRepository(context)
        val enabledRoots = (
            repository.enabledLinuxEnvironmentBinDirectories() +
                repository.enabledLinuxEnvironmentLibraryDirectories()
            )
            .map { it.parentFile }
            .distinctBy { it.canonicalFile.path }
        return enabledRoots.mapNotNull { directory ->
            val extensionId = directory.parentFile?.parentFile?.name ?: return@mapNotNull null
            directory to "/opt/calnevia/$extensionId"
        }
    }

    /**
     * Runs PRoot once and caches the result, keyed by the size of the PRoot binary.
     */
    fun probeProot(context: Context): ProotCapability? {
        if (!isReady(context)) return null
        val bin = binDirectory(context).canonicalFile
        val proot = bin.resolve("proot")
        val marker = root(context).resolve(".proot-probe")
        val identity = proot.length().toString()
        marker.takeIf(File::isFile)?.readText()?.split('|')?.let { cached ->
            if (cached.size == 2 && cached[0] == identity) {
                return runCatching { ProotCapability.valueOf(cached[1]) }.getOrNull()
            }
        }
        val rootfs = rootfs(context).canonicalFile
        val process = runCatching {
            ProcessBuilder(
                proot.absolutePath,
                "--rootfs=${rootfs.absolutePath}",
                "/usr/bin/env",
                "true",
            ).redirectErrorStream(true).apply {
                environment().putAll(
                    mapOf(
                        "HOME" to "/root",
                        "PROOT_LOADER" to bin.resolve("loader").absolutePath,
                        "PROOT_TMP_DIR" to root(context).resolve("tmp/proot").apply { mkdirs() }.absolutePath,
                        "LD_LIBRARY_PATH" to bin.absolutePath,
                        "PROOT_NO_SECCOMP" to "1",
                    ),
                )
            }.start()
        }.getOrNull() ?: return null
        // Read beside the wait, so a stalled probe is still killed after 30 seconds.
        var output = ""
        val outputReader = Thread {
            output = runCatching { process.inputStream.bufferedReader().use { it.readText() } }.getOrDefault("")
        }.apply { isDaemon = true; start() }
        val completed = runCatching { process.waitFor(30, TimeUnit.SECONDS) }.getOrDefault(false)
        if (!completed) {
            process.destroyForcibly()
            return null
        }
        outputReader.join()
        val capability = when {
            process.exitValue() == 0 -> ProotCapability.WORKS
            output.contains("ptrace") && output.contains("not implemented") -> ProotCapability.PTRACE_BLOCKED
            else -> ProotCapability.BROKEN
        }
        runCatching { marker.writeText("$identity|$capability") }
        StudioLog.append(
            "TERMINAL",
            "proot-probe status=$capability exit=${process.exitValue()} detail=${output.takeLast(400).replace('\n', ' ')}",
            scope = "linux-runtime",
        )
        return capability
    }

    fun status(context: Context): String {
        val bin = binDirectory(context)
        val rootfs = rootfs(context)
        return "distro=$DISTRIBUTION_ID hostRuntime=${bin.resolve("proot").isFile} " +
            "rootfs=${rootfs.isDirectory} env=${rootfs.resolve("usr/bin/env").isFile} " +
            "bash=${rootfs.resolve("bin/bash").isFile || rootfs.resolve("usr/bin/bash").isFile}"
    }

    data class InstallProgress(
        val stage: String,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long? = null,
    )

    fun install(context: Context, onProgress: (InstallProgress) -> Unit = {}): Result<Unit> = runCatching {
        check(!isReady(context)) { "" }
        prepareHostRuntime(context).getOrThrow()
        val archive = root(context).resolve("cache/images/$DISTRIBUTION_ID-rootfs.tar.xz")
        archive.parentFile?.mkdirs()
        val downloading = File(archive.path + ".part")
        if (!archive.isFile || archive.length() < 1_000_000L) {
            downloadRootfs(downloading, onProgress)
            check(downloading.isFile && downloading.length() > 1_000_000L) { "Debian rootfs 下载文件为空" }
            if (!downloading.renameTo(archive)) {
                downloading.copyTo(archive, overwrite = true)
                downloading.delete()
            }
        }
        onProgress(InstallProgress("解包 Debian rootfs", archive.length(), archive.length()))
        val setup = root(context).resolve("distros/$DISTRIBUTION_ID")
        val staging = setup.resolve(".rootfs-${System.currentTimeMillis()}")
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            extractRootfs(archive, staging, onProgress)
            val extractedRoot = normalizeRoot(staging)
            val target = setup.resolve("rootfs")
            target.deleteRecursively()
            if (!extractedRoot.renameTo(target) && !extractedRoot.copyRecursively(target)) error("")
            prepareGuestFiles(target)
            onProgress(InstallProgress("", archive.length(), archive.length()))
            StudioLog.append(
                "TERMINAL",
                "debian-runtime-installed distribution=$DISTRIBUTION_ID rootfs=${target.absolutePath} bytes=${targetSize(target)}",
                scope = "linux-runtime",
            )
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun prepareGuestFiles(
        rootfs: File,
        extensionMounts: List<Pair<File, String>> = emptyList(),
    ) {
        runCatching {
            val bashrc = rootfs.resolve("etc/calnevia-runtime/bashrc").apply { parentFile?.mkdirs() }
            val welcome = buildString {
                appendLine("export HOME=/root")
                appendLine("export TERM=\${TERM:-xterm-256color}")
                appendLine("export LANG=\${LANG:-C.UTF-8}")
                appendLine("export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin")
                appendLine("export PS1=\"\${CALNEVIA_PROJECT_NAME:-CalneVia} \$CALNEVIA_PROMPT_SYMBOL \"")
                appendLine("[ -f /etc/calnevia-runtime/extensions.sh ] && . /etc/calnevia-runtime/extensions.sh")
                appendLine("if [ -z \"\$CALNEVIA_WELCOME_SHOWN\" ]; then")
                appendLine("  export CALNEVIA_WELCOME_SHOWN=1")
                appendLine("  printf '\\033[1;36mCalneVia Studio Terminal\\033[0m\\n'")
                appendLine("  printf '工作目录：/workspace\\n'")
                appendLine("  printf '输入 help 查看常用命令。\\n\\n'")
                appendLine("fi")
                appendLine("help() {")
                appendLine("  printf '常用命令\\n  ls        查看文件\\n  cd DIR    切换目录\\n  pwd       查看当前位置\\n  clear     清空屏幕\\n  apt       管理 Debian 软件包\\n  exit      结束当前会话\\n'")
                appendLine("}")
            }
            if (!bashrc.isFile || bashrc.readText() != welcome) bashrc.writeText(welcome)
            val extensionEnvironment = rootfs.resolve("etc/calnevia-runtime/extensions.sh").apply { parentFile?.mkdirs() }
            val extensionBins = extensionMounts.mapNotNull { (mount, guestPath) ->
                mount.resolve("bin").takeIf { it.isDirectory }?.let { "$guestPath/bin" }
            }
            val extensionEnvironmentText = buildString {
                appendLine("# Generated by CalneVia; do not edit.")
                if (extensionBins.isNotEmpty()) {
                    appendLine("export PATH=\"\$PATH:${extensionBins.joinToString(":")}\"")
                }
            }
            if (!extensionEnvironment.isFile || extensionEnvironment.readText() != extensionEnvironmentText) {
                extensionEnvironment.writeText(extensionEnvironmentText)
            }
            val su = rootfs.resolve("usr/local/bin/su").apply { parentFile?.mkdirs() }
            val suReset = buildString {
                appendLine("#!/bin/bash")
                appendLine("                if [ \"\${CALNEVIA_ROOT_GRANTED:-0}\" != \"1\" ]; then")
                appendLine("                  echo \"Root 权限未授权，请先在设置中心申请权限。\" >&2")
                appendLine("                  exit 126")
                appendLine("                fi")
                appendLine("                if [ \"\$#\" -eq 0 ]; then")
                appendLine("                  export CALNEVIA_PROMPT_SYMBOL=\"#\"")
                appendLine("                  export PS1=\"\${CALNEVIA_PROJECT_NAME:-CalneVia} # \"")
                appendLine("                  exec /bin/bash --rcfile /etc/calnevia-runtime/bashrc -i")
                appendLine("                fi")
                appendLine("                if [ \"\$1\" = \"-c\" ]; then")
                appendLine("                  shift")
                appendLine("                  exec env CALNEVIA_PROMPT_SYMBOL=\"#\" /bin/bash -lc \"\$*\"")
                appendLine("                fi")
                appendLine("                exec /bin/bash \"\$@\"")
            }
            if (!su.isFile || su.readText() != suReset) su.writeText(suReset)
            su.setExecutable(true, false)
        }
    }

    private fun latestRootfsUrl(listingBase: String): String {
        val connection = URL(listingBase).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Wget/1.21")
        val listing = try {
            check(connection.responseCode == 200) { "目录列表不可用：HTTP ${connection.responseCode}" }
            connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
        val latestDirectory = Regex("")
            .findAll(listing)
            .map { it.groupValues[1] }
            .toSet()
            .maxOrNull()
            ?: error("目录列表中未找到 rootfs 构建目录")
        return listingBase + latestDirectory + ""
    }

    private fun downloadRootfs(partial: File, onProgress: (InstallProgress) -> Unit) {
        partial.parentFile?.mkdirs()
        var lastError: Exception? = null
        for (listingBase in ROOTFS_LISTINGS) {
            try {
                streamRootfs(latestRootfsUrl(listingBase), partial, onProgress)
                return
            } catch (error: Exception) {
                lastError = error
                partial.delete()
                StudioLog.append(
                    "SYSTEM",
                    "debian-rootfs-download-fail source=$listingBase error=${error.message}",
                    scope = "linux-runtime",
                )
            }
        }
        throw lastError ?: IllegalStateException("Debian rootfs 下载失败：无可用下载源")
    }

    private fun streamRootfs(url: String, partial: File, onProgress: (InstallProgress) -> Unit) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "CalneVia-Studio-DebianRuntime/2.0")
        try {
            check(connection.responseCode == 200) { "${connection.responseCode}" }
            val total = connection.contentLengthLong.takeIf { it > 0L }
            connection.inputStream.use { input ->
                var downloaded = 0L
                FileOutputStream(partial, false).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var lastMegabyte = -1L
                    var lastPublishedAt = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val megabyte = downloaded / 1_048_576
                        val now = SystemClock.elapsedRealtime()
                        if (megabyte != lastMegabyte || now - lastPublishedAt >= 250L) {
                            lastMegabyte = megabyte
                            lastPublishedAt = now
                            onProgress(InstallProgress("下载 Debian rootfs", downloaded, total))
                        }
                    }
                }
                check(downloaded > 0L) { "Debian rootfs 下载失败：内容为空" }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun extractRootfs(archive: File, destination: File, onProgress: (InstallProgress) -> Unit) {
        val canonicalDestination = destination.canonicalFile
        FileInputStream(archive).buffered().use { fileInput ->
            XZCompressorInputStream(fileInput).use { xzInput ->
                TarArchiveInputStream(xzInput).use { tar ->
                    var entries = 0L
                    while (true) {
                        val entry = tar.nextTarEntry ?: break
                        val relative = entry.name.replace('\\', '/').trimStart('/')
                        if (relative.isBlank() || relative.split('/').contains("..")) {
                            throw IllegalArgumentException("Debian rootfs 包含无效路径")
                        }
                        val output = File(canonicalDestination, relative).canonicalFile
                        require(
                            output.path == canonicalDestination.path ||
                                output.path.startsWith(canonicalDestination.path + File.separator),
                        ) {
                            "Debian rootfs 路径超出安装目录"
                        }
                        when {
                            entry.isDirectory -> output.mkdirs()
                            entry.isSymbolicLink -> {
                                output.parentFile?.mkdirs()
                                runCatching { Files.deleteIfExists(output.toPath()) }
                                Files.createSymbolicLink(output.toPath(), Paths.get(entry.linkName))
                            }
                            entry.isFile -> {
                                output.parentFile?.mkdirs()
                                output.outputStream().use { target -> tar.copyTo(target) }
                                output.setExecutable((entry.mode and 0b001_000_000) != 0, false)
                            }
                        }
                        entries += 1
                        if (entries % 250L == 0L) {
                            onProgress(InstallProgress("解包 Debian rootfs 条目 $entries"))
                        }
                    }
                    check(entries > 100L) { "" }
                }
            }
        }
    }

    private fun normalizeRoot(staging: File): File {
        if (staging.resolve("").isFile && staging.resolve("bin").isDirectory) return staging
        return staging.listFiles().orEmpty().firstOrNull { candidate ->
            candidate.isDirectory &&
                candidate.resolve("").isFile &&
                candidate.resolve("bin").isDirectory
        } ?: error("Debian rootfs 缺少 etc/os-release 或 bin 目录")
    }

    private fun targetSize(rootfs: File): Long = rootfs.walkTopDown()
        .filter(File::isFile)
        .sumOf(File::length)

    data class ShellSpec(
        val executable: File,
        val arguments: List<String>,
        val environment: Map<String, String>,
        val hostWorkingDirectory: File,
    )

    fun shell(context: Context, hostWorkingDirectory: File): ShellSpec? {
        val prepared = prepareHostRuntime(context)
        if (prepared.isFailure || !isReady(context)) {
            val reason = prepared.exceptionOrNull()?.message ?: "rootfs-not-installed"
            StudioLog.append(
                "TERMINAL",
                "debian-runtime-unavailable ${status(context)} reason=$reason",
                projectPath = hostWorkingDirectory.canonicalPath,
                scope = "linux-runtime",
            )
            return null
        }
        val rootfsDirectory = rootfs(context).canonicalFile
        val workingDirectory = hostWorkingDirectory.canonicalFile
        workingDirectory.mkdirs()
        check(workingDirectory.isDirectory && workingDirectory.canWrite()) {
            "工作目录不可写：${workingDirectory.absolutePath}"
        }
        val extensionMounts = linuxExtensionMounts(context)
        prepareGuestFiles(rootfsDirectory, extensionMounts)
        val binDirectory = binDirectory(context).canonicalFile
        val proot = binDirectory.resolve("proot")
        val tmpDirectory = root(context).resolve("tmp/proot").canonicalFile.apply { mkdirs() }
        check(tmpDirectory.isDirectory && tmpDirectory.canWrite()) {
            "PRoot 临时目录不可写：${tmpDirectory.absolutePath}"
        }
        val guestShell = if (rootfs(context).resolve("bin/bash").isFile) {
            "/bin/bash"
        } else {
            "/usr/bin/bash"
        }
        check(rootfs(context).resolve("usr/bin/env").isFile) {
            "Debian rootfs 缺少 /usr/bin/env：${rootfsDirectory.absolutePath}"
        }
        val granted = RootAccessManager.isGranted(context)
        val promptSymbol = if (granted) "#" else "$"
        val projectName = workingDirectory.name.ifBlank { "CalneVia" }
        val environment = mapOf(
            "HOME" to "/root",
            "TMPDIR" to "/tmp",
            "TERM" to "",
            "COLORTERM" to "truecolor",
            "LANG" to "C.UTF-8",
            "SHELL" to "/bin/bash",
            "PATH" to "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
            "CALNEVIA_ROOT_GRANTED" to if (granted) "1" else "0",
            "CALNEVIA_PROMPT_SYMBOL" to promptSymbol,
            "" to "$projectName $promptSymbol ",
            "CALNEVIA_PROJECT_NAME" to projectName,
            "PROOT_LOADER" to binDirectory.resolve("loader").absolutePath,
            "PROOT_TMP_DIR" to tmpDirectory.absolutePath,
            "LD_LIBRARY_PATH" to binDirectory.absolutePath,
            "PROOT_NO_SECCOMP" to "1",
        )
        val prootArguments = listOf(
            proot.absolutePath,
            "--rootfs=${rootfsDirectory.absolutePath}",
            "--change-id=0:0",
            "--bind=${workingDirectory.absolutePath}:/workspace",
            "--bind=/dev",
            "--bind=/proc",
            "",
        ) + extensionMounts.map { (mount, guestPath) ->
            "--bind=${mount.canonicalFile.absolutePath}:$guestPath"
        } + listOf(
            "--cwd=/workspace",
            "/usr/bin/env",
            "",
            "LD_LIBRARY_PATH",
            guestShell,
            "--rcfile",
            "/etc/calnevia-runtime/bashrc",
            "",
        )
        StudioLog.append(
            "TERMINAL",
            "debian-runtime-selected backend=proot-linux distro=$DISTRIBUTION_ID rootfs=${rootfsDirectory.absolutePath} host=${workingDirectory.absolutePath}",
            projectPath = workingDirectory.absolutePath,
            scope = "linux-runtime",
        )
        return ShellSpec(proot, prootArguments, environment, workingDirectory)
    }

    fun command(context: Context, hostWorkingDirectory: File, script: String): ShellSpec? {
        val shell = shell(context, hostWorkingDirectory) ?: return null
        val guestShell = if (rootfs(context).resolve("bin/bash").isFile) {
            "/bin/bash"
        } else {
            "/usr/bin/bash"
        }
        val prefix = shell.arguments.dropLast(7)
        return shell.copy(
            arguments = prefix + listOf(
                "/usr/bin/env",
                "",
                "LD_LIBRARY_PATH",
                guestShell,
                "",
                ". /etc/calnevia-runtime/extensions.sh >/dev/null 2>&1 || true; $script",
            ),
        )
    }

    private val ROOTFS_LISTINGS = listOf(
        "https://mirrors.tuna.tsinghua.edu.cn/lxc-images/images/debian/bookworm/arm64/default/",
        "https://mirrors.bfsu.edu.cn/lxc-images/images/debian/bookworm/arm64/default/",
        "https://images.linuxcontainers.org/images/debian/bookworm/arm64/default/",
    )
}
