/*
 * Turns byte chunks into text across calls without splitting a UTF-8 character: bytes of an
 * unfinished sequence at a chunk's end stay in pending and are prepended to the next chunk. finish
 * emits whatever remains and clears it.
 */
package com.pelvavo.mobile.runtime

class Utf8StreamDecoder {
    private var pending = ByteArray(0)

    fun decode(source: ByteArray, count: Int): String {
        if (count <= 0) return ""
        val bytes = ByteArray(pending.size + count)
        pending.copyInto(bytes)
        source.copyInto(bytes, destinationOffset = pending.size, startIndex = 0, endIndex = count)
        val incompleteSuffixLength = incompleteUtf8SuffixLength(bytes)
        val decodableLength = bytes.size - incompleteSuffixLength
        pending = if (incompleteSuffixLength == 0) ByteArray(0) else bytes.copyOfRange(decodableLength, bytes.size)
        return if (decodableLength == 0) "" else String(bytes, 0, decodableLength, Charsets.UTF_8)
    }

    fun finish(): String {
        val rest = String(pending, Charsets.UTF_8)
        pending = ByteArray(0)
        return rest
    }

    /**
     * Walks back over continuation bytes to the lead byte and compares the bytes present with the
     * length the lead announces. A three-byte lead followed by one continuation byte gives 2 held
     * bytes. If every byte is a continuation byte, up to 3 are held.
     */
    private fun incompleteUtf8SuffixLength(bytes: ByteArray): Int {
        if (bytes.isEmpty()) return 0
        var index = bytes.lastIndex
        while (index >= 0 && (bytes[index].toInt() and 0xC0) == 0x80) index--
        if (index < 0) return minOf(bytes.size, 3)
        val byte = bytes[index].toInt()
        val expectedLength = when {
            (byte and 0x80) == 0 -> 1
            (byte and 0xE0) == 0xC0 -> 2
            (byte and 0xF0) == 0xE0 -> 3
            (byte and 0xF8) == 0xF0 -> 4
            else -> 1
        }
        val suffixLength = bytes.size - index
        return if (suffixLength < expectedLength) suffixLength else 0
    }
}
