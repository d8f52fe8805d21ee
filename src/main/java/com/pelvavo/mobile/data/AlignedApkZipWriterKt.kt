/*
 * Checks a built APK before install. It must hold an uncompressed resources.arsc,
 * AndroidManifest.xml and classes.dex, and the resources.arsc data must begin on a 4-byte file
 * offset. ZipFile checks the entries, while the offset check scans the raw file bytes.
 */
@file:JvmName("AlignedApkZipWriterKt")

package com.pelvavo.mobile.data

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

fun validateInstallableResourceTable(apk: File) {
    ZipFile(apk).use { zip ->
        val entry = zip.getEntry("resources.arsc")
            ?: error("APK 安装结构检查失败：缺少 resources.arsc")
        check(entry.method == ZipEntry.STORED) {
            "APK 安装结构检查失败：resources.arsc 必须保持未压缩"
        }
        check(zip.getEntry("AndroidManifest.xml") != null) {
            "APK 安装结构检查失败：缺少 AndroidManifest.xml"
        }
        check(zip.getEntry("classes.dex") != null) {
            "APK 安装结构检查失败：缺少 classes.dex"
        }
    }

    // Find the local header of resources.arsc and check that its data starts 4-byte aligned.
    val data = apk.readBytes()
    val name = "resources.arsc".toByteArray(Charsets.UTF_8)
    var searchStart = data.indexOfBytes(name)
    var localHeaderStart = -1
    // Each match of the name is tried as the name field of a local header, 30 bytes past the
    // header start. A match without the signature there, such as one in the central directory,
    // moves the search on, and a result of -1 ends the loop.
    while (searchStart >= 30) {
        val candidate = searchStart - 30
        if (data.i32(candidate) == 0x04034b50) {
            localHeaderStart = candidate
            break
        }
        searchStart = data.indexOfBytes(name, searchStart + 1)
    }
    check(localHeaderStart >= 0) { "APK 安装结构检查失败：资源表本地头不存在" }
    val fileNameLength = data.u16(localHeaderStart + 26)
    val extraLength = data.u16(localHeaderStart + 28)
    // Example: a header at 2000 with a 14-byte name and no extra field puts the data at 2044,
    // which passes; a 2-byte extra field would give 2046, which fails.
    val dataStart = localHeaderStart + 30 + fileNameLength + extraLength
    check(dataStart % 4 == 0) { "APK 安装结构检查失败：resources.arsc 未按 4 字节对齐" }
}

/**
 * A plain forward scan that returns the first match at or after startIndex, or -1 if there is
 * none.
 */
private fun ByteArray.indexOfBytes(needle: ByteArray, startIndex: Int = 0): Int {
    if (needle.isEmpty()) return startIndex.coerceAtMost(size)
    if (size < needle.size) return -1
    val last = size - needle.size
    for (index in startIndex.coerceAtLeast(0)..last) {
        if (needle.indices.all { this[index + it] == needle[it] }) return index
    }
    return -1
}

private fun ByteArray.u16(offset: Int): Int =
    (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

private fun ByteArray.i32(offset: Int): Int =
    (this[offset].toInt() and 0xff) or
        ((this[offset + 1].toInt() and 0xff) shl 8) or
        ((this[offset + 2].toInt() and 0xff) shl 16) or
        ((this[offset + 3].toInt() and 0xff) shl 24)
