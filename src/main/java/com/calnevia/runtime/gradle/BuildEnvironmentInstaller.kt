package com.calnevia.runtime.gradle

internal fun parseUnsatisfiedRangeTotal(contentRange: String?): Long? {
    return contentRange
        ?.trim()
        ?.let { value ->
            Regex("""bytes\s+\*/(\d+)""", RegexOption.IGNORE_CASE)
                .matchEntire(value)
                ?.groupValues
                ?.get(1)
                ?.toLongOrNull()
        }
}

internal fun digestAlgorithmFor(expectedDigest: String): String {
    // Chooses the algorithm by string length alone. For example, 64 characters selects SHA-256.
    return when (expectedDigest.length) {
        32 -> "MD5"
        40 -> "SHA-1"
        64 -> "SHA-256"
        else -> throw IllegalArgumentException("不支持的文件摘要长度：${expectedDigest.length}")
    }
}
