/*
 * Builds the foreground notification text by choosing one status prefix in priority order
 * (connected, starting, error, otherwise plain running) and appending the port and tool count.
 */
package com.pelvavo.mobile.runtime

/** 前台通知文案：公网访问状态优先，其后附上端口与工具数量。 */
internal fun mcpNotificationText(
    port: Int,
    toolCount: Int,
    tunnelRunning: Boolean,
    tunnelStarting: Boolean,
    tunnelStage: String,
    tunnelError: String,
): String {
    val runtimeText = "端口 $port · $toolCount 个工具"
    return when {
        tunnelRunning -> "公网访问已连接 · $runtimeText"
        // A blank stage falls back to the default starting message.
        tunnelStarting -> "${tunnelStage.ifBlank { "正在开启公网访问" }} · $runtimeText"
        tunnelError.isNotBlank() -> "本机服务运行中 · 公网访问异常 · $runtimeText"
        else -> "本机服务运行中 · $runtimeText"
    }
}
