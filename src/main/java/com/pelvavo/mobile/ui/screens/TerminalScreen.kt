/*
 * Shows a full-screen embedded terminal that depends on a one-time setup step, plus an inline
 * prompt-style terminal field. TerminalScreen checks TerminalInitialization first and, until setup
 * is done, shows TerminalInitializationScreen. That screen runs the setup on an IO coroutine and
 * reports back through onComplete. Once setup is done, the view model's controller is attached to
 * a native TerminalView, drives the title and running badge through its state callback, and
 * receives input from an extra-keys bar; leaving composition stops and unhooks it.
 * InlineTerminalField splits a transcript into read-only history and an editable last line whose
 * leading text is protected, then passes finished lines through submitCurrent.
 */
package com.pelvavo.mobile.ui.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.ClearAll
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.runtime.TerminalInitialization
import com.pelvavo.mobile.runtime.TerminalInitializationMode
import com.pelvavo.mobile.runtime.TerminalInitializationProgress
import com.pelvavo.mobile.ui.components.SoftPanel
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioAccentSoft
import com.pelvavo.mobile.ui.theme.studioBackground
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioText
import com.termux.view.TerminalView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dark palette used only by the live terminal and its key bar; the initialization screen uses the
 * shared studio theme colors instead.
 */
private val TerminalCanvas = Color(0xFF0D0F12)
private val TerminalToolbar = Color(0xFF171A1F)
private val TerminalToolbarRaised = Color(0xFF20242B)
private val TerminalKeyBar = Color(0xFF15181D)
private val TerminalDivider = Color(0xFF2C323B)
private val TerminalPrimaryText = Color(0xFFF0F2F5)
private val TerminalSecondaryText = Color(0xFF9AA3B2)
private val TerminalBlue = Color(0xFF8AB4FF)

/**
 * Gates the live terminal behind initialization, then hosts the controller's TerminalView between
 * a toolbar and the extra-keys bar. In the code shown here, initialDirectory is used only as the
 * subtitle text.
 */
@Composable
fun TerminalScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    initialDirectory: File = WorkspacePaths.appRoot(),
) {
    // System back is intercepted and sent to onBack, so the caller decides where navigation goes.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The on-disk check runs once per composition lifetime because remember has no keys; after
    // that, only onComplete can flip this flag.
    var initialized by remember { mutableStateOf(TerminalInitialization.isInitialized(context)) }
    // Returning early means the controller, the state listener and the native view are not created
    // until setup reports completion.
    if (!initialized) {
        TerminalInitializationScreen(onComplete = { initialized = true })
        return
    }
    // Keyed on viewModel, so a different view model yields a new controller and re-runs the
    // DisposableEffect keyed on it.
    val controller = remember(viewModel) { viewModel.embeddedTerminal() }
    // Starts as true, so the badge reads as running until the controller's first callback says
    // otherwise.
    var running by remember { mutableStateOf(true) }
    var title by remember { mutableStateOf<String?>(null) }
    // Held in state so onDispose can detach exactly the view that the AndroidView factory
    // attached.
    var terminalView by remember { mutableStateOf<TerminalView?>(null) }
    // The listener copies liveness and title into Compose state. Teardown stops the controller,
    // then detaches the recorded view (skipped if the factory never ran), then clears the listener
    // and the view reference.
    DisposableEffect(controller) {
        controller.setOnStateChanged { live, terminalTitle ->
            running = live
            title = terminalTitle
        }
        onDispose {
            controller.stop()
            terminalView?.let(controller::detach)
            controller.setOnStateChanged(null)
            terminalView = null
        }
    }
    // Recolors the window's status and navigation bars to match the toolbar and key bar for as
    // long as this branch composes.
    TerminalSystemBars()
    // imePadding lifts the terminal and the key bar above the soft keyboard, so the extra keys
    // stay reachable while typing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TerminalCanvas)
            .imePadding(),
    ) {
        Column(modifier = Modifier.fillMaxWidth().background(TerminalToolbar)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = TerminalPrimaryText)
                }
                Column(modifier = Modifier.weight(1f).padding(start = 2.dp)) {
                    // Falls back to the fixed label when the controller has reported no title or
                    // only a blank one.
                    Text(
                        title?.takeIf(String::isNotBlank) ?: "CalneVia 终端",
                        color = TerminalPrimaryText,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        initialDirectory.absolutePath,
                        color = TerminalSecondaryText,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The badge colors and label depend only on running, which is updated by the
                // controller callback.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = if (running) Color(0xFF173B2C) else Color(0xFF3A2527),
                ) {
                    Text(
                        if (running) "运行中" else "已停止",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        color = if (running) Color(0xFF8BE0B7) else Color(0xFFFFAAA7),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Clearing is disabled while stopped, but restart stays enabled in either state,
                // so a stopped session can be started again.
                IconButton(onClick = controller::clear, modifier = Modifier.size(44.dp), enabled = running) {
                    Icon(Icons.Outlined.ClearAll, contentDescription = "清屏", tint = TerminalSecondaryText)
                }
                IconButton(onClick = controller::restart, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "重启", tint = TerminalBlue)
                }
            }
            HorizontalDivider(color = TerminalDivider)
        }
        // The factory runs once per AndroidView instance; it records the view and attaches it.
        // There is no update block, so recompositions never re-attach.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth().background(TerminalCanvas),
            factory = { viewContext ->
                TerminalView(viewContext, null).also { view ->
                    view.setBackgroundColor(TerminalCanvas.toArgb())
                    terminalView = view
                    controller.attach(view)
                }
            },
        )
        // Regular keys write their escape sequences through controller.write; CTRL-C goes through
        // the controller's dedicated sendControlC instead.
        TerminalExtraKeys(onKey = controller::write, onControlC = controller::sendControlC)
    }
}

/**
 * Runs terminal setup on demand and renders the progress reports it emits until one is complete,
 * which triggers onComplete.
 */
@Composable
fun TerminalInitializationScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the first report arrives. It is kept separate from running so the
    // placeholder step text appears between the button press and that first report.
    var progress by remember { mutableStateOf<TerminalInitializationProgress?>(null) }
    var running by remember { mutableStateOf(false) }
    // Only the log-expansion toggle is saveable; progress and running reset if this screen's state
    // is recreated.
    var detailsExpanded by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBackground)
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(34.dp))
            Surface(
                modifier = Modifier.size(68.dp),
                shape = MaterialTheme.shapes.medium,
                color = studioAccentSoft,
                border = BorderStroke(1.dp, studioBorder),
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Terminal, contentDescription = null, modifier = Modifier.size(34.dp), tint = studioAccent)
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("准备 CalneVia 终端", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "首次启动会准备本地终端组件和工作目录，完成后即可直接输入命令。",
                color = studioMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            SoftPanel(Modifier.fillMaxWidth()) {
                Column {
                    InitializationItem(Icons.Outlined.Storage, "私有工作目录", "用户主目录与项目默认起点")
                    HorizontalDivider(color = studioBorder)
                    InitializationItem(Icons.AutoMirrored.Outlined.Article, "嵌入式组件", "屏幕阅读器、字体与启动命令")
                }
            }
            // The progress block stays visible after a run ends with an error, because progress is
            // still non-null then.
            if (running || progress != null) {
                Spacer(Modifier.height(22.dp))
                Text(progress?.step ?: "正在准备...", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                // The lambda reads the latest report on each draw; it shows 0 until a report
                // exists.
                LinearProgressIndicator(
                    progress = { progress?.progress ?: 0f },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = studioAccent,
                    trackColor = studioAccentSoft,
                )
                Spacer(Modifier.height(7.dp))
                Text(progress?.detail ?: "", color = studioMuted, style = MaterialTheme.typography.bodySmall)
                progress?.error?.let { error ->
                    Text(error, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // The details toggle appears only when the latest report carries at least one log
                // line; the log text is joined one entry per line.
                progress?.logs?.takeIf { it.isNotEmpty() }?.let { logs ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { detailsExpanded = !detailsExpanded }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(19.dp), tint = studioMuted)
                        Text("初始化详情", modifier = Modifier.padding(start = 8.dp).weight(1f), color = studioMuted)
                        Text(if (detailsExpanded) "收起" else "展开", color = studioAccent)
                    }
                    if (detailsExpanded) {
                        Text(
                            logs.joinToString("\n"),
                            modifier = Modifier.fillMaxWidth().background(Color(0xFF101216)).padding(12.dp),
                            color = Color(0xFFD5DBE8),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // The early return in onClick guards against a second launch even though enabled
            // already reflects running. Resetting progress clears any earlier error, so the retry
            // label and error text disappear.
            Button(
                onClick = {
                    if (running) return@Button
                    running = true
                    progress = null
                    scope.launch(Dispatchers.IO) {
                        // The work runs on Dispatchers.IO. Each report is posted back through
                        // scope.launch, so state is written on the composition scope's dispatcher
                        // rather than the IO thread that delivered it.
                        TerminalInitialization.initialize(context, TerminalInitializationMode.DEBIAN) { value ->
                            scope.launch {
                                progress = value
                                // The spinner keeps running while a report is neither complete nor
                                // failed. For example, complete=false with error=null keeps the
                                // button disabled; any error re-enables it; complete=true also
                                // calls onComplete, and the parent then swaps in the terminal.
                                running = !value.complete && value.error == null
                                if (value.complete) onComplete()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !running,
                colors = ButtonDefaults.buttonColors(containerColor = studioAccent),
            ) {
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在初始化")
                } else {
                    // The retry label is chosen whenever the last report held an error; before any
                    // run, progress is null, so the start label shows.
                    Text(if (progress?.error == null) "开始初始化" else "重新初始化")
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("初始化仅写入应用私有目录，不会修改或删除项目文件。", color = studioMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * One static row in the setup checklist; the detail text is cut at two lines with an ellipsis.
 */
@Composable
private fun InitializationItem(icon: ImageVector, title: String, detail: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(23.dp), tint = studioAccent)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(detail, color = studioMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Horizontal bar of soft keys for input that touch keyboards usually lack; each tap sends its
 * sequence or, for CTRL-C, calls onControlC.
 */
@Composable
private fun TerminalExtraKeys(onKey: (String) -> Unit, onControlC: () -> Unit) {
    // Label-to-sequence pairs: escape, tab and carriage return for ENTER, plus standard ANSI
    // cursor and HOME/END sequences. The CTRL-C entry's sequence is never sent, because the click
    // handler routes that label to onControlC.
    val keys = listOf(
        "ESC" to "\u001b", "TAB" to "\t", "CTRL-C" to "",
        "HOME" to "\u001b[H", "↑" to "\u001b[A", "END" to "\u001b[F",
        "←" to "\u001b[D", "↓" to "\u001b[B", "→" to "\u001b[C", "ENTER" to "\r",
    )
    // horizontalScroll lets all ten keys stay usable on narrow screens instead of being squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TerminalKeyBar)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        keys.forEach { (label, sequence) ->
            Surface(
                modifier = Modifier.height(40.dp).defaultMinSize(minWidth = if (label == "CTRL-C") 78.dp else 58.dp).clickable {
                    if (label == "CTRL-C") onControlC() else onKey(sequence)
                },
                shape = MaterialTheme.shapes.small,
                color = TerminalToolbarRaised,
                contentColor = TerminalPrimaryText,
                border = BorderStroke(1.dp, TerminalDivider),
            ) {
                Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                    Text(label, color = TerminalPrimaryText, style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/**
 * Shows a transcript as selectable history followed by a single-line field holding the active
 * line, the prompt and the user's input. Only the input is editable. A Send action or an inserted
 * newline submits it through submitCurrent, and size changes are reported as rows and columns via
 * onResize.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InlineTerminalField(
    transcript: String,
    prompt: String,
    input: String,
    onInputChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onResize: (Int, Int) -> Unit = { _, _ -> },
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    textColor: Color = studioText,
    cursorColor: Color = studioAccent,
) {
    // Recomputed only when the transcript changes. For example, "ls\nfile.txt\n$ " splits into
    // history "ls\nfile.txt" and active line "$ ".
    val parts = remember(transcript) { splitTerminalTranscript(transcript) }
    // Everything before the user's text in the field. With the example above and an empty prompt,
    // editablePrefix is "$ ", and typing "pwd" makes the field read "$ pwd".
    val editablePrefix = parts.activeLine + prompt
    // Seeded once, with the cursor at the end; later external changes are synced by the
    // LaunchedEffect keyed on editablePrefix and input.
    var fieldValue by remember {
        mutableStateOf(TextFieldValue(editablePrefix + input, TextRange((editablePrefix + input).length)))
    }
    val scrollState = rememberScrollState()
    val bringIntoView = remember { BringIntoViewRequester() }
    var fieldIsFocused by remember { mutableStateOf(false) }
    val style = (if (compact) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium).copy(
        color = textColor,
        fontFamily = FontFamily.Monospace,
    )
    val textMeasurer = rememberTextMeasurer()
    // Measures one "M" in the monospace style to approximate a single cell; it is re-measured when
    // the style changes, such as a compact toggle.
    val cellSize = remember(textMeasurer, style) { textMeasurer.measure("M", style).size }
    // Replaces the field only when the parent's prefix plus input differs from what is shown, for
    // example after input is cleared or a new active line arrives. While the user types, the texts
    // already match, so the cursor position is kept.
    LaunchedEffect(editablePrefix, input) {
        val native = editablePrefix + input
        if (fieldValue.text != native) {
            fieldValue = TextFieldValue(native, TextRange(native.length))
        }
    }
    // Waits one frame so layout includes the new text and maxValue is updated before scrolling to
    // the bottom.
    LaunchedEffect(transcript) {
        withFrameNanos { }
        scrollState.animateScrollTo(scrollState.maxValue)
    }
    // After a frame, gaining focus asks enclosing scrollable containers to bring the field into
    // view.
    LaunchedEffect(fieldIsFocused) {
        if (fieldIsFocused) {
            withFrameNanos { }
            bringIntoView.bringIntoView()
        }
    }
    Column(
        modifier = modifier
            .onSizeChanged { size ->
                val rows = (size.height / cellSize.height).coerceIn(4, 120)
                val columns = (size.width / cellSize.width).coerceIn(20, 240)
                onResize(rows, columns)
            }
            .verticalScroll(scrollState)
            .padding(horizontal = 2.dp, vertical = 4.dp),
    ) {
        // Only the history is wrapped in a SelectionContainer, so past output can be copied while
        // the live line stays a plain editable field.
        if (parts.history.isNotEmpty()) {
            SelectionContainer {
                Text(parts.history, modifier = Modifier.fillMaxWidth(), style = style)
            }
        }
        // onValueChange drops any edit whose text no longer starts with editablePrefix, so
        // deletions cannot reach the prompt. Otherwise the selection is clamped to start no
        // earlier than the prefix end, and an IME composition is kept only when it lies after the
        // prefix.
        BasicTextField(
            value = fieldValue,
            onValueChange = { candidate ->
                // Edits that reach into the active line or prompt are ignored.
                if (!candidate.text.startsWith(editablePrefix)) return@BasicTextField
                val submitted = candidate.text.substring(editablePrefix.length)
                val newline = submitted.indexOfFirst { it == '\n' || it == '\r' }
                if (newline >= 0) {
                    // A newline or carriage return inside the new text, as from a paste, submits
                    // only the part before it. For example, "ls\npwd" submits "ls", and "pwd" is
                    // discarded when submitCurrent resets the field.
                    submitCurrent(editablePrefix, prompt, onInputChange, onSubmit, { fieldValue = it }, submitted.substring(0, newline))
                    return@BasicTextField
                }
                val clampedSelection = TextRange(
                    candidate.selection.start.coerceIn(editablePrefix.length, candidate.text.length),
                    candidate.selection.end.coerceIn(editablePrefix.length, candidate.text.length),
                )
                val composition = candidate.composition?.takeIf { range ->
                    range.start >= editablePrefix.length && range.end >= editablePrefix.length
                }
                fieldValue = candidate.copy(selection = clampedSelection, composition = composition)
                onInputChange(submitted)
            },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoView)
                .focusRequester(focusRequester)
                .onFocusChanged { fieldIsFocused = it.isFocused }
                .padding(vertical = 2.dp),
            textStyle = style,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = {
                submitCurrent(
                    editablePrefix,
                    prompt,
                    onInputChange,
                    onSubmit,
                    { fieldValue = it },
                    fieldValue.text.removePrefix(editablePrefix),
                )
            }),
            singleLine = true,
            cursorBrush = SolidColor(cursorColor),
        )
    }
}

/**
 * Normalizes CRLF and lone CR to LF, then splits at the last LF. For example, "a\r\nb\rc" becomes
 * history "a\nb" and active "c". Text without a newline is entirely active, and a trailing newline
 * leaves an empty active line.
 */
internal fun splitTerminalTranscript(value: String): TerminalTranscriptParts {
    // CRLF is replaced first; replacing lone CR first would turn each CRLF into two line breaks.
    val normalized = value.replace("\r\n", "\n").replace('\r', '\n')
    val separator = normalized.lastIndexOf('\n')
    return if (separator < 0) {
        TerminalTranscriptParts(history = "", activeLine = normalized)
    } else {
        TerminalTranscriptParts(
            history = normalized.substring(0, separator),
            activeLine = normalized.substring(separator + 1),
        )
    }
}

/**
 * A blank line is ignored when a prompt is shown but is still submitted when the prompt is empty.
 * Otherwise, the field is reset to just the prefix, the parent input is cleared, and the text is
 * handed to onSubmit.
 */
private fun submitCurrent(
    editablePrefix: String,
    prompt: String,
    onInputChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    setFieldValue: (TextFieldValue) -> Unit,
    submitted: String,
) {
    if (submitted.isBlank() && prompt.isNotEmpty()) return
    // The field is reset before the callbacks run, so the submitted text vanishes from the line
    // even if the parent leaves the transcript unchanged.
    setFieldValue(TextFieldValue(editablePrefix, TextRange(editablePrefix.length)))
    onInputChange("")
    onSubmit(submitted)
}

/**
 * Does nothing when the view's context is not itself an Activity or has no window; otherwise it
 * paints the bars dark after every composition.
 */
@Composable
private fun TerminalSystemBars() {
    val view = LocalView.current
    val activity = view.context as? Activity ?: return
    val window = activity.window ?: return
    val statusColor = TerminalToolbar.toArgb()
    val navigationColor = TerminalKeyBar.toArgb()
    SideEffect {
        window.statusBarColor = statusColor
        @Suppress("DEPRECATION")
        window.navigationBarColor = navigationColor
        // Marking both bars as not light makes the system draw light icons, which stay readable on
        // the dark toolbar colors.
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
}
