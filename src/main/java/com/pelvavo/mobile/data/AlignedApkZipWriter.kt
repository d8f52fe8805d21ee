/*
 * Writes a ZIP archive meant as an APK, passing it through a byte-counting stream so that the data
 * of the stored resources.arsc entry can start on a 4-byte file offset. Each public write opens
 * and closes its own entry, and close finishes the archive. alignmentExtra treats the current
 * count as the offset of the next local header, which holds because every earlier entry has
 * already been closed.
 */
package com.pelvavo.mobile.data

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AlignedApkZipWriter(
    output: File
) : Closeable {

    /**
     * Sits under the ZIP stream, so bytesWritten tracks how far into the archive the output has
     * reached.
     */
    private val countingOutput = CountingOutputStream(FileOutputStream(output))
    private val zip = ZipOutputStream(countingOutput)

    fun writeDirectory(name: String) {
        val entry = ZipEntry(name)
        zip.putNextEntry(entry)
        zip.closeEntry()
    }

    fun write(name: String, writer: (OutputStream) -> Unit) {
        zip.putNextEntry(ZipEntry(name))
        writer(zip)
        zip.closeEntry()
    }

    fun write(name: String, bytes: ByteArray) {
        // Only this exact name takes the stored, aligned path; every other byte array goes through
        // the ZIP stream's default compressed method.
        if (name == UNCOMPRESSED_RESOURCE_TABLE) {
            writeStoredAligned(
                name = name,
                bytes = bytes,
                alignment = RESOURCE_ALIGNMENT
            )
        } else {
            write(name) { output -> output.write(bytes) }
        }
    }

    override fun close() {
        zip.close()
    }

    private fun writeStoredAligned(
        name: String,
        bytes: ByteArray,
        alignment: Int
    ) {
        // A STORED entry needs its CRC and both sizes set before putNextEntry, because they are
        // written into the local header.
        val crc = CRC32().apply { update(bytes) }
        val entry = ZipEntry(name).apply {
            method = ZipEntry.STORED
            size = bytes.size.toLong()
            compressedSize = bytes.size.toLong()
            this.crc = crc.value
            extra = alignmentExtra(name, alignment)
        }
        zip.putNextEntry(entry)
        zip.write(bytes)
        zip.closeEntry()
    }

    private fun alignmentExtra(name: String, alignment: Int): ByteArray {
        val nameSize = name.toByteArray(Charsets.UTF_8).size

        // A ZIP local header is 30 bytes before this entry's name and extra field.
        // Compute the padding needed so the entry data begins on an alignment boundary.
        val fieldStart = countingOutput.bytesWritten + 30L + nameSize
        // Example: with 1001 bytes written and the 14-byte name, fieldStart is 1045 and padding is
        // 3. The extra field then takes 7 bytes, so the data starts at 1052, a multiple of 4. The
        // 4-byte field header keeps the data aligned because 4 is a multiple of
        // RESOURCE_ALIGNMENT.
        val padding = ((alignment - fieldStart % alignment) % alignment).toInt()
        if (padding == 0) return ByteArray(0)

        return ByteArray(padding + 4).apply {
            // Extra field ID 0xD935, followed by the padding length.
            this[0] = 0x35
            this[1] = 0xD9.toByte()
            this[2] = padding.toByte()
            this[3] = 0
        }
    }

    private class CountingOutputStream(
        private val output: OutputStream
    ) : OutputStream() {
        var bytesWritten: Long = 0
            private set

        override fun write(value: Int) {
            output.write(value)
            bytesWritten += 1
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            output.write(buffer, offset, length)
            bytesWritten += length
        }

        override fun flush() = output.flush()
        override fun close() = output.close()
    }

    private companion object {
        const val UNCOMPRESSED_RESOURCE_TABLE = "resources.arsc"
        const val RESOURCE_ALIGNMENT = 4
    }
}
