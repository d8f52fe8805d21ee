/*
 * Lists the three placements an AI panel can take, each carrying a Chinese title and description
 * for display.
 */
package com.pelvavo.mobile.ui

enum class AiPanelLayout(
    val title: String,
    val description: String,
) {
    LEFT_SIDEBAR(
        title = "左侧侧边栏",
        description = "AI 面板从编辑器左侧展开",
    ),
    RIGHT_SIDEBAR(
        title = "右侧侧边栏",
        description = "AI 面板从编辑器右侧展开",
    ),
    BOTTOM_DRAWER(
        title = "底部抽屉",
        description = "AI 面板从屏幕底部展开",
    ),
}
