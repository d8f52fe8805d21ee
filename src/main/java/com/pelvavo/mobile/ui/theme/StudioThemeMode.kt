/*
 * Lists the three theme choices, each with a display label.
 */
package com.pelvavo.mobile.ui.theme

enum class StudioThemeMode(val displayName: String) {
    SYSTEM("跟随系统"),
    DAY("白天"),
    NIGHT("夜间")
}
