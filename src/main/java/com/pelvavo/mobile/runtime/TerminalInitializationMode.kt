/*
 * Defines the one terminal setup mode and the display text shown for it.
 */
package com.pelvavo.mobile.runtime

enum class TerminalInitializationMode(
    val title: String,
    val subtitle: String,
    val description: String
) {
    DEBIAN(
        title = "CalneVia 终端",
        subtitle = "应用内运行",
        description = "准备应用内 Linux 用户空间、交互会话和本地工作目录。"
    )
}
