/*
 * Two Lua output modes with Chinese labels: plain UTF-8 source, or Lua 5.3 bytecode stripped of
 * debug information.
 */
package com.pelvavo.mobile.data

enum class LuaProtectionMode(
    val displayName: String,
    val description: String
) {
    DEVELOPMENT(
        displayName = "明文开发",
        description = "保留 UTF-8 Lua 源码，便于接入自定义加密与加载器"
    ),
    STANDARD(
        displayName = "标准保护",
        description = "编译为 Lua 5.3 字节码并移除调试信息"
    )
}
