/*
 * Checks runtime helpers one by one under Robolectric. The layout parser turns a Lua table source
 * into a tree of AndLuaLayoutNode and reports broken input as IllegalArgumentException with fixed
 * messages. The shell prompt filter, the chunk spacing filter and the UTF-8 decoder are stateful
 * streams fed chunk by chunk. Each may hold back a tail until more input arrives, and finish or
 * reset ends that state. The guard test builds plain activities launched with two URI schemes,
 * then runs the signature check against the test application's context.
 */
package com.pelvavo.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.mirono.RuntimeIntegrityGuard
import com.pelvavo.mobile.runtime.AndLuaLayoutNode
import com.pelvavo.mobile.runtime.AndLuaLayoutParser
import com.pelvavo.mobile.runtime.ShellPromptOutputFilter
import com.pelvavo.mobile.runtime.TerminalChunkSpacingFilter
import com.pelvavo.mobile.runtime.Utf8StreamDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules under the terminal and the Lua preview: layout parsing, output filters, UTF-8 decoding, the runtime guard. */
@RunWith(RobolectricTestRunner::class)
class TerminalRulesTest {
    @Test
    fun layoutParsesAndBrokenLayoutsReportTheirError() {
        // The source mixes a comment, both quote styles, both ";" and "," as separators, a bare
        // identifier value (title), and a "--" inside a bare value that stays part of it.
        val layout = """
            return {
              LinearLayout; -- the root
              orientation = "vertical", layout_width = 'fill';
              { TextView, id = title, text = "a\"b\n" },
              { Button, text = a--b },
            }
        """.trimIndent()
        assertEquals(
            AndLuaLayoutNode(
                "LinearLayout",
                mapOf("orientation" to "vertical", "layout_width" to "fill"),
                listOf(
                    AndLuaLayoutNode("TextView", mapOf("id" to "title", "text" to "a\"b\n"), emptyList()),
                    AndLuaLayoutNode("Button", mapOf("text" to "a--b"), emptyList()),
                ),
            ),
            AndLuaLayoutParser().parse(layout),
        )
        // Returns only the exception's message, so each line below pins one exact message.
        fun error(source: String) = assertThrows(IllegalArgumentException::class.java) { AndLuaLayoutParser().parse(source) }.message
        assertEquals("layout.aly is missing a closing brace", error("{LinearLayout, {TextView}"))
        assertEquals("layout.aly contains an unterminated string", error("{TextView, text=\"open}"))
        assertEquals("layout.aly has an unnamed value: Button", error("{TextView, Button}"))
        // The table's first item is a named field, so it has no view type.
        assertEquals("layout.aly table is missing its view type", error("{text=\"x\"}"))
        // A second top-level table after the root counts as extra content.
        assertEquals("layout.aly contains unexpected content", error("{TextView} {Button}"))
        assertEquals("layout.aly expected VALUE but found }", error("{TextView, text=}"))
    }

    @Test
    fun shellPromptFilterFoldsAndroidPromptsAcrossChunks() {
        val filter = ShellPromptOutputFilter()
        // A prompt prefix split across chunks is held back until its line is whole.
        assertEquals("done\n", filter.accept("done\n/sto"))
        // The held "/sto" joins this chunk to form a prompt, which is still held because its line
        // has not ended.
        assertEquals("", filter.accept("rage/emulated/0/p $ "))
        // The line ending completes the prompt, which comes out folded to "$ " and a newline.
        assertEquals("$ \n", filter.accept("\r\n"))
        // A prompt with "#" followed by text on the same line: the prompt is dropped and the text
        // is kept.
        assertEquals("ls output\n", filter.accept("/sdcard/p # ls output\n"))
        // A path in the middle of a line, or a whole line with no prompt sign (pwd's output), is output.
        assertEquals("see /sdcard/x $ y\n", filter.accept("see /sdcard/x $ y\n"))
        assertEquals("/storage/emulated/0/CalneVia Studio\n", filter.accept("/storage/emulated/0/CalneVia Studio\n"))
        // What is still held is flushed by finish().
        assertEquals("", filter.accept("/data/data/app"))
        assertEquals("/data/data/app", filter.finish())

        // With suppression on, a whole prompt line gives nothing, and so does a half prompt
        // flushed by finish.
        val quiet = ShellPromptOutputFilter(suppressDuplicatePrompt = true)
        assertEquals("", quiet.accept("/storage/emulated/0/p $ \n"))
        assertEquals("", quiet.accept("/sdcard/half $"))
        assertEquals("", quiet.finish())
    }

    @Test
    fun chunkSpacingCollapsesBlankLinesAcrossChunks() {
        val filter = TerminalChunkSpacingFilter()
        // CRLF pairs become newlines and the run of line breaks collapses, so "a" and "b" come out
        // one line apart; the trailing "\r" is held.
        assertEquals("a\nb\n", filter.accept("a\r\n\r\n\nb\r"))
        // The held "\r" and both newlines add nothing, because the output already ends in a
        // newline.
        assertEquals("c", filter.accept("\n\nc"))
        assertEquals("", filter.accept(""))
        // A lone "\r" before text counts as one line break.
        assertEquals("\nd", filter.accept("\rd"))
        filter.reset()
        // After reset the filter no longer knows that the output ended in a newline, so one of the
        // two breaks is emitted.
        assertEquals("\ne", filter.accept("\n\ne"))
    }

    @Test
    fun utf8DecoderHoldsSplitCharactersUntilTheyAreWhole() {
        val decoder = Utf8StreamDecoder()
        val text = "a中😀".toByteArray(Charsets.UTF_8) // 1 + 3 + 4 bytes
        // The second argument is the count of bytes to read. Three bytes are "a" plus two of 中's
        // three bytes, and the incomplete pair is held.
        assertEquals("a", decoder.decode(text.copyOfRange(0, 3), 3))
        assertEquals("中", decoder.decode(text.copyOfRange(3, 6), 3))
        assertEquals("", decoder.decode(text.copyOfRange(6, 7), 1))
        // With a count of 1 only the emoji's last byte is read, and the trailing 9s are ignored;
        // the held three bytes complete the character.
        assertEquals("😀", decoder.decode(text.copyOfRange(7, 8) + byteArrayOf(9, 9), 1))
        // A count of 0 reads nothing, so the decoder holds nothing.
        assertEquals("", decoder.decode(byteArrayOf(0xE4.toByte()), 0))
        assertEquals("", decoder.decode(byteArrayOf(0xE4.toByte()), 1))
        // finish turns the held incomplete sequence into one replacement character; the second
        // finish has nothing left.
        assertEquals("\uFFFD", decoder.finish())
        assertEquals("", decoder.finish())
    }

    @Test
    fun runtimeGuardChecksOnlyProtectedLaunchesAndRefusesAnUnsignedApp() {
        fun launchedWith(uri: String) =
            Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get()
        // Only the calnevia-runtime scheme marks a protected launch, and calnevia-preview does
        // not.
        assertTrue(RuntimeIntegrityGuard.isProtectedActivity(launchedWith("calnevia-runtime:/data/app/main.lua")))
        assertFalse(RuntimeIntegrityGuard.isProtectedActivity(launchedWith("calnevia-preview:/sdcard/p/main.lua")))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The test application's signature does not pass the guard's comparison, so verifyOrThrow
        // throws.
        val error = assertThrows(SecurityException::class.java) { RuntimeIntegrityGuard.verifyOrThrow(context) }
        assertEquals("CalneVia runtime integrity check failed: APK signature mismatch", error.message)
    }
}
