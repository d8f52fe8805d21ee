// Stand-in for Termux's terminal-view (com.termux.view.TerminalView), which no Maven registry serves.
package com.termux.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * Shows the transcript text that a controller hands it (the last lines that fit, bottom-aligned)
 * and forwards typed keys to [onKeyInput] as the bytes a terminal keyboard sends.
 */
class TerminalView(context: Context, attributes: AttributeSet?) : View(context, attributes) {
    /** Receives typed text: characters, "\r" for Enter, "\u007f" for Backspace. */
    var onKeyInput: ((String) -> Unit)? = null

    private var transcript: String = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xF0, 0xF2, 0xF5)
        typeface = Typeface.MONOSPACE
        textSize = 14f * resources.displayMetrics.scaledDensity
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /** Replaces the shown text with [text]. */
    fun showTranscript(text: String) {
        transcript = text
        contentDescription = text
        invalidate()
    }

    /**
     * Draws the raw transcript lines in one colour, with no cursor or scrollback. Termux's
     * TerminalView instead draws the screen of an attached session's emulator, with its colours
     * and cursor.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val lineHeight = paint.fontSpacing
        val padding = 8f * resources.displayMetrics.density
        val lines = transcript.split('\n')
        val fitting = ((height - padding * 2) / lineHeight).toInt().coerceAtLeast(1)
        var y = padding - paint.ascent()
        lines.takeLast(fitting).forEach { line ->
            canvas.drawText(line, padding, y, paint)
            y += lineHeight
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            requestFocus()
            context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_NULL
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                onKeyInput?.invoke(text.toString().replace('\n', '\r'))
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength.coerceAtLeast(1)) { onKeyInput?.invoke("\u007f") }
                return true
            }
        }
    }

    /**
     * Only these four keys and printable characters are sent on. Arrow and function keys go to
     * View, whereas Termux's view sends terminal escape sequences for them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val input = when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "\r"
            KeyEvent.KEYCODE_DEL -> "\u007f"
            KeyEvent.KEYCODE_TAB -> "\t"
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            else -> event.unicodeChar.takeIf { it != 0 }?.let { String(Character.toChars(it)) }
        } ?: return super.onKeyDown(keyCode, event)
        onKeyInput?.invoke(input)
        return true
    }
}
