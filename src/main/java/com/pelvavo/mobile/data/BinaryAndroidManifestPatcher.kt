/*
 * Rewrites a compiled binary Android manifest, swapping template strings for new values and
 * adjusting a few numeric attributes. patch checks the XML chunk header and reads the string pool
 * that must follow it. It re-encodes the pool with replacements in the same UTF-8 or UTF-16 form
 * and splices it between the original header and the untouched chunks. It then fixes the total
 * size and runs two chunk walks over the result: an optional removal of uses-permission elements,
 * then in-place overwriting of SDK and version attributes. Both walks start right after the new
 * pool and resolve names through the replaced string list, so each string must keep its original
 * index.
 */
package com.pelvavo.mobile.data

import java.io.ByteArrayOutputStream
import java.io.IOException

internal object BinaryAndroidManifestPatcher {

    @Throws(IOException::class)
    fun patch(
        source: ByteArray,
        packageName: String,
        applicationName: String,
        minSdk: Int = 26,
        targetSdk: Int = 36,
        templatePackageName: String = "com.calnevia.runtime",
        templateApplicationName: String = "CalneVia Runtime",
        templateLauncherActivity: String? = null,
        launcherActivity: String? = null,
        templateSigningDigest: String = "CALNEVIA_SIGNING_CERT_SHA256",
        signingDigest: String? = null,
        versionCode: Int? = null,
        templateVersionName: String = "1.0",
        versionName: String? = null,
        requestedPermissions: Set<String>? = null,
    ): ByteArray {
        // A chunk header holds the type as u16 at 0, the header size as u16 at 2 and the total
        // size as i32 at 4. The pool is expected directly after the XML header, so its offset
        // equals the header size.
        require(u16(source, 0) == XML_TYPE) { "APK 模板的 AndroidManifest.xml 格式无效" }
        val xmlHeaderSize = u16(source, 2)
        val poolOffset = xmlHeaderSize
        require(u16(source, poolOffset) == STRING_POOL_TYPE) { "APK 模板缺少字符串池" }
        val oldPoolSize = i32(source, poolOffset + 4)
        val pool = readStringPool(source, poolOffset)
        // The mapping keeps one entry per original index in the same order, so every index stored
        // in elements and attributes still points at its counterpart. Branches are tried in order
        // on whole-string equality, so if two template values are equal the earlier branch wins; a
        // null templateLauncherActivity never matches.
        val replacedStrings = pool.values.map { value ->
            when (value) {
                templatePackageName -> packageName
                templateApplicationName -> applicationName
                templateLauncherActivity -> launcherActivity ?: value
                templateSigningDigest -> signingDigest ?: value
                templateVersionName -> versionName ?: value
                "$templatePackageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" -> "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
                "$templatePackageName.androidx-startup" -> "$packageName.androidx-startup"
                else -> value
            }
        }
        val newPool = writeStringPool(source, poolOffset, oldPoolSize, pool, replacedStrings)
        // The output is the bytes before the pool, then the new pool, then everything after the
        // old pool copied verbatim.
        val xml = ByteArrayOutputStream(source.size - oldPoolSize + newPool.size).apply {
            write(source, 0, poolOffset)
            write(newPool)
            write(source, poolOffset + oldPoolSize, source.size - poolOffset - oldPoolSize)
        }.toByteArray()
        // The file size at offset 4 must follow the pool's growth; for example, a pool that grows
        // by 12 bytes makes the file 12 bytes longer.
        putI32(xml, 4, xml.size)
        // When no permission set is given, the same array comes back, so the numeric pass below
        // writes into whichever array is returned.
        val filtered = filterRequestedPermissions(
            xml = xml,
            firstChunkOffset = poolOffset + newPool.size,
            strings = replacedStrings,
            requestedPermissions = requestedPermissions,
        )
        patchNumericAttributes(filtered, poolOffset + newPool.size, replacedStrings, minSdk, targetSdk, versionCode)
        return filtered
    }

    /**
     * Reads the pool header: header size at +2, string count at +8, style count at +12, flags at
     * +16, strings start at +20 and styles start at +24. The offset table follows the header, and
     * each entry is relative to the strings start.
     */
    private fun readStringPool(source: ByteArray, offset: Int): StringPool {
        val headerSize = u16(source, offset + 2)
        val stringCount = i32(source, offset + 8)
        val styleCount = i32(source, offset + 12)
        val flags = i32(source, offset + 16)
        val stringsStart = i32(source, offset + 20)
        val stylesStart = i32(source, offset + 24)
        val isUtf8 = flags and UTF8_FLAG != 0
        val offsets = IntArray(stringCount) { index -> i32(source, offset + headerSize + index * 4) }
        return StringPool(
            headerSize = headerSize,
            stringCount = stringCount,
            styleCount = styleCount,
            flags = flags,
            stringsStart = stringsStart,
            stylesStart = stylesStart,
            values = offsets.map { stringOffset ->
                val pos = offset + stringsStart + stringOffset
                if (isUtf8) readUtf8(source, pos) else readUtf16(source, pos)
            },
        )
    }

    /**
     * Rebuilds the pool with fresh string offsets taken from each entry's position in the new
     * block. The style data is moved whole from the old styles start to the old pool end, or is
     * empty when styles start is 0. The copied header gets its size and two start fields patched.
     */
    @Throws(IOException::class)
    private fun writeStringPool(
        source: ByteArray,
        offset: Int,
        oldSize: Int,
        pool: StringPool,
        values: List<String>,
    ): ByteArray {
        val isUtf8 = pool.flags and UTF8_FLAG != 0
        val stringBlock = ByteArrayOutputStream()
        val offsets = IntArray(values.size)
        values.forEachIndexed { index, value ->
            offsets[index] = stringBlock.size()
            if (isUtf8) writeUtf8(stringBlock, value) else writeUtf16(stringBlock, value)
        }
        // Pads the string block to 4-byte alignment; for example, 13 bytes gain 3 zero bytes and
        // become 16.
        while (stringBlock.size() % 4 != 0) stringBlock.write(0)
        val stringPayload = stringBlock.toByteArray()
        val styleBytes = source.copyOfRange(
            if (pool.stylesStart > 0) offset + pool.stylesStart else offset + oldSize,
            offset + oldSize,
        )
        // For example, a 28-byte header with 10 strings and no styles gives a 40-byte table and a
        // strings start of 68.
        val offsetTableSize = (pool.stringCount + pool.styleCount) * 4
        val stringsStart = pool.headerSize + offsetTableSize
        val stylesStart = if (pool.styleCount > 0) stringsStart + stringPayload.size else 0
        val totalSize = stringsStart + stringPayload.size + styleBytes.size
        val out = ByteArrayOutputStream(totalSize)
        val header = source.copyOfRange(offset, offset + pool.headerSize)
        putI32(header, 4, totalSize)
        putI32(header, 20, stringsStart)
        putI32(header, 24, stylesStart)
        out.write(header)
        offsets.forEach { out.writeI32(it) }
        // Style offsets are copied unchanged from the original pool.
        out.write(source.copyOfRange(offset + pool.headerSize + pool.stringCount * 4, offset + pool.headerSize + offsetTableSize))
        out.write(stringPayload)
        out.write(styleBytes)
        return out.toByteArray()
    }

    /**
     * Visits each start element and overwrites the data word of its typed value at +16 for the
     * attributes named minSdkVersion, targetSdkVersion and versionCode. The data type byte is left
     * as it is, any element carrying those names is changed, and a null versionCode leaves that
     * attribute alone.
     */
    private fun patchNumericAttributes(
        xml: ByteArray,
        firstChunkOffset: Int,
        strings: List<String>,
        minSdk: Int,
        targetSdk: Int,
        versionCode: Int?,
    ) {
        var cursor = firstChunkOffset
        while (cursor + 8 <= xml.size) {
            val type = u16(xml, cursor)
            val size = i32(xml, cursor + 4)
            // A size below 8 would stall or rewind the cursor, and a size past the end would read
            // outside the array, so both abort.
            require(size >= 8 && cursor + size <= xml.size) { "AndroidManifest.xml 数据块损坏" }
            if (type == START_ELEMENT_TYPE) {
                // The attribute start is relative to the element extension that begins at +16,
                // after the 16-byte node header; the attribute size is the stride between
                // attributes.
                val attrStart = u16(xml, cursor + 24)
                val attrSize = u16(xml, cursor + 26)
                val attrCount = u16(xml, cursor + 28)
                val attributes = cursor + 16 + attrStart
                repeat(attrCount) { index ->
                    val attrOffset = attributes + index * attrSize
                    // The attribute name index is at +4; getOrNull turns -1 or an out-of-range
                    // index into null, so no branch matches.
                    val name = strings.getOrNull(i32(xml, attrOffset + 4))
                    val value = when (name) {
                        "minSdkVersion" -> minSdk
                        "targetSdkVersion" -> targetSdk
                        "versionCode" -> versionCode
                        else -> null
                    }
                    if (value != null) putI32(xml, attrOffset + 16, value)
                }
            }
            cursor += size
        }
    }

    /**
     * Copies chunks one by one and drops the start and end chunks of any uses-permission whose
     * name begins with android.permission. and is not in the normalized set. Permissions outside
     * that prefix and all other chunks are kept.
     */
    private fun filterRequestedPermissions(
        xml: ByteArray,
        firstChunkOffset: Int,
        strings: List<String>,
        requestedPermissions: Set<String>?,
    ): ByteArray {
        if (requestedPermissions == null) return xml
        // Names without the prefix keep only their last dotted segment; for example,
        // foo.bar.CAMERA and CAMERA both become android.permission.CAMERA.
        val requested = requestedPermissions
            .map { permission ->
                if (permission.startsWith("android.permission.")) permission
                else "android.permission.${permission.substringAfterLast('.')}"
            }
            .toSet()
        val output = ByteArrayOutputStream(xml.size)
        output.write(xml, 0, firstChunkOffset)
        var cursor = firstChunkOffset
        // Set by a dropped start so that the next uses-permission end chunk is dropped too,
        // keeping start and end balanced.
        var skipPermissionClose = false
        while (cursor + 8 <= xml.size) {
            val type = u16(xml, cursor)
            val size = i32(xml, cursor + 4)
            require(size >= 8 && cursor + size <= xml.size) { "AndroidManifest.xml 数据块损坏" }
            val nameIndex = when (type) {
                // Both start and end element chunks store the element name index at +20.
                START_ELEMENT_TYPE, END_ELEMENT_TYPE -> i32(xml, cursor + 20)
                else -> -1
            }
            val elementName = strings.getOrNull(nameIndex)
            val shouldSkip = when {
                type == START_ELEMENT_TYPE && elementName == "uses-permission" -> {
                    val permission = elementAttribute(xml, cursor, strings, "name")
                    skipPermissionClose = permission != null && permission.startsWith("android.permission.") && permission !in requested
                    skipPermissionClose
                }
                type == END_ELEMENT_TYPE && elementName == "uses-permission" && skipPermissionClose -> {
                    skipPermissionClose = false
                    true
                }
                else -> false
            }
            if (!shouldSkip) output.write(xml, cursor, size)
            cursor += size
        }
        // The header size is rewritten because dropped chunks shrink the file; the pool still
        // contains the dropped permission names.
        return output.toByteArray().also { putI32(it, 4, it.size) }
    }

    /**
     * Returns the value of the first attribute whose name string equals requestedName, whatever
     * its namespace, or null if no attribute has that name.
     */
    private fun elementAttribute(xml: ByteArray, elementOffset: Int, strings: List<String>, requestedName: String): String? {
        val attrStart = u16(xml, elementOffset + 24)
        val attrSize = u16(xml, elementOffset + 26)
        val attrCount = u16(xml, elementOffset + 28)
        val attrs = elementOffset + 16 + attrStart
        repeat(attrCount) { index ->
            val attrOffset = attrs + index * attrSize
            if (strings.getOrNull(i32(xml, attrOffset + 4)) == requestedName) {
                // An index read as -1 means the attribute has no raw string.
                val rawIndex = i32(xml, attrOffset + 8)
                if (rawIndex >= 0) return strings.getOrNull(rawIndex)
                // Without a raw string value, fall back to the typed value's data field.
                val typedDataOffset = attrOffset + 16
                return strings.getOrNull(i32(xml, typedDataOffset))
            }
        }
        return null
    }

    // UTF-8 entries start with a character count followed by a byte count.
    private fun readUtf8(source: ByteArray, offset: Int): String {
        // The leading character count is skipped, and the byte count sizes the slice; for example,
        // é has 1 character but 2 bytes.
        var pos = offset + readLength8(source, offset).second
        val (size, bytes) = readLength8(source, pos)
        pos += bytes
        return source.copyOfRange(pos, pos + size).toString(Charsets.UTF_8)
    }

    private fun readUtf16(source: ByteArray, offset: Int): String {
        // The length counts UTF-16 code units, so the slice is twice that many bytes.
        val (chars, lengthBytes) = readLength16(source, offset)
        val start = offset + lengthBytes
        return source.copyOfRange(start, start + chars * 2).toString(Charsets.UTF_16LE)
    }

    /**
     * Returns the length and how many bytes it used. Lengths up to 0x7f fit in one byte; otherwise
     * the high bit is set and 15 bits span two bytes, so 0x81 0x2C gives 300.
     */
    private fun readLength8(source: ByteArray, offset: Int): Pair<Int, Int> {
        val first = source[offset].toInt() and 0xff
        if (first and 0x80 == 0) return first to 1
        val second = source[offset + 1].toInt() and 0xff
        return ((first and 0x7f) shl 8) or second to 2
    }

    /**
     * This is the same scheme in u16 units: up to 0x7fff fits in one unit, and longer lengths use
     * two units carrying 31 bits.
     */
    private fun readLength16(source: ByteArray, offset: Int): Pair<Int, Int> {
        val first = u16(source, offset)
        if (first and 0x8000 == 0) return first to 2
        val second = u16(source, offset + 2)
        return ((first and 0x7fff) shl 16) or second to 4
    }

    @Throws(IOException::class)
    private fun writeUtf8(output: ByteArrayOutputStream, value: String) {
        // The first length is value.length in UTF-16 code units, and the second is the encoded
        // byte count. The trailing zero is not counted in either.
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeLength8(output, value.length)
        writeLength8(output, bytes.size)
        output.write(bytes); output.write(0)
    }

    @Throws(IOException::class)
    private fun writeUtf16(output: ByteArrayOutputStream, value: String) {
        // The character count is written first, then the little-endian code units and a two-byte
        // zero terminator.
        writeLength16(output, value.length)
        val bytes = value.toByteArray(Charsets.UTF_16LE)
        output.write(bytes); output.write(0); output.write(0)
    }

    /**
     * The inverse of readLength8; for example, 300 is written as 0x81 then 0x2C.
     */
    private fun writeLength8(output: ByteArrayOutputStream, length: Int) {
        if (length <= 0x7f) output.write(length) else {
            output.write((length shr 8) or 0x80); output.write(length and 0xff)
        }
    }

    private fun writeLength16(output: ByteArrayOutputStream, length: Int) {
        if (length <= 0x7fff) output.writeU16(length) else {
            output.writeU16((length shr 16) or 0x8000); output.writeU16(length and 0xffff)
        }
    }

    /**
     * These read little-endian values. A value with the top bit set comes out negative from i32,
     * for example 0xFFFFFFFF as -1, which elementAttribute relies on.
     */
    private fun u16(source: ByteArray, offset: Int) = (source[offset].toInt() and 0xff) or ((source[offset + 1].toInt() and 0xff) shl 8)
    private fun i32(source: ByteArray, offset: Int) = (source[offset].toInt() and 0xff) or
        ((source[offset + 1].toInt() and 0xff) shl 8) or
        ((source[offset + 2].toInt() and 0xff) shl 16) or
        ((source[offset + 3].toInt() and 0xff) shl 24)
    /**
     * Writes little-endian into the existing array, which is how sizes and attribute data are
     * patched in place.
     */
    private fun putI32(target: ByteArray, offset: Int, value: Int) {
        target[offset] = value.toByte(); target[offset + 1] = (value shr 8).toByte()
        target[offset + 2] = (value shr 16).toByte(); target[offset + 3] = (value shr 24).toByte()
    }
    private fun ByteArrayOutputStream.writeU16(value: Int) { write(value and 0xff); write((value shr 8) and 0xff) }
    private fun ByteArrayOutputStream.writeI32(value: Int) {
        write(value and 0xff); write((value shr 8) and 0xff); write((value shr 16) and 0xff); write((value shr 24) and 0xff)
    }

    /**
     * Holds the parsed pool header fields and the decoded strings in index order, so
     * writeStringPool can rebuild the header and keep the style section.
     */
    private data class StringPool(
        val headerSize: Int,
        val stringCount: Int,
        val styleCount: Int,
        val flags: Int,
        val stringsStart: Int,
        val stylesStart: Int,
        val values: List<String>,
    )

    /**
     * These are compared against the u16 type field of each chunk; UTF8_FLAG is tested against the
     * pool flags to choose the string encoding.
     */
    private const val XML_TYPE = 0x0003
    private const val STRING_POOL_TYPE = 0x0001
    private const val START_ELEMENT_TYPE = 0x0102
    private const val END_ELEMENT_TYPE = 0x0103
    private const val UTF8_FLAG = 0x0100
}
