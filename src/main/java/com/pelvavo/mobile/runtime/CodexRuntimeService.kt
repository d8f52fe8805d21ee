/*
 * Runs an external command-line runtime as a child process of a bound Android service and relays
 * text between it and one Messenger client. Clients send start, stdin, stop and status messages,
 * and the handlers push blocking work onto a thread pool. processLock guards the process and stdin
 * fields so that starts, writes and stops never interleave. A start checks the configuration,
 * prepares the home, temp and bin directories and a TOML config, then launches the binary and
 * spawns two stream readers and an exit waiter. The destroying and stopping flags keep deliberate
 * shutdowns from being reported as errors.
 */
package com.pelvavo.mobile.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.system.Os
import com.pelvavo.mobile.data.ExtensionRepository
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URI
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONObject

class CodexRuntimeService : Service() {
  /**
   * A cached pool is used because every successful start leaves three tasks (two readers and the
   * waiter) blocked for the life of the process, so a small fixed pool could starve later writes.
   */
  private val executor = Executors.newCachedThreadPool()
  private val processLock = Any()
  @Volatile private var process: Process? = null
  @Volatile private var stdin: BufferedWriter? = null
  /**
   * Replaced by the replyTo of any incoming message, so only the most recent sender receives
   * events.
   */
  @Volatile private var client: Messenger? = null
  /**
   * Set only in onDestroy and never cleared.
   */
  @Volatile private var destroying = false
  /**
   * Set by stopRuntime and cleared at the start of the next run, so errors from a stopped process
   * are hidden but errors from a new run are not.
   */
  @Volatile private var stopping = false

  /**
   * Messages are handled one at a time on the main thread. MSG_STOP runs stopRuntime right here
   * and may wait on processLock while a start is still being set up.
   */
  private val incoming = Messenger(
    Handler(Looper.getMainLooper(), Handler.Callback { message ->
      message.replyTo?.let { client = it }
      when (message.what) {
        MSG_START -> startRuntime(message.data)
        MSG_STDIN -> writeLine(message.data.getString(KEY_LINE).orEmpty())
        MSG_STOP -> stopRuntime(force = true)
        MSG_STATUS -> {
          send(EVENT_STATUS, Bundle().apply {
            // Only reports whether the process is alive at this moment. After an exit or a stop
            // the field is null, so the answer is false.
            putBoolean(KEY_RUNNING, process?.isAlive == true)
          })
        }
        else -> return@Callback false
      }
      // Returning true marks the message handled. Unknown codes fall through to false.
      true
    })
  )

  override fun onBind(intent: Intent?): IBinder = incoming.binder

  override fun onDestroy() {
    // Set before the kill so that readers and the waiter, which fail or return once the process
    // dies, send neither errors nor EVENT_EXITED.
    destroying = true
    stopRuntime(force = true)
    // shutdownNow interrupts the pooled threads. The interrupt handlers below restore the flag.
    executor.shutdownNow()
    super.onDestroy()
  }

  private fun startRuntime(config: Bundle) {
    executor.execute {
      try {
        // The whole setup runs under the lock, so two concurrent starts cannot both pass the alive
        // check, and a write that arrives mid-setup waits until stdin exists.
        synchronized(processLock) {
          stopping = false
          if (process?.isAlive == true) {
            throw IllegalStateException("AI 运行环境已经启动")
          }
          if (Build.SUPPORTED_64_BIT_ABIS.none { abi -> abi == "" }) {
            throw IllegalStateException("")
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            throw IllegalStateException("请先授予 CalneVia Studio 所有文件访问权限")
          }
          val safeBaseUrl = normalizeBaseUrl(config.getString(KEY_BASE_URL).orEmpty())
          val safeApiKey = config.getString(KEY_API_KEY).orEmpty().trim()
          val safeModel = config.getString(KEY_MODEL).orEmpty().trim()
          val headers = parseHeaders(config.getString(KEY_CUSTOM_HEADERS).orEmpty())
          // canonicalFile resolves symlinks and ".." before the directory check.
          val safeCwd = File(config.getString(KEY_CWD).orEmpty()).canonicalFile
          check(!safeApiKey.isBlank()) { "" }
          check(safeModel.isNotBlank()) { "模型不能为空" }
          check(safeCwd.isDirectory) { "项目目录不存在：${safeCwd.absolutePath}" }

          val repository = ExtensionRepository(this)
          val codex = repository.requirePayload("calnevia.codex.runtime", "payload/bin/codex")
          val rg = repository.requirePayload("calnevia.codex.runtime", "payload/bin/rg")
          // The lib directory is a sibling of the binary's folder, for example payload/bin/codex
          // gives payload/lib.
          val libDir = File(codex.parentFile?.parentFile ?: throw IllegalStateException("AI 扩展目录不完整"), "lib")
          val home = File(filesDir, "codex/home").apply { mkdirs() }
          val codexHome = File(home, ".codex").apply { mkdirs() }
          val tmp = File(cacheDir, "codex").apply { mkdirs() }
          val bin = File(filesDir, "codex/bin").apply { mkdirs() }
          val gitConfig = File(codexHome, "gitconfig")
          // Written only when missing, so later edits to this file survive restarts.
          if (!gitConfig.isFile) gitConfig.writeText(DEFAULT_GIT_CONFIG, Charsets.UTF_8)
          ensureSymlink(rg, File(bin, ""))
          val environmentBins = repository.enabledEnvironmentBinDirectories()
          val environmentLibs = repository.enabledEnvironmentLibDirectories()
          // Rewritten on every start, so the values from the latest config Bundle always apply.
          writeConfig(File(codexHome, "config.toml"), safeBaseUrl, safeModel, headers)

          val builder = ProcessBuilder(codex.absolutePath, "app-server", "--listen", "stdio://")
            .directory(safeCwd)
            .redirectErrorStream(false)
          builder.environment().apply {
            put("HOME", home.absolutePath)
            put("CODEX_HOME", codexHome.absolutePath)
            put("TMPDIR", tmp.absolutePath)
            // Lookup order is the app bin directory, then the enabled environment bins, then the
            // system directories. The first match wins.
            put("PATH", (listOf(bin) + environmentBins).joinToString(":") { it.absolutePath } + ":/system/bin:/system/xbin")
            put("CODEX_SELF_EXE", codex.absolutePath)
            put("CODEX_MANAGED_BY_NPM", "1")
            put("GIT_CONFIG_NOSYSTEM", "1")
            put("GIT_CONFIG_GLOBAL", gitConfig.absolutePath)
            put("LD_LIBRARY_PATH", (listOf(libDir) + environmentLibs).joinToString(":") { it.absolutePath })
            // The key reaches the child only through the environment. The config names this
            // variable through env_key.
            put("OPENAI_API_KEY", safeApiKey)
          }

          val started = builder.start()
          // process and stdin are published while the lock is still held, before any reader or
          // write can use them.
          process = started
          stdin = started.outputStream.bufferedWriter()
          startForeground(NOTIFICATION_ID, runtimeNotification())
          readLines(started.inputStream, EVENT_STDOUT, MAX_STDOUT_LINE)
          readLines(started.errorStream, EVENT_STDERR, MAX_STDERR_LINE)
          // Waits for the process to exit and reports its exit code.
          executor.execute {
            try {
              val code = started.waitFor()
              synchronized(processLock) {
                // This identity check stops a waiter from an earlier run from clearing a process
                // that a later start has stored.
                if (process === started) {
                  process = null
                  stdin = null
                }
              }
              if (!destroying) {
                send(EVENT_EXITED, Bundle().apply { putInt(KEY_CODE, code) })
                stopForeground(STOP_FOREGROUND_REMOVE)
              }
            } catch (interrupted: InterruptedException) {
              Thread.currentThread().interrupt()
            } catch (error: Throwable) {
              if (!destroying && !stopping) {
                send(EVENT_ERROR, Bundle().apply { putString(KEY_MESSAGE, error.message ?: error.javaClass.simpleName) })
              }
            }
          }
          send(EVENT_STARTED, Bundle().apply {
            putInt(KEY_PROTOCOL_VERSION, PROTOCOL_VERSION)
            // Echoes the sandbox_mode value written into config.toml.
            putString(KEY_SANDBOX_VALUE, "danger-full-access")
          })
        }
      } catch (error: Throwable) {
        // Catches failures from validation, URI parsing, payload lookup, symlink creation and
        // process launch, and sends them as one error event.
        send(EVENT_ERROR, Bundle().apply { putString(KEY_MESSAGE, error.message ?: error.javaClass.simpleName) })
      }
    }
  }

  private fun writeLine(line: String) {
    // Blank lines are dropped without any event.
    if (line.isBlank()) return
    executor.execute {
      try {
        // Holding the lock keeps concurrent lines from interleaving and keeps stopRuntime from
        // closing the writer mid-line. The newline ends each message on the stdio channel.
        synchronized(processLock) {
          val output = stdin ?: throw IllegalStateException("AI 运行环境尚未启动")
          output.write(line)
          output.newLine()
          output.flush()
        }
      } catch (error: Throwable) {
        send(EVENT_ERROR, Bundle().apply { putString(KEY_MESSAGE, error.message) })
      }
    }
  }

  private fun stopRuntime(force: Boolean) {
    // This runs on the caller's thread. Closing stdin first gives the child EOF. Then destroy is
    // called, and destroyForcibly too when force is set.
    synchronized(processLock) {
      stopping = true
      runCatching { stdin?.close() }
      runCatching { process?.destroy() }
      if (force) runCatching { process?.destroyForcibly() }
      stdin = null
      process = null
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  /**
   * Reads in 4096-char chunks instead of readLine so that one huge line cannot grow without bound.
   * For stdout, a 3,000,000-char line sends its first 2,097,152 chars and drops the rest up to the
   * newline.
   */
  private fun readLines(input: InputStream, event: Int, maximum: Int) {
    executor.execute {
      try {
        input.reader(Charsets.UTF_8).use { reader ->
          val buffer = CharArray(4096)
          val line = StringBuilder()
          // Characters beyond the limit are dropped until the next newline.
          var discarding = false
          while (true) {
            val count = reader.read(buffer)
            if (count < 0) break
            for (index in 0 until count) {
              val value = buffer[index]
              if (value == '\n') {
                send(event, Bundle().apply { putString(KEY_LINE, line.toString().trimEnd(*charArrayOf())) })
                line.clear()
                discarding = false
              } else if (!discarding) {
                if (line.length < maximum) {
                  line.append(value)
                } else {
                  discarding = true
                }
              }
            }
          }
          // Text left over at EOF without a final newline is still sent as a last line.
          if (line.isNotEmpty()) send(event, Bundle().apply { putString(KEY_LINE, line.toString().trimEnd(*charArrayOf())) })
        }
      } catch (error: InterruptedIOException) {
        // Killing the process closes its pipes, so failures during a stop or destroy are expected
        // and not reported.
        if (!destroying && !stopping) sendStreamError(event, error)
        Thread.currentThread().interrupt()
      } catch (error: IOException) {
        if (!destroying && !stopping) sendStreamError(event, error)
      } catch (error: Throwable) {
        if (!destroying && !stopping) sendStreamError(event, error)
      }
    }
  }

  private fun sendStreamError(event: Int, failure: Throwable) {
    send(EVENT_ERROR, Bundle().apply {
      putString(KEY_MESSAGE, "AI 输出流异常：${failure.message ?: failure.javaClass.simpleName}")
      // KEY_CODE carries the stream's event code, 101 or 102, so the client can tell which stream
      // failed.
      putInt(KEY_CODE, event)
    })
  }

  private fun normalizeBaseUrl(value: String): String {
    val url = value.trim().trimEnd(*charArrayOf())
    val uri = URI(url)
    val scheme = uri.scheme
    if (scheme != "https" && scheme != "http") throw IllegalStateException("Base URL 必须使用 HTTP 或 HTTPS")
    if (uri.host.isNullOrBlank()) throw IllegalStateException("Base URL 无效")
    return url
  }

  private fun writeConfig(file: File, baseUrl: String, model: String, customHeaders: Map<String, String>) {
    // Headers form a single-line TOML inline table. An empty map omits the line entirely.
    val headersLine = if (customHeaders.isEmpty()) "" else {
      "http_headers = { " + customHeaders.entries.joinToString(", ") { "${toml(it.key)} = ${toml(it.value)}" } + " }\n"
    }
    file.writeText(
      """
            model = ${toml(model)}
            model_provider = "calnevia_custom"
            approval_policy = "never"
            sandbox_mode = "danger-full-access"

            [model_providers.calnevia_custom]
            name = "CalneVia Custom API"
            base_url = ${toml(baseUrl)}
            env_key = "OPENAI_API_KEY"
            wire_api = "responses"
            $headersLine""".trimIndent() + "\n",
      Charsets.UTF_8
    )
  }

  /**
   * Malformed JSON yields an empty map. optString converts non-string values to text, and blank
   * keys or values are dropped, so {"A":" 1 ","B":""} gives {A=1}.
   */
  private fun parseHeaders(value: String): Map<String, String> {
    return runCatching {
      JSONObject(value).let { json ->
        buildMap {
          val keys = json.keys()
          while (keys.hasNext()) {
            val key = keys.next()
            val headerValue = json.optString(key).trim()
            if (key.isNotBlank() && headerValue.isNotBlank()) put(key, headerValue)
          }
        }
      }
    }.getOrDefault(emptyMap())
  }

  /**
   * Wraps the value in double quotes and escapes quotes and backslashes, so a"b becomes "a\"b".
   */
  private fun toml(value: String): String = buildString {
    append('"')
    for (character in value) {
      when (character) {
        '"' -> append("\\\"")
        '\\' -> append("\\\\")
        '\n' -> append("")
        '\r' -> append("")
        '\t' -> append("")
        else -> append(character)
      }
    }
    append('"')
  }

  private fun ensureSymlink(source: File, target: File) {
    // readlink fails when the target is missing or is not a symlink. The result is then null, and
    // the link is recreated. A failing symlink call throws and aborts the start.
    val existing = runCatching { Os.readlink(target.absolutePath) }.getOrNull()
    if (existing == source.absolutePath) return
    target.delete()
    Os.symlink(source.absolutePath, target.absolutePath)
  }

  private fun runtimeNotification(): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    // Creating a channel whose ID already exists is allowed by the platform, so this can run on
    // every start.
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "", NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("CalneVia AI")
      .setContentText("正在处理项目任务")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .build()
  }

  /**
   * All failures, including a missing client, are swallowed, so events sent with no client bound
   * are lost.
   */
  private fun send(event: Int, data: Bundle = Bundle.EMPTY) {
    runCatching {
      client?.send(Message.obtain(null, event).apply { this.data = data })
    }
  }

  companion object {
    const val BIND_ACTION = "com.pelvavo.mobile.runtime.codex.BIND"
    /**
     * Sent to the client in EVENT_STARTED.
     */
    const val PROTOCOL_VERSION = 1
    const val MSG_START = 1
    const val MSG_STDIN = 2
    const val MSG_STOP = 3
    const val MSG_STATUS = 4
    const val EVENT_STARTED = 100
    const val EVENT_STDOUT = 101
    const val EVENT_STDERR = 102
    const val EVENT_EXITED = 103
    const val EVENT_ERROR = 104
    const val EVENT_STATUS = 105
    const val KEY_PROTOCOL_VERSION = "protocol_version"
    const val KEY_BASE_URL = "base_url"
    const val KEY_API_KEY = "api_key"
    const val KEY_CUSTOM_HEADERS = "custom_headers"
    const val KEY_MODEL = "model"
    const val KEY_CWD = ""
    const val KEY_SANDBOX_VALUE = "sandbox_value"
    const val KEY_LINE = "line"
    const val KEY_CODE = "code"
    const val KEY_MESSAGE = "message"
    const val KEY_RUNNING = "running"
    /**
     * Limits count chars, not bytes: 2,097,152 for stdout and 65,536 for stderr.
     */
    private const val MAX_STDOUT_LINE = 2 * 1024 * 1024
    private const val MAX_STDERR_LINE = 64 * 1024
    private const val CHANNEL_ID = "calnevia_codex_runtime"
    private const val NOTIFICATION_ID = 5201
    /**
     * safe.directory = * turns off git's repository ownership check for every path. autocrlf =
     * false leaves line endings untouched.
     */
    private const val DEFAULT_GIT_CONFIG = "[init]\n    defaultBranch = main\n[core]\n    autocrlf = false\n[safe]\n    directory = *\n"
  }
}
