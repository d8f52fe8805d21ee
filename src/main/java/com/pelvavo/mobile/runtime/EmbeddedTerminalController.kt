package com.pelvavo.mobile.runtime

import android.content.Context
import com.pelvavo.mobile.data.ExtensionRepository
import com.termux.view.TerminalView
import java.io.File

/**
 * The full-screen terminal: one [InteractiveTerminalSession] (a persistent shell, in pipe mode when
 * the native PTY is missing) shown in a [TerminalView]. Keys typed in the view or on the extra key
 * bar arrive through [write]; a line is handed to the session on Enter. The transcript lives here,
 * so a view attached later shows what came before. Everything runs on the main thread, where the
 * session posts its output and state.
 */
class EmbeddedTerminalController(
    private val appContext: Context,
    private val extensions: ExtensionRepository,
    private val workingDirectory: File,
    private val executionRoot: File,
) {
    /** Reports (live, title): live while a session is open, title the running command or null. */
    @set:JvmName("assignOnStateChanged")
    var onStateChanged: ((Boolean, String?) -> Unit)? = null

    private var session: InteractiveTerminalSession? = null
    private var view: TerminalView? = null
    private val transcript = StringBuilder()
    private val line = StringBuilder()
    private var runningCommand: String? = null
    private var lastSubmitted: String? = null
    private var awaitingStartupPrompt = false
    private val prompt = "${workingDirectory.name.ifBlank { "CalneVia" }} $ "

    fun setOnStateChanged(callback: ((Boolean, String?) -> Unit)?) {
        onStateChanged = callback
    }

    fun attach(view: TerminalView) {
        this.view = view
        view.onKeyInput = ::write
        if (session == null) start()
        render()
        reportState()
    }

    fun detach(view: TerminalView) {
        if (this.view !== view) return
        view.onKeyInput = null
        this.view = null
    }

    /** Typed input: printable text joins the line, "\r"/"\n" submits it, DEL/BS erase, ^C interrupts. */
    fun write(text: String) {
        if (session == null) start()
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                char == '\r' || char == '\n' -> submitLine()
                char == '\u007f' || char == '\b' -> if (line.isNotEmpty()) line.setLength(line.length - 1)
                char == '\u0003' -> sendControlC()
                // Cursor and function keys (ESC sequences) have no meaning for a line-based shell.
                char == '\u001b' -> {
                    index += 1
                    if (index < text.length && text[index] == '[') {
                        while (index + 1 < text.length && text[index + 1] !in '@'..'~') index += 1
                        index += 1
                    }
                }
                char == '\t' || !char.isISOControl() -> line.append(char)
            }
            index += 1
        }
        render()
    }

    fun sendControlC() {
        line.setLength(0)
        appendTranscript("^C\n")
        session?.interrupt()
        render()
    }

    fun clear() {
        transcript.setLength(0)
        if (runningCommand == null) transcript.append(prompt)
        render()
    }

    fun restart() {
        closeSession()
        transcript.setLength(0)
        line.setLength(0)
        start()
        render()
        reportState()
    }

    fun stop() {
        closeSession()
        line.setLength(0)
        reportState()
    }

    private fun start() {
        awaitingStartupPrompt = true
        runningCommand = null
        session = InteractiveTerminalSession(
            appContext = appContext,
            extensions = extensions,
            initialDirectory = workingDirectory,
            executionRoot = executionRoot,
            onOutput = ::onSessionOutput,
            onState = ::onSessionState,
        )
        if (transcript.isEmpty() || transcript.endsWith("\n")) transcript.append(prompt)
    }

    private fun closeSession() {
        session?.close()
        session = null
        runningCommand = null
    }

    private fun submitLine() {
        val command = line.toString()
        line.setLength(0)
        lastSubmitted = command.trim()
        appendTranscript(command + "\n")
        val accepted = session?.submit(command) == true
        if (!accepted) {
            appendTranscript(prompt)
        }
    }

    private fun onSessionOutput(output: String) {
        // The shell's first prompt repeats the one already shown before the first command.
        if (awaitingStartupPrompt && output == prompt) {
            awaitingStartupPrompt = false
            return
        }
        appendTranscript(output)
        render()
    }

    private fun onSessionState(state: InteractiveTerminalState) {
        runningCommand = if (state.running) lastSubmitted else null
        if (!state.running) awaitingStartupPrompt = false
        reportState()
    }

    private fun appendTranscript(text: String) {
        transcript.append(text)
        if (transcript.length > MAX_TRANSCRIPT_CHARS) {
            transcript.delete(0, transcript.length - MAX_TRANSCRIPT_CHARS)
        }
    }

    private fun render() {
        view?.showTranscript(transcript.toString() + line)
    }

    private fun reportState() {
        onStateChanged?.invoke(session != null, runningCommand?.takeIf(String::isNotBlank))
    }

    private companion object {
        const val MAX_TRANSCRIPT_CHARS = 65_536
    }
}
