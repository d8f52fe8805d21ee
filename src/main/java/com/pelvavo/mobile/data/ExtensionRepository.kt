package com.pelvavo.mobile.data

internal fun extensionArchiveSizeError(
    extensionName: String,
    extensionVersion: String,
    downloadUrl: String,
    expectedSize: Long,
    actualSize: Long,
): String? {
    // A non-positive expected size skips the size check.
    if (expectedSize <= 0L || expectedSize == actualSize) return null
    return "扩展下载文件不完整：$extensionName $extensionVersion；URL=$downloadUrl；目录声明大小=$expectedSize 字节；实际大小=$actualSize 字节；下载可能中断或服务端文件未完整发布，已清理本地缓存，请重新下载"
}

internal fun extensionArchiveDigestError(
    extensionName: String,
    extensionVersion: String,
    downloadUrl: String,
    expectedSha256: String,
    actualSha256: String,
    actualSize: Long,
): String? {
    // Case-insensitive so upper- and lowercase hex digests match.
    if (actualSha256.equals(expectedSha256, ignoreCase = true)) return null
    return "扩展目录摘要与服务端文件不一致：$extensionName $extensionVersion；URL=$downloadUrl；目录 SHA-256=$expectedSha256；文件 SHA-256=$actualSha256；文件大小=$actualSize 字节；请刷新扩展目录后重试"
}

fun catalogRefreshDue(cachedAtMillis: Long, nowMillis: Long, maxAgeMillis: Long): Boolean {
    require(maxAgeMillis >= 0L) { "目录刷新间隔不能为负数" }
    // Non-positive means never cached. Example: cached 4000, now 10000, max 6000 is due.
    if (cachedAtMillis <= 0L) return true
    return nowMillis - cachedAtMillis >= maxAgeMillis
}
