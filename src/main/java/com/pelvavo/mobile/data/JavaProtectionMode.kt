/*
 * Lists the Java protection levels the user can pick, each pairing a short display name with a
 * longer description shown beside it.
 */
package com.pelvavo.mobile.data

enum class JavaProtectionMode(
    val displayName: String,
    val description: String,
) {
    NONE(
        "不处理",
        "保留类名和调试信息，适合开发阶段排查问题",
    ),
    STANDARD(
        "R8 标准混淆",
        "压缩并混淆 Java/Kotlin 字节码，保留 Android 入口和反射兼容性",
    ),
    AGGRESSIVE(
        "R8 增强混淆",
        "启用更积极的优化并输出 mapping.txt，发布前应完整回归测试",
    ),
}
